package com.valtefen.app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtefen.app.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    @Before public void siren() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valtefen.app/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    @After public void noPendingCrash() { DriveService.pendingRef = null; DriveService.lastReportMsg = null; }

    /** The views in the order AlarmActivity adds them: title, status, count, help, cancel, open, hint. */
    static View view(AlarmActivity a, int index) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    static String text(AlarmActivity a, int index) { return ((TextView) view(a, index)).getText().toString(); }

    private static boolean vibrating(AlarmActivity a) {
        return shadowOf(a.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test public void pendingCrashCountsDownFromTheServicesDeadline() {
        DriveService.pendingRef = "ref";
        DriveService.pendingUntilMs = SystemClock.elapsedRealtime() + 9_200;
        AlarmActivity a = Robolectric.setupActivity(AlarmActivity.class);
        assertEquals("10", text(a, 2));
        assertTrue(vibrating(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("9", text(a, 2));
    }

    @Test public void withoutPendingCrashShowsTheResultSilently() {
        DriveService.lastReportMsg = "Bildirim iletildi. Talep no: #2";
        AlarmActivity a = Robolectric.setupActivity(AlarmActivity.class);
        assertEquals("Bildirim iletildi. Talep no: #2", text(a, 1));
        assertEquals(View.GONE, view(a, 3).getVisibility());
        assertFalse(vibrating(a));
    }
}
