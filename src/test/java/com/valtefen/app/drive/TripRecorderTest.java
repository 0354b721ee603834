package com.valtefen.app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class TripRecorderTest {
    private static final double M111 = 0.001; // degrees of latitude for about 111 m

    @Test public void distanceAndAverageOverMovingTimeOnly() {
        TripRecorder t = new TripRecorder();
        t.onSample(0, 40, 41.0, 29.0);
        t.onSample(10_000, 40, 41.0 + M111, 29.0);
        t.onSample(20_000, 0, 41.0 + M111, 29.0); // standing still: no moving time
        JSONObject o = t.finish(20_000, "ref", "car-1");
        assertEquals(0.111, o.optDouble("distanceKm"), 0.001);
        assertEquals(40.0, o.optDouble("avgSpeed"), 0.1);
        assertEquals(20, o.optInt("durationS"));
        assertEquals("car-1", o.optString("vehicleId"));
    }

    @Test public void hardBrakeCountsOncePerCooldown() {
        TripRecorder t = new TripRecorder();
        double[] kmh = {60, 45, 30, 30, 30, 15}; // -15 km/h/s at 1 s, 2 s (cooling) and 5 s
        for (int i = 0; i < kmh.length; i++) t.onSample(i * 1000L, kmh[i], 41.0 + i * M111, 29.0);
        assertEquals(2, t.finish(6_000, "ref", null).optInt("hardBrakes"));
    }

    @Test public void shortTripCountsOnlyACornerAtSpeed() {
        TripRecorder t = new TripRecorder();
        t.onSample(0, 20, 41.0, 29.0);
        t.onSample(1_000, 20, 41.0 + M111 / 2, 29.0);
        t.onGyro(1_500, 80, 15); // below the 20 km/h floor
        assertNull(t.finish(2_000, "ref", null));
        t.onGyro(1_500, 80, 30);
        assertEquals(1, t.finish(2_000, "ref", null).optInt("hardTurns"));
    }
}
