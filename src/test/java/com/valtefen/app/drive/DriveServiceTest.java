package com.valtefen.app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.valtefen.app.Site;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class DriveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AksApi api = new AksApi(app, "https://drive-app.example");
    private ServiceController<DriveService> service;
    private int startId = 0;
    private double lat = 41.0;

    @After public void tearDown() {
        if (service != null) service.destroy();
        DriveService.pendingRef = null;
        DriveService.lastReportMsg = null;
    }

    /** Starts drive protection as MainActivity does and hands the intent to the service. */
    private void start(String token) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriveService.start(app, token);
        service = Robolectric.buildService(DriveService.class).create();
        deliver();
    }

    /** Hands the service the intent that the app last sent to it. */
    private void deliver() { service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId); }

    /** Stops drive protection as MainActivity does; the service ends. */
    private void stop() {
        DriveService.stop(app);
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
    }

    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** One GPS fix at the given speed, about 111 m north of the last unless standing, then a second passes. */
    private void fix(double kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        if (kmh > 0) lat += 0.001;
        l.setLatitude(lat);
        l.setLongitude(29.0);
        l.setSpeed((float) (kmh / 3.6));
        l.setTime(ShadowSystem.currentTimeMillis()); // the app's clock under Robolectric
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle(1_000);
    }

    private void startWithVehicle() throws InterruptedException {
        start("tok-1");
        Site.waitUntil(() -> "car-1".equals(api.vehicleId()));
    }

    /** Speeds up from 40 to 59 km/h over 20 s, then down to 5 km/h within 2 s. */
    private void crash() {
        for (int i = 0; i < 20; i++) fix(40 + i);
        fix(30);
        fix(5);
    }

    private Notification alarm() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4202);
    }

    private AlarmActivity alarmScreen() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
    }

    @Test public void startSavesTheFirstVehicleAndAnUnknownTokenStopsTheService() throws Exception {
        try (Site site = new Site("tok-1=car-1,car-2")) {
            startWithVehicle();
            service.destroy();
            start("revoked");
            Site.waitUntil(() -> { idle(0); return shadowOf(service.get()).isStoppedBySelf(); });
            assertNull(api.token());
        }
    }

    @Test public void stopSendsTheTripWithItsVehicle() throws Exception {
        try (Site site = new Site("tok-1=car-1")) {
            startWithVehicle();
            for (double kmh : new double[] {30, 40, 50, 60, 60, 45, 45}) fix(kmh);
            assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4201)
                    .extras.getString(Notification.EXTRA_TEXT).startsWith("45 km/s • 0.7"));
            stop();
            String line = site.await("POST /api/mobil/yolculuk");
            assertTrue(line, line.contains("distanceKm=0.667 hardBrakes=1 vehicleId=car-1 -> 200"));
        }
    }

    private long gpsIntervalMs() {
        return shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    @Test public void threeMinutesStandingEndTheTripAndSlowTheGps() throws Exception {
        try (Site site = new Site("tok-1=car-1")) {
            startWithVehicle();
            for (double kmh : new double[] {30, 40, 50}) fix(kmh);
            for (int i = 0; i < 24; i++) { fix(0); idle(9_000); } // four minutes standing
            assertEquals(10_000, gpsIntervalMs());
            assertTrue(site.await("POST /api/mobil/yolculuk").contains("distanceKm=0.222"));
            fix(30);
            assertEquals(1_000, gpsIntervalMs());
        }
    }

    @Test public void helpReportsTheCrashAndOpensTheRequest() throws Exception {
        try (Site site = new Site("tok-1=car-1")) {
            startWithVehicle();
            crash();
            assertEquals(Notification.CATEGORY_ALARM, alarm().category);
            AlarmActivity a = alarmScreen();
            assertEquals("14", AlarmActivityTest.text(a, 2)); // a second after the crash fix
            AlarmActivityTest.view(a, 3).performClick();
            deliver();
            assertTrue(site.await("POST /api/mobil/kaza ").contains("note=Sürücü \"Yardım Çağır\" dedi"));
            Site.waitUntil(() -> DriveService.lastReportMsg.startsWith("Bildirim iletildi"));
            idle(500);
            assertEquals("Bildirim iletildi. Talep no: #1", AlarmActivityTest.text(a, 1));
            AlarmActivityTest.view(a, 5).performClick();
            assertEquals("https://drive-portal.example/talepler/1", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test public void offlineReportIsQueued() throws Exception {
        api.setVehicleId("car-1");
        start("tok-1");
        crash();
        AlarmActivity a = alarmScreen();
        AlarmActivityTest.view(a, 3).performClick();
        deliver();
        Site.waitUntil(() -> !DriveService.lastReportMsg.endsWith("..."));
        idle(500);
        assertEquals("İnternet yok; bildirim bağlantı gelince otomatik iletilecek.", AlarmActivityTest.text(a, 1));
        assertEquals(1, api.queueSize());
    }

    @Test public void unansweredAlarmReportsItselfAfterFifteenSeconds() throws Exception {
        try (Site site = new Site("tok-1=car-1")) {
            startWithVehicle();
            crash();
            idle(15_000);
            assertTrue(site.await("POST /api/mobil/kaza ").contains("note=Sürücü yanıt vermedi (otomatik)"));
        }
    }

    private void cancelOnScreen(AlarmActivity a) {
        AlarmActivityTest.view(a, 4).performClick();
        deliver();
    }

    @Test public void cancelClosesTheScreenAndTellsTheSite() throws Exception {
        try (Site site = new Site("tok-1=car-1")) {
            startWithVehicle();
            crash();
            String ref = DriveService.pendingRef;
            AlarmActivity a = alarmScreen();
            cancelOnScreen(a);
            assertTrue(a.isFinishing());
            assertTrue(site.await("POST /api/mobil/kaza/iptal").contains("clientRef=" + ref));
        }
    }

    @Test public void afterACrashFixesPostLocationUntilTheSiteSaysStop() throws Exception {
        try (Site site = new Site("tok-1=car-1")) {
            startWithVehicle();
            crash();
            assertTrue(site.await("/api/mobil/konum").endsWith("token=tok-1 -> 200 {\"active\":false}"));
            // The service's network work runs in order: once the cancel arrives, the answer above is taken.
            cancelOnScreen(alarmScreen());
            site.await("/api/mobil/kaza/iptal");
            for (int i = 0; i < 20; i++) fix(5);
            stop();
            assertTrue(site.await("/api/mobil/").contains("POST /api/mobil/yolculuk"));
        }
    }
}
