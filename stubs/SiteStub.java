/*
 * Stand-in for the roadside-assistance site, not the site itself: the app's calls to
 * https://drive-app.example and https://drive-portal.example reach this small HTTPS server on
 * port 443 of this machine (stubs/hosts maps both names here, stubs/site.p12 is its key store and
 * the app's trust store). It runs on the JDK alone and keeps its state in memory while it runs.
 *
 *   java stubs/SiteStub.java TOKEN=VEHICLE[,VEHICLE...] [TOKEN=...]
 *
 * Each argument is a device token that it accepts, with that token's vehicles. It prints one line
 * for each request it takes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteStub {
    private static final Map<String, List<String>> vehicles = new HashMap<>();
    private static final Map<String, String> openReports = new HashMap<>(); // clientRef -> token
    private static int lastReportNo = 0;

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            String[] kv = a.split("=", 2);
            vehicles.put(kv[0], kv.length < 2 || kv[1].isEmpty() ? List.of() : List.of(kv[1].split(",")));
        }
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/site.p12")) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SiteStub::handle);
        server.start();
        System.out.println("site stand-in on port 443, tokens " + vehicles.keySet());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> in = text.isBlank() ? Map.of() : new Json(text).object();
        int status = 200;
        String out;
        synchronized (SiteStub.class) {
            if (!vehicles.containsKey(token)) {
                status = 401; out = "{\"error\":\"unknown token\"}";
            } else if (request.equals("GET /api/mobil/durum")) {
                List<String> ids = new ArrayList<>();
                for (String v : vehicles.get(token)) ids.add("{\"id\":" + quote(v) + "}");
                out = "{\"sendLocation\":" + openReports.containsValue(token) + ",\"vehicles\":[" + String.join(",", ids) + "]}";
            } else if (request.equals("POST /api/mobil/konum")) {
                out = "{\"active\":" + openReports.containsValue(token) + "}";
            } else if (request.equals("POST /api/mobil/kaza")) {
                int no = ++lastReportNo;
                openReports.put(String.valueOf(in.get("clientRef")), token);
                out = "{\"no\":" + no + ",\"href\":\"/talepler/" + no + "\"}";
            } else if (request.equals("POST /api/mobil/kaza/iptal")) {
                openReports.remove(String.valueOf(in.get("clientRef")));
                out = "{}";
            } else if (request.equals("POST /api/mobil/yolculuk") || request.equals("POST /api/mobil/cihaz")) {
                out = "{}";
            } else {
                status = 404; out = "{\"error\":\"not found\"}";
            }
        }
        StringBuilder line = new StringBuilder(request).append(" token=").append(token);
        for (String field : new String[] {"clientRef", "note", "distanceKm", "hardBrakes", "vehicleId"}) {
            if (in.containsKey(field)) line.append(' ').append(field).append('=').append(in.get(field));
        }
        if (request.endsWith("/cihaz") && in.containsKey("token")) line.append(" pushToken=").append(in.get("token"));
        System.out.println(line.append(" -> ").append(status).append(' ').append(out));

        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads the JSON that the app sends: objects, arrays, strings, numbers, true, false, null. */
    private static final class Json {
        private final String s;
        private int i = 0;

        Json(String s) { this.s = s; }

        @SuppressWarnings("unchecked")
        Map<String, Object> object() { return (Map<String, Object>) value(); }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (empty('}')) return m;
                do { space(); String k = string(); space(); i++; m.put(k, value()); space(); } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (empty(']')) return l;
                do { l.add(value()); space(); } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            double d = Double.parseDouble(word);
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }

        /** Steps over the opening bracket; true (and over the closing one too) when nothing is inside. */
        private boolean empty(char close) {
            i++;
            space();
            if (s.charAt(i) != close) return false;
            i++;
            return true;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
