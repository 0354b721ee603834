/*
 * Flags a likely crash when GPS speed falls from a high peak to near standstill within a short
 * window, optionally confirmed by an accelerometer spike. addAccelerometer keeps a decaying peak
 * g-deviation that addSpeed checks once a drop qualifies. Samples older than windowMs are pruned
 * on each speed update, and a cooldown suppresses repeat events.
 */
package com.valtefen.app.drive;

import java.util.ArrayList;
import java.util.List;

/**
 * Çarpışma tespiti. Kısa süre içinde yüksek hızdan düşük hıza GPS hız düşüşünü
 * arar; ivmeölçer varsa ani darbe ek teyit olarak kullanılır.
 */
public final class CrashDetector {

    // Ayarlanabilir eşikler ve seçenekler.
    public double highSpeedKmh = 45.0;      // Düşüş öncesi en az bu hız.
    public double lowSpeedKmh = 10.0;       // ≤ bu hıza düşüş.
    public double dropWindowSec = 4.0;      // En geç bu sürede.
    public double accelThresholdG = 3.0;    // Darbe teyidi için ivmeölçer eşiği (g).
    public boolean useAccel = true;         // İvmeölçer teyidini kullan.
    public boolean requireAccel = false;    // true ise: ivme teyidi olmadan alarm çalmaz.
    public long cooldownMs = 30_000;        // Tekrar alarm için ara.

    private static final class Sample {
        final long ts; final double kmh;
        Sample(long ts, double kmh) { this.ts = ts; this.kmh = kmh; }
    }

    public static final class Event {
        public final double speedBeforeKmh;  // Önceki pencerenin zirvesi.
        public final double speedAfterKmh;   // Tespit anındaki hız.
        public final double dropSeconds;
        public final double peakG;
        public final String trigger;         // "gps" | "gps+accel".
        Event(double b, double a, double d, double g, String t) {
            speedBeforeKmh = b; speedAfterKmh = a; dropSeconds = d; peakG = g; trigger = t;
        }
    }

    private final List<Sample> samples = new ArrayList<>();
    /**
     * Starts an hour back so the cooldown does not block the first detection.
     */
    private long lastTriggerMs = -3_600_000;
    private double peakAccelG = 0.0;
    private long peakAccelMs = 0;

    public double lastPeakKmh = 0.0;

    private long windowMs() {
        // Keeps samples 3 s longer than the drop window, with a 5 s minimum; the default 4.0 s
        // gives 7,000 ms.
        return Math.max(5_000, Math.round(dropWindowSec * 1000) + 3_000);
    }

    /** İvmeölçer büyüklüğü (m/s²) → yer çekimi sapması (g). */
    public void addAccelerometer(long ts, double magnitudeMs2) {
        if (!useAccel) return;
        // Deviation from 1 g, e.g. 39.24 m/s² gives |4.0 - 1| = 3.0 g, exactly the default
        // threshold.
        double devG = Math.abs(magnitudeMs2 / 9.81 - 1.0);
        // A stronger reading replaces the peak at once; a weaker one replaces it only after the
        // held peak is over 4 s old.
        if (devG >= peakAccelG || ts - peakAccelMs > 4000) {
            peakAccelG = devG;
            peakAccelMs = ts;
        }
    }

    /** Yeni hız örneği. Kazayı tespit ederse Event döner; değilse null. */
    public Event addSpeed(long ts, double kmh) {
        samples.add(new Sample(ts, kmh));
        long min = ts - windowMs();
        samples.removeIf(s -> s.ts < min);

        if (ts - lastTriggerMs < cooldownMs || samples.size() < 2) return null;

        Sample peak = samples.get(0);
        // Comparing with >= keeps the latest of equal maxima, so a steady speed times the drop from
        // its last sample, and the current sample is the peak when none before it is faster.
        for (Sample s : samples) if (s.kmh >= peak.kmh) peak = s;
        lastPeakKmh = peak.kmh;
        // Mevcut hızın önceki hız zirvesi olmasına izin verme.
        if (peak.ts >= ts) return null;

        double dropSec = (ts - peak.ts) / 1000.0;

        // Example: a 60 km/h peak at 10,000 ms and 8 km/h at 13,000 ms give a 3.0 s drop and fire
        // with the defaults; the same fall spread over 5 s does not.
        if (peak.kmh >= highSpeedKmh && kmh <= lowSpeedKmh
                && dropSec <= dropWindowSec && dropSec > 0.0) {
            boolean accelHit = useAccel && peakAccelG >= accelThresholdG
                    && Math.abs(ts - peakAccelMs) <= windowMs();
            if (requireAccel && !accelHit) return null;
            lastTriggerMs = ts;
            return new Event(peak.kmh, kmh,
                    Math.round(dropSec * 100.0) / 100.0,
                    useAccel ? Math.round(peakAccelG * 100.0) / 100.0 : 0.0,
                    accelHit ? "gps+accel" : "gps");
        }
        return null;
    }

    public void reset() {
        // lastTriggerMs and lastPeakKmh are kept, so a running cooldown outlasts a reset.
        samples.clear();
        peakAccelG = 0.0;
        peakAccelMs = 0;
    }
}
