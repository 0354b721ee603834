/*
 * Runs a foreground service that turns GPS fixes and accelerometer and gyroscope readings into
 * speed, trip records and crash events, and does all server calls on one background executor. Each
 * fix goes through onLocationChanged, which derives speed, switches GPS between 1 s and 10 s
 * intervals, feeds TripRecorder and CrashDetector, and posts the position while the server asks
 * for it. A detected crash builds a pending report, opens AlarmActivity and schedules autoReport
 * after 15 s. ACTION_REPORT, ACTION_CANCEL or that timer then settles the report. A main-thread
 * tick every 60 s flushes the queue, refreshes server status and ends a trip after 3 minutes
 * without movement, while static volatile fields expose state to the UI.
 */
package com.valtefen.app.drive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.valtefen.app.MainActivity;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sürüş koruması ön plan hizmeti: GPS hızı ve ivmeölçer/jiroskop ile kaza algılama,
 * yolculuk kaydı ve sunucu istediğinde konum gönderimi.
 *
 * Kaza algılanınca 15 sn'lik iptal süresi başlar (AlarmActivity + bildirim); iptal edilmezse
 * kaza bildirimi sunucuya gönderilir ya da bağlantı yoksa kuyruğa alınır.
 */
public class DriveService extends Service implements LocationListener, SensorEventListener {

    /**
     * Channel ids shared by channels() and every notification builder in this class.
     */
    public static final String CHANNEL_FG = "aks_drive";
    public static final String CHANNEL_ALARM = "aks_acil";
    /**
     * Actions dispatched in onStartCommand; any action other than STOP, REPORT and CANCEL,
     * including a null intent, is handled as a start.
     */
    public static final String ACTION_START = "com.valtefen.app.drive.START";
    public static final String ACTION_STOP = "com.valtefen.app.drive.STOP";
    public static final String ACTION_REPORT = "com.valtefen.app.drive.REPORT"; // geri sayım sonunda bildir
    public static final String ACTION_CANCEL = "com.valtefen.app.drive.CANCEL";

    /** Durum — UI buradan okur. */
    public static volatile boolean running = false;
    /**
     * Written by onLocationChanged and read by the gyroscope branch of onSensorChanged as well as
     * the UI; 0 until the first fix.
     */
    public static volatile double lastSpeedKmh = 0;
    /**
     * elapsedRealtime deadline of the cancel window, 0 when no crash is pending; set with
     * pendingRef in onCrash and cleared by reportPending and cancelPending.
     */
    public static volatile long pendingUntilMs = 0;
    public static volatile String pendingRef = null;   // bekleyen kaza bildiriminin istemci referansı
    /** Son kaza bildiriminin sonucu. */
    public static volatile String lastReportMsg = null;
    /**
     * Holds a relative path from the server; reportPending prefixes it with the base address to
     * build the tap target.
     */
    public static volatile String lastReportHref = null; // varsa dokununca açılacak adres

    /**
     * Used by both startForeground and notify(), so speed updates replace the same notification;
     * crash alarm and result notifications use the separate id 4202.
     */
    private static final int NOTIF_ID = 4201;
    /**
     * Compared with elapsedRealtime using a strict greater-than, so with 1 s fixes roughly one fix
     * in sixteen is posted.
     */
    private static final long LOCATION_POST_MS = 15_000;   // konum uplink asgari aralığı
    /**
     * In km/h: a fix at or above it counts as moving, starts or continues a trip and refreshes
     * lastMovingMs.
     */
    private static final double IDLE_KMH = 3;
    private static final long TRIP_END_IDLE_MS = 3 * 60_000; // ≤3 km/s 3 dk sürerse yolculuk biter
    private static final long ACTIVE_INTERVAL_MS = 1_000;  // hareket halinde GPS aralığı
    private static final long IDLE_INTERVAL_MS = 10_000;   // durağanken GPS aralığı
    private static final long FLUSH_MS = 60_000;           // kuyruk gönderimi + durum yenileme periyodu
    private static final long CRASH_COUNTDOWN_MS = 15_000; // sürücü iptal süresi

    private final CrashDetector crash = new CrashDetector();
    private final TripRecorder trip = new TripRecorder();
    private AksApi api;
    private LocationManager lm;
    private SensorManager sm;
    /**
     * Main-looper handler that owns the tick and autoReport timers; onDestroy clears all its
     * callbacks at once.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Because there is a single thread, flushes, status polls and posts never overlap and run in
     * submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(); // ağ işleri sırayla

    /**
     * True while GPS is on the 10 s interval; guards listen() so updates are re-requested only
     * when the mode actually changes.
     */
    private boolean idleMode = false;
    /**
     * 0 means no moving fix yet, which keeps both the idle switch and the tick's trip end from
     * firing.
     */
    private long lastMovingMs = 0; // son ≥3 km/s fix zamanı (elapsedRealtime)
    private long lastLocationPostMs = 0;
    /**
     * Set from server replies on the io thread and forced true by onCrash; read by
     * onLocationChanged on each fix.
     */
    private boolean sendLocation = false; // sunucu konum istiyorsa true
    /**
     * Non-null means a crash report is waiting for its countdown, which makes onCrash ignore
     * further events.
     */
    private JSONObject pendingCrash = null;
    private float[] gyro = new float[3];

    /**
     * The token travels as an intent extra; from Android O the start path of onStartCommand must
     * call startForeground after startForegroundService, and it does so first.
     */
    public static void start(Context c, String token) {
        Intent i = new Intent(c, DriveService.class).setAction(ACTION_START).putExtra("token", token);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    /**
     * Sent as an ordinary start command carrying ACTION_STOP, which onStartCommand turns into
     * stopSelf.
     */
    public static void stop(Context c) {
        c.startService(new Intent(c, DriveService.class).setAction(ACTION_STOP));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Creates the API client, system managers and channels once per instance; listeners are
     * registered later, in onStartCommand.
     */
    @Override public void onCreate() {
        super.onCreate();
        api = new AksApi(this, "https://drive-app.example");
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        channels(this);
    }

    /**
     * Public and static so other components can create the channels too; below Android O the code
     * uses channel-less builders instead.
     */
    public static void channels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel fg = new NotificationChannel(CHANNEL_FG, "Sürüş koruması",
                NotificationManager.IMPORTANCE_LOW);
        fg.setDescription("Sürüş koruması açıkken gösterilen kalıcı bildirim");
        nm.createNotificationChannel(fg);
        NotificationChannel al = new NotificationChannel(CHANNEL_ALARM, "Acil durum",
                NotificationManager.IMPORTANCE_HIGH);
        al.setDescription("Kaza algılama ve çekici bildirimleri");
        nm.createNotificationChannel(al);
    }

    /**
     * Control actions are checked first so they work without a token; everything else is a start
     * request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(act)) { stopSelf(); return START_NOT_STICKY; }
        // Reports a pending crash at once with an optional note; reportPending does nothing if
        // none is pending.
        if (ACTION_REPORT.equals(act)) { reportPending(intent.getStringExtra("note")); return START_STICKY; }
        if (ACTION_CANCEL.equals(act)) { cancelPending(); return START_STICKY; }

        // A token in the intent replaces the stored one; a sticky restart delivers a null intent,
        // so the token already kept by api is used.
        String t = intent == null ? null : intent.getStringExtra("token");
        if (t != null) api.setToken(t);
        // With no token at all the service cannot reach the server and stops.
        if (api.token() == null) { stopSelf(); return START_NOT_STICKY; }

        Notification n = notification("Sürüş koruması açık", "Araç hareket edince kaza algılama devreye girer.");
        // From Android Q the location foreground type is declared so GPS keeps running while the
        // app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIF_ID, n);
        }
        // Repeat starts only refresh the token and the foreground notification; the flag keeps
        // listeners and the tick from being registered twice.
        if (running) return START_STICKY;
        running = true;

        listen(ACTIVE_INTERVAL_MS);
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // The period is in microseconds; readings arrive in onSensorChanged.
        if (accel != null) sm.registerListener(this, accel, 100_000); // ~10 Hz
        if (gyro != null) sm.registerListener(this, gyro, 100_000);

        // First tick runs after 60 s, while the io task flushes and polls status immediately.
        h.postDelayed(tick, FLUSH_MS);
        io.execute(() -> { api.flush(); refreshStatus(); });
        AksMessagingService.syncToken(this); // push tokenini sürüş hizmetinden de eşitle
        return START_STICKY;
    }

    /**
     * Removing first makes this a switch of interval rather than a second registration;
     * minDistance 0 lets time alone limit updates, and a missing location permission stops the
     * service.
     */
    private void listen(long interval) {
        try {
            lm.removeUpdates(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this);
        } catch (SecurityException e) { stopSelf(); }
    }

    /** sendLocation bayrağı + araç kaydı için durum yoklaması (io iş parçacığında). */
    private void refreshStatus() {
        // Runs on io; 401 or 403 clears the token and stops the service, while any other failure
        // leaves sendLocation unchanged.
        AksApi.Result r = api.call("GET", "/api/mobil/durum", null);
        if (r.ok() && r.body != null) {
            sendLocation = r.body.optBoolean("sendLocation", false);
            // Takes the first vehicle only when the list is non-empty, and stores its id only if
            // none is set, so an existing vehicle id is kept.
            JSONObject v = r.body.optJSONArray("vehicles") != null && r.body.optJSONArray("vehicles").length() > 0
                    ? r.body.optJSONArray("vehicles").optJSONObject(0) : null;
            if (v != null && api.vehicleId() == null) api.setVehicleId(v.optString("id", null));
        } else if (r.status == 401 || r.status == 403) { // token geçersiz
            api.clearToken();
            // Posted to the main handler because this runs on the io thread.
            h.post(this::stopSelf);
        }
    }

    /**
     * Reschedules itself every FLUSH_MS while running; removeCallbacksAndMessages in onDestroy
     * ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.elapsedRealtime();
            // Konum güncellemesi gelmese de 3 dakikadır hareket yoksa yolculuğu bitir.
            if (trip.isActive() && lastMovingMs > 0 && now - lastMovingMs > TRIP_END_IDLE_MS) {
                // Example: a last moving fix at 100 s ends the trip at the first tick after 280 s.
                endTrip();
            }
            // A false flush result stops the service; the status refresh follows the flush in the
            // same task.
            io.execute(() -> { if (!api.flush()) h.post(DriveService.this::stopSelf); refreshStatus(); });
            h.postDelayed(this, FLUSH_MS);
        }
    };

    @Override public void onLocationChanged(Location loc) {
        long wall = System.currentTimeMillis();
        // Uses the fix's own speed (m/s × 3.6) when positive, otherwise distance over time to the
        // previous fix, capped at 250. Gaps under 0.5 s keep the previous speed, gaps of 30 s or
        // more give 0, and a first or non-newer fix gives 0. Example: 50 m in 2 s gives 25 m/s ×
        // 3.6 = 90 km/h.
        double kmh = loc.hasSpeed() && loc.getSpeed() > 0 ? loc.getSpeed() * 3.6
                : (lastLoc != null && loc.getTime() > lastLoc.getTime()
                    ? (dt(loc) < 0.5 ? lastSpeedKmh
                        : (dt(loc) < 30 ? Math.min(250, lastLoc.distanceTo(loc) / dt(loc) * 3.6) : 0))
                    : 0);
        lastSpeedKmh = kmh;
        // Stored only after the speed is derived, because dt() measures against the previous fix.
        lastLoc = loc;

        // Hareket varken GPS sık; 3 dakikadır durağansa seyrek güncellemeye geçilir.
        long nowRt = SystemClock.elapsedRealtime();
        // A moving fix restores the 1 s interval; only more than 3 minutes below 3 km/h drops GPS
        // to 10 s, once, guarded by idleMode.
        if (kmh >= IDLE_KMH) {
            lastMovingMs = nowRt;
            if (idleMode) { idleMode = false; listen(ACTIVE_INTERVAL_MS); }
        } else if (!idleMode && lastMovingMs > 0 && nowRt - lastMovingMs > TRIP_END_IDLE_MS) {
            idleMode = true; listen(IDLE_INTERVAL_MS);
        }

        // Yolculuk hız eşiği aşılınca başlar, aktifken her örnek kaydedilir.
        if (kmh >= IDLE_KMH || trip.isActive()) {
            // Samples carry wall-clock time, while idle timing uses elapsedRealtime.
            trip.onSample(wall, kmh, loc.getLatitude(), loc.getLongitude());
        }

        // A returned event goes to onCrash, which drops it if a crash is already pending.
        CrashDetector.Event ev = crash.addSpeed(wall, kmh);
        if (ev != null) onCrash(ev, loc);

        // The post captures this fix and speed; the reply's active flag decides whether later
        // fixes are sent, and errors are swallowed so tracking continues.
        if (sendLocation && nowRt - lastLocationPostMs > LOCATION_POST_MS) {
            lastLocationPostMs = nowRt;
            io.execute(() -> {
                try {
                    AksApi.Result r = api.call("POST", "/api/mobil/konum", new JSONObject()
                            .put("lat", loc.getLatitude()).put("lng", loc.getLongitude())
                            .put("speed", kmh).put("heading", loc.hasBearing() ? loc.getBearing() : JSONObject.NULL));
                    if (r.ok() && r.body != null) sendLocation = r.body.optBoolean("active", false);
                } catch (Exception ignored) { /* best-effort */ }
            });
        }
        // Refreshes the persistent notification on every fix, silently due to setOnlyAlertOnce;
        // distance uses one decimal in US format, e.g. 12.3 km.
        notify(notification("Sürüş koruması açık",
                Math.round(kmh) + " km/s" + (trip.isActive() ? " • " + String.format(Locale.US, "%.1f km", trip.distanceKm()) : "")));
    }

    /**
     * Previous fix; null until the first fix, which makes the derived speed 0.
     */
    private Location lastLoc;
    /**
     * Seconds between a fix and lastLoc; callers check that lastLoc is non-null first.
     */
    private double dt(Location l) { return (l.getTime() - lastLoc.getTime()) / 1000.0; }

    /**
     * Builds the report with a random clientRef that also becomes pendingRef for the UI, then arms
     * the 15 s timer, shows the alarm notification and tries to open AlarmActivity. If the JSON
     * cannot be built, nothing is pending and no alarm appears.
     */
    private void onCrash(CrashDetector.Event ev, Location loc) {
        if (pendingCrash != null) return; // zaten biri bekliyor — ikincisi yok
        String ref = UUID.randomUUID().toString();
        try {
            pendingCrash = new JSONObject()
                    .put("clientRef", ref).put("lat", loc.getLatitude()).put("lng", loc.getLongitude())
                    .put("speedBefore", ev.speedBeforeKmh).put("speedAfter", ev.speedAfterKmh)
                    .put("dropSeconds", ev.dropSeconds).put("peakG", ev.peakG).put("trigger", ev.trigger)
                    .put("timestamp", TripRecorder.iso(System.currentTimeMillis())); // ISO zaman damgası
            if (api.vehicleId() != null) pendingCrash.put("vehicleId", api.vehicleId());
        } catch (Exception e) { pendingCrash = null; return; }
        pendingRef = ref;
        pendingUntilMs = SystemClock.elapsedRealtime() + CRASH_COUNTDOWN_MS;
        // Clears the previous outcome so the UI shows no stale result during the countdown.
        lastReportMsg = null; lastReportHref = null;

        h.postDelayed(autoReport, CRASH_COUNTDOWN_MS); // süre dolarsa otomatik bildir
        // İptal ekranı AlarmActivity'de açılır; bildirim yedek olarak kalır.
        Intent a = new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 keeps this PendingIntent apart from code 0 of the persistent notification
        // and code 2 of the result notification.
        PendingIntent ap = PendingIntent.getActivity(this, 1, a, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ALARM) : new Notification.Builder(this);
        nb.setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("Kaza mı oldu?")
                .setContentText(CRASH_COUNTDOWN_MS / 1000 + " saniye içinde iptal etmezseniz yardım çağrılır. Dokunun.")
                .setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_ALARM)
                .setAutoCancel(true).setOngoing(true).setContentIntent(ap)
                .setFullScreenIntent(ap, true); // kilit ekranında tam ekran denemesi (izin varsa)
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(4202, nb.build());
        // Starting an activity from the background can be refused; the full-screen notification
        // remains the way in.
        try { startActivity(a); } catch (Exception ignored) { /* bildirim yine var */ }
        // Turns location posting on right away instead of waiting for the next status poll.
        sendLocation = true; // konum gönderimini hemen aç
    }

    /**
     * Runs on the main handler after CRASH_COUNTDOWN_MS unless reportPending or cancelPending
     * removes it first.
     */
    private final Runnable autoReport = () -> reportPending("Sürücü yanıt vermedi (otomatik)");

    /**
     * Takes and clears the pending crash before anything else, so the timer and a manual report
     * cannot both send it; the post and result notification then run on io.
     */
    private void reportPending(String note) {
        h.removeCallbacks(autoReport);
        JSONObject c = pendingCrash; pendingCrash = null; pendingRef = null; pendingUntilMs = 0;
        if (c == null) return;
        if (note != null) try { c.put("note", note); } catch (Exception ignored) {}
        lastReportMsg = "Bildirim gönderiliyor...";
        io.execute(() -> {
            // Success shows the request number, 401 or 403 asks for a new login, and any other
            // outcome is shown as queued until a connection returns.
            AksApi.Result r = api.postOrQueue("/api/mobil/kaza", c);
            String msg; String href = null;
            if (r.ok() && r.body != null) { msg = "Bildirim iletildi. Talep no: #" + r.body.optInt("no");
                href = r.body.optString("href", null); }
            else if (r.status == 401 || r.status == 403) { msg = "Oturum geçersiz. Uygulamayı açıp sürüş korumasını yeniden başlatın."; }
            else msg = "İnternet yok; bildirim bağlantı gelince otomatik iletilecek.";
            lastReportMsg = msg; lastReportHref = href;
            // Sonuç bildirim olarak da gösterilir.
            Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The relative href is appended to the base address and handed to MainActivity as
            // intent data.
            if (href != null) open.setData(Uri.parse("https://drive-app.example" + href)); // çekiciye tek dokunuş
            PendingIntent rp = PendingIntent.getActivity(this, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Reuses id 4202, so this result replaces the alarm notification.
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL_ALARM) : new Notification.Builder(this);
            nb.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Kaza bildirimi")
                    .setContentText(msg + (href != null ? " Çekici için dokunun." : ""))
                    .setStyle(new Notification.BigTextStyle().bigText(msg + (href != null ? " Çekici gönderilsin mi? Dokunun." : "")))
                    .setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_ALARM)
                    .setAutoCancel(true).setContentIntent(rp);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(4202, nb.build());
        });
    }

    /**
     * Clears pending state like reportPending and removes the alarm notification; with a crash
     * pending it also posts the report body to the cancel endpoint and resets the detector.
     */
    private void cancelPending() {
        h.removeCallbacks(autoReport);
        JSONObject c = pendingCrash; pendingCrash = null; pendingRef = null; pendingUntilMs = 0;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(4202);
        if (c == null) return;
        io.execute(() -> api.postOrQueue("/api/mobil/kaza/iptal", c));
        crash.reset();
    }

    private void endTrip() {
        // Each trip gets a fresh random id and the current vehicle id, which may be null; a null
        // payload means nothing is posted.
        JSONObject payload = trip.finish(System.currentTimeMillis(), UUID.randomUUID().toString(), api.vehicleId());
        trip.reset();
        crash.reset(); // yolculuk bitti, dedektör sıfırlanır
        if (payload != null) io.execute(() -> api.postOrQueue("/api/mobil/yolculuk", payload));
    }

    /**
     * Accelerometer readings reach CrashDetector as vector magnitude in m/s², about 9.81 at rest;
     * rotation rates reach the trip in degrees per second, 1 rad/s being about 57.3.
     */
    @Override public void onSensorChanged(SensorEvent e) {
        long wall = System.currentTimeMillis();
        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            double g = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]);
            crash.addAccelerometer(wall, g);
        } else if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Copied because the framework may reuse the event's values array.
            gyro = e.values.clone();
            double deg = Math.toDegrees(Math.sqrt(gyro[0] * gyro[0] + gyro[1] * gyro[1] + gyro[2] * gyro[2]));
            // Dönüş hızı yalnız yolculuk sırasında kaydedilir.
            if (trip.isActive()) trip.onGyro(wall, deg, lastSpeedKmh);
        }
    }

    /**
     * Request code 0 with SINGLE_TOP brings an existing MainActivity forward when the notification
     * is tapped.
     */
    private Notification notification(String title, String text) {
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_FG) : new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle(title).setContentText(text)
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(pi).build();
    }

    private void notify(Notification n) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, n);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}

    /**
     * Timers and listeners stop before an open trip is saved, so no more samples arrive; endTrip
     * submits its post before shutdown, which still runs tasks already submitted.
     */
    @Override public void onDestroy() {
        running = false;
        h.removeCallbacksAndMessages(null);
        try { lm.removeUpdates(this); } catch (Exception ignored) {}
        sm.unregisterListener(this);
        if (trip.isActive()) { // açık yolculuğu kaydet
            endTrip();
        }
        io.shutdown();
        super.onDestroy();
    }
}
