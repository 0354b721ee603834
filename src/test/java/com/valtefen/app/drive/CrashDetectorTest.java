package com.valtefen.app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CrashDetectorTest {
    /** 60 km/h at {@code at}, then the given speed {@code dropMs} later. */
    private static CrashDetector.Event fall(CrashDetector d, long at, long dropMs, double after) {
        d.addSpeed(at, 60);
        return d.addSpeed(at + dropMs, after);
    }

    @Test public void fallWithinWindowFiresAndAnAccelPeakConfirmsIt() {
        CrashDetector.Event e = fall(new CrashDetector(), 10_000, 3_000, 8);
        assertEquals("gps", e.trigger);
        assertEquals(60, e.speedBeforeKmh, 0);
        assertEquals(3.0, e.dropSeconds, 0);

        CrashDetector d = new CrashDetector();
        d.addAccelerometer(12_000, 4 * 9.81); // 3 g
        assertEquals("gps+accel", fall(d, 10_000, 3_000, 8).trigger);
    }

    @Test public void suddenStopAfterSteadySpeedFires() {
        CrashDetector d = new CrashDetector();
        for (long t = 0; t <= 6_000; t += 1_000) d.addSpeed(t, 60);
        assertEquals(1.0, d.addSpeed(7_000, 0).dropSeconds, 0);
    }

    @Test public void slowFallOrMissingRequiredSpikeDoesNotFire() {
        assertNull(fall(new CrashDetector(), 10_000, 5_000, 8));

        CrashDetector d = new CrashDetector();
        d.requireAccel = true;
        d.addAccelerometer(12_000, 2 * 9.81); // 1 g
        assertNull(fall(d, 10_000, 3_000, 8));
    }

    @Test public void cooldownOutlastsReset() {
        CrashDetector d = new CrashDetector();
        assertNotNull(fall(d, 10_000, 3_000, 8));
        d.reset();
        assertNull(fall(d, 20_000, 3_000, 8));
        assertNotNull(fall(d, 50_000, 3_000, 8));
    }
}
