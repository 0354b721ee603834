/*
 * Wraps the site API in HttpURLConnection requests carrying a Bearer token, which is stored with a
 * vehicle id in private SharedPreferences. call performs one blocking request and folds every
 * outcome into a Result, using -1 for transport errors and a local 401 when no token is stored.
 * postOrQueue appends retryable POSTs to a JSON array persisted under the queue key, and flush
 * later replays that array in order. enqueue and flush are synchronized on the instance, so their
 * read-modify-write of that array does not interleave within one object.
 */
package com.valtefen.app.drive;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Siteye konuşan ince HTTP katmanı (cookie yok; Bearer). En az bağımlılık için
 * HttpURLConnection + org.json. Çevrimdışı kuyruk (SharedPreferences), bağlanınca
 * flush edilir.
 */
public final class AksApi {
    private static final String PREFS = "aks_drive";
    private static final String KEY_TOKEN = "device_token";
    private static final String KEY_VEHICLE = "vehicle_id";
    private static final String KEY_QUEUE = "queue";
    /**
     * Cap on stored entries; enqueue drops the oldest first, so the 61st request evicts the first
     * one.
     */
    private static final int MAX_QUEUE = 60;

    private final Context ctx;
    private final String base;

    public AksApi(Context ctx, String base) {
        this.ctx = ctx.getApplicationContext();
        this.base = base;
    }

    private SharedPreferences sp() {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String token() { return sp().getString(KEY_TOKEN, null); }
    public void setToken(String t) { sp().edit().putString(KEY_TOKEN, t).apply(); }
    public void clearToken() { sp().edit().remove(KEY_TOKEN).apply(); }
    public String vehicleId() { return sp().getString(KEY_VEHICLE, null); }
    public void setVehicleId(String v) { sp().edit().putString(KEY_VEHICLE, v).apply(); }

    public static final class Result {
        public final int status;
        public final JSONObject body; // null olabilir
        Result(int s, JSONObject b) { status = s; body = b; }
        /**
         * Only 2xx counts as success; the local 401 and the -1 transport code are both failures.
         */
        public boolean ok() { return status >= 200 && status < 300; }
    }

    /** Senkron çağrı — çağıran iş parçacığından yapın (arka planda). */
    public Result call(String method, String path, JSONObject payload) {
        String tok = token();
        // With no token no request is made at all, and because the synthetic 401 is a 4xx other
        // than 429, postOrQueue never queues it.
        if (tok == null) return new Result(401, null);
        HttpURLConnection c = null;
        try {
            URL url = new URL(base + path);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", "Bearer " + tok);
            c.setRequestProperty("Accept", "application/json");
            if (payload != null) {
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            JSONObject body = null;
            // Gövde okunamazsa durum kodu yine de döner.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    code >= 400 ? c.getErrorStream() : c.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined without separators, which is harmless for JSON; an empty body
                // stays null instead of failing to parse.
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                if (sb.length() > 0) body = new JSONObject(sb.toString());
            } catch (Exception ignore) {}
            return new Result(code, body);
        } catch (Exception e) {
            // Any failure before a status arrives, such as a malformed URL, a timeout or no
            // network, is reported as -1.
            return new Result(-1, null);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** POST dene; başarısızsa (ağ/5xx/429) kuyruğa geçir. */
    public Result postOrQueue(String path, JSONObject payload) {
        Result r = call("POST", path, payload);
        // Queues transport failures (-1), non-2xx codes below 400, 5xx and 429; other 4xx codes
        // are returned without being queued, as retrying cannot change them.
        if (!r.ok() && (r.status < 400 || r.status >= 500 || r.status == 429)) {
            enqueue(path, payload);
        }
        return r;
    }

    public synchronized void enqueue(String path, JSONObject payload) {
        try {
            // A missing key reads as an empty array; if the stored text cannot be parsed, the
            // catch discards the new item as well.
            JSONArray q = new JSONArray(sp().getString(KEY_QUEUE, "[]"));
            q.put(new JSONObject().put("path", path).put("body", payload));
            while (q.length() > MAX_QUEUE) q.remove(0);
            sp().edit().putString(KEY_QUEUE, q.toString()).apply();
        } catch (Exception ignore) {}
    }

    public int queueSize() {
        try { return new JSONArray(sp().getString(KEY_QUEUE, "[]")).length(); }
        catch (Exception e) { return 0; }
    }

    /** Kuyruktaki tüm istekleri gönder; başarısız/erişilemez olanları geri koy. */
    public synchronized boolean flush() {
        JSONArray q;
        // An unreadable stored queue is left untouched and reported as success.
        try { q = new JSONArray(sp().getString(KEY_QUEUE, "[]")); }
        catch (Exception e) { return true; }
        List<JSONObject> remaining = new ArrayList<>();
        boolean authFailed = false;
        // Network calls run while the lock is held, so enqueue on this instance waits until the
        // replay finishes.
        for (int i = 0; i < q.length(); i++) {
            JSONObject item = q.optJSONObject(i);
            // Non-object entries are never added to remaining, so they disappear when the queue is
            // saved.
            if (item == null) continue;
            if (authFailed) { remaining.add(item); continue; }
            Result r = call("POST", item.optString("path"), item.optJSONObject("body"));
            if (r.status == 401 || r.status == 403) {
                // Token iptal edilmiş: daha sonra bildirim göndermeye çalışma.
                authFailed = true;
                remaining.add(item);
            } else if (r.ok() || (r.status >= 400 && r.status < 500 && r.status != 429)) {
                // Başarılı ya da geri çevrilemez istemci hatası: kuyruktan düşür.
                continue;
            } else {
                // Geçici ağ/sunucu sorunu: kalanların hepsini geri koy.
                for (int j = i; j < q.length(); j++) {
                    // The failing entry at index i and everything after it are kept in order, e.g.
                    // a failure at i=2 of 5 keeps entries 2, 3 and 4 for the next flush.
                    JSONObject rest = q.optJSONObject(j);
                    if (rest != null) remaining.add(rest);
                }
                break;
            }
        }
        JSONArray out = new JSONArray();
        // After an auth failure nothing is copied, so the saved queue is empty and the kept
        // entries are dropped along with the token.
        if (!authFailed) for (JSONObject o : remaining) out.put(o);
        sp().edit().putString(KEY_QUEUE, out.toString()).apply();
        if (authFailed) clearToken();
        // False only when the site rejected the token; transient failures still return true.
        return !authFailed;
    }
}
