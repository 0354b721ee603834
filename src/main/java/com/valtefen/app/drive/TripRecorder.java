/*
 * Accumulates one trip from GPS samples fed to onSample and yaw-rate samples fed to onGyro, then
 * builds a JSON summary in finish. Both feeds share the per-type cooldown map and the event list.
 * onGyro tags corner events with the last GPS position, so it writes 0,0 until a GPS sample has
 * arrived. The first onSample call fixes the start time, and reset clears all running state so the
 * same instance can record another trip.
 */
package com.valtefen.app.drive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trip Recorder. Consumes a stream of GPS samples plus gyro yaw-rate, accumulates distance & speed,
 * detects hard braking/acceleration from consecutive speed samples, hard cornering (yaw-rate at
 * speed), and produces a trip JSON summary.
 *
 * Anomaly-rule thresholds are tunable; each event type has its own cooldown.
 */
public final class TripRecorder {

    // ---- Tunables ----
    public double hardBrake       = 12.0;   // km/h per second magnitude
    public double hardAccel       = 9.0;    // km/h per second magnitude
    public double hardCornerDps   = 50.0;   // °/s yaw-rate at speed
    public double cornerMinSpeed  = 20.0;   // km/h
    /**
     * Cooldown is tracked per event type, so a corner can still fire while a brake is cooling
     * down.
     */
    public long perTypeCooldownMs = 4_000;

    private static final double MOVING_MIN_KMH = 3.0;
    /**
     * 720 points at 5 s spacing covers one hour; later points are dropped, but lastTrackMs still
     * advances.
     */
    private static final int MAX_TRACK = 720; // at most one track point per TRACK_INTERVAL_MS
    private static final long TRACK_INTERVAL_MS = 5_000;
    /**
     * Gaps between GPS samples outside 0.4–3 s skip brake/accel detection, but prevTs and prevKmh
     * still move on, so the next pair is measured from this sample.
     */
    private static final double MIN_DT = 0.4;
    private static final double MAX_DT = 3.0;

    // ---- running state ----
    private Long startMs;
    private Long lastMs;
    private Long lastTrackMs;
    private Double lastLat, lastLng;
    private double distanceKm = 0;
    private double maxKmh = 0;
    private double movingSec = 0;
    private int samples = 0;
    private int brakes = 0, accels = 0, turns = 0;
    private final JSONArray track = new JSONArray();
    private final JSONArray events = new JSONArray();
    private Long prevTs;
    private Double prevKmh;
    private final Map<String, Long> lastEvent = new HashMap<>();

    public boolean isActive() { return startMs != null; }
    public double distanceKm() { return distanceKm; }
    public Long lastSampleMs() { return lastMs; }

    /**
     * A type never seen is never cooling. For example, a brake at 10000 ms suppresses another
     * brake at 13999 ms but allows one at 14000 ms.
     */
    private boolean cooling(String type, long ts) {
        Long last = lastEvent.get(type);
        return last != null && (ts - last) < perTypeCooldownMs;
    }

    private void event(String type, long ts, double speedKmh, double value, double lat, double lng) {
        // The cooldown time is stored before the JSON is built, so it takes effect even if adding
        // the event fails.
        lastEvent.put(type, ts);
        try {
            events.put(new JSONObject()
                .put("type", type)
                .put("ts", ts)
                .put("speed_kmh", Math.round(speedKmh * 10.0) / 10.0)
                .put("value", Math.round(value * 100.0) / 100.0)
                .put("lat", lat)
                .put("lng", lng));
        } catch (Exception ignored) {}
    }

    /** Called per GPS sample. */
    public void onSample(long ts, double speedKmh, double lat, double lng) {
        if (startMs == null) startMs = ts;

        if (lastMs != null && lastLat != null && lastLng != null) {
            double dtSec = (ts - lastMs) / 1000.0;
            // Distance and moving time count only for gaps strictly between 0 and 30 s, so a
            // repeated timestamp or a long gap drops that segment. The position still moves to the
            // new point at the end of the method.
            if (dtSec > 0 && dtSec < 30) {
                distanceKm += haversineKm(lastLat, lastLng, lat, lng);
                // Moving time is judged by the current sample's speed.
                if (speedKmh >= MOVING_MIN_KMH) movingSec += dtSec;
            }
        }
        if (speedKmh > maxKmh) maxKmh = speedKmh;
        samples++;
        if (lastTrackMs == null || (ts - lastTrackMs) >= TRACK_INTERVAL_MS) {
            if (track.length() < MAX_TRACK) {
                try {
                    JSONArray pt = new JSONArray();
                    pt.put(lat); pt.put(lng); pt.put(Math.round(speedKmh * 10.0) / 10.0); pt.put(ts);
                    track.put(pt);
                } catch (Exception ignored) {}
            }
            lastTrackMs = ts;
        }

        // Hard brake / accel via consecutive-sample speed change (km/h per second)
        if (prevTs != null && prevKmh != null) {
            double dtSec = (ts - prevTs) / 1000.0;
            if (dtSec >= MIN_DT && dtSec <= MAX_DT) {
                // For example, 60 to 45 km/h over 1 s gives −15 km/h/s, which is at or below −12
                // and counts as a brake. Brake is tested first, so one sample yields at most one
                // of the two events.
                double accel = (speedKmh - prevKmh) / dtSec;
                if (accel <= -hardBrake && !cooling("hard_brake", ts)) {
                    brakes++;
                    // The event records the speed before braking and the deceleration as a
                    // positive value.
                    event("hard_brake", ts, prevKmh, -accel, lat, lng);
                } else if (accel >= hardAccel && !cooling("hard_accel", ts)) {
                    accels++;
                    event("hard_accel", ts, speedKmh, accel, lat, lng);
                }
            }
        }
        prevTs = ts; prevKmh = speedKmh;
        lastMs = ts; lastLat = lat; lastLng = lng;
    }

    /** Called per gyro sample. */
    public void onGyro(long ts, double degPerSec, double speedKmh) {
        if (speedKmh < cornerMinSpeed) return;
        // The rate is compared as a signed value, so only rates at or above hardCornerDps pass.
        if (degPerSec < hardCornerDps)  return;
        if (cooling("hard_corner", ts)) return;
        turns++;
        event("hard_corner", ts, speedKmh, degPerSec, lastLat == null ? 0 : lastLat, lastLng == null ? 0 : lastLng);
    }

    /** Finalize summary. Returns null if nothing meaningful captured. */
    public JSONObject finish(long endMs, String clientRef, String vehicleId) {
        if (startMs == null) return null;
        // Returns null with no samples at all, or with under 0.1 km and no events.
        if (distanceKm < 0.1 && events.length() == 0) return null;
        double durationSec = Math.max(0, (endMs - startMs) / 1000.0);
        // Average speed uses moving time, not wall time, so stops are excluded. For example, 12 km
        // over 900 moving seconds gives 48 km/h.
        double avgKmh = movingSec > 0 ? distanceKm / (movingSec / 3600.0) : 0;
        try {
            JSONObject o = new JSONObject()
                .put("clientRef", clientRef)
                .put("startedAt", iso(startMs))
                .put("endedAt", iso(endMs))
                .put("durationS", Math.round(durationSec))
                .put("distanceKm", Math.round(distanceKm * 1000.0) / 1000.0)
                .put("maxSpeed", Math.round(maxKmh * 10.0) / 10.0)
                .put("avgSpeed", Math.round(avgKmh * 10.0) / 10.0)
                .put("hardBrakes", brakes)
                .put("hardAccels", accels)
                .put("hardTurns", turns)
                .put("sampleCount", samples)
                .put("events", events)
                .put("track", track);
            // vehicleId is omitted from the summary when null.
            if (vehicleId != null) o.put("vehicleId", vehicleId);
            return o;
        } catch (Exception e) { return null; }
    }

    public void reset() {
        prevTs = null; prevKmh = null; lastEvent.clear();
        startMs = null; lastMs = null; lastTrackMs = null; lastLat = null; lastLng = null;
        distanceKm = 0; maxKmh = 0; movingSec = 0; samples = 0;
        brakes = 0; accels = 0; turns = 0;
        while (track.length() > 0) track.remove(0);
        while (events.length() > 0) events.remove(0);
    }

    static String iso(long ms) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    // Haversine — km
    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        // Mean Earth radius in km.
        double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLng/2) * Math.sin(dLng/2);
        // c is the central angle in radians. For example, 0.01° of latitude gives about 1.11 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
