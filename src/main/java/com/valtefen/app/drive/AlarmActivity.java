/*
 * Shows a lock-screen crash alarm with a looping siren, vibration and a countdown, then hands the
 * outcome to DriveService through start-service actions. Three paths end the countdown: help sends
 * a REPORT action, cancel sends a CANCEL action and closes the screen, and reaching zero only
 * switches to the result view. The decided flag lets whichever comes first win, and the others
 * return early. The countdown start and the result text are read from DriveService's static
 * fields, and the result view polls them until a final message appears.
 */
package com.valtefen.app.drive;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtefen.app.R;

/**
 * Kaza alarmı. Ekranı açar, siren çalar ve geri sayım başlatır. Sürücü yardım
 * isterse ya da süre dolarsa talebin sonucunu gösterir; iptal servise bildirilir.
 */
public class AlarmActivity extends Activity {
    /**
     * Default seconds; onCreate may shorten it to match the service's pending deadline.
     */
    private static final int COUNTDOWN = 15;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer siren;
    private Vibrator vib;
    private TextView status, count;
    private Button help, cancel, open;
    private int left = COUNTDOWN;
    private boolean decided = false;
    private String requestHref; // Servisin bildirdiği talep yolu.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Ekran kilitliyken de görünür ve ekranı açar.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Eski API'ler için pencere bayrakları.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(4202);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#B71F24"));
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);

        TextView title = text("Kaza mı oldu?", 30, true);
        status = text("Yanıt vermezseniz yardım çağrılır", 16, false);
        count = text(String.valueOf(left), 96, true);
        help = button("YARDIM ÇAĞIR", Color.WHITE, Color.parseColor("#B71F24"));
        cancel = button("İyiyim, iptal et", Color.parseColor("#33FFFFFF"), Color.WHITE);
        open = button("Talebi aç", Color.WHITE, Color.parseColor("#B71F24"));
        open.setVisibility(android.view.View.GONE);
        TextView hint = text("Yaralanma varsa önce 112'yi arayın.", 13, false);

        root.addView(title);
        root.addView(status);
        root.addView(count);
        root.addView(help);
        root.addView(cancel);
        root.addView(open);
        root.addView(hint);
        setContentView(root);

        help.setOnClickListener(v -> report("Sürücü \"Yardım Çağır\" dedi"));
        cancel.setOnClickListener(v -> cancelAlarm());
        // Geri sayımı servisteki bekleyen talebin kalan süresiyle eşitle.
        long liveRemainingMs = DriveService.pendingUntilMs - SystemClock.elapsedRealtime();
        // With no pending request the screen goes straight to the result view, and the ticker,
        // seeing decided, never counts.
        if (DriveService.pendingRef == null) {
            // Bekleyen talep yoksa doğrudan sonucu göster.
            decided = true;
            showResult();
        } else if (liveRemainingMs > 0L && liveRemainingMs < 15_000L) {
            // Rounds up so the shown number never undershoots the real deadline, e.g. 9,200 ms
            // left starts the count at 10; 15 s or more, or a deadline already passed, keeps the
            // default 15.
            left = (int) Math.ceil(liveRemainingMs / 1000.0);
            count.setText(String.valueOf(left));
        }
        open.setOnClickListener(v -> openSite());

        // Siren ve titreşim yalnız bekleyen bir kaza varken çalar.
        if (!decided) startSiren();
        // The first tick comes one second after creation, so the full count stays on screen for
        // that first second.
        handler.postDelayed(ticker, 1000);
    }

    private void startSiren() {
        try {
            siren = MediaPlayer.create(this, R.raw.alarm);
            if (siren != null) {
                siren.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                siren.setLooping(true);
                siren.start();
            }
        } catch (Exception ignore) {}
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vib != null) try {
            // The waveform starts at once, vibrates 600 ms and rests 200 ms, and repeat index 0
            // loops the whole pattern until it is cancelled.
            long[] p = {0, 600, 200};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createWaveform(p, 0));
            else vib.vibrate(p, 0);
        } catch (Exception ignore) {}
    }

    private void stopSiren() {
        // Releasing and nulling the player makes repeated calls harmless, as the decision paths
        // and onDestroy all call this.
        try { if (siren != null) { siren.stop(); siren.release(); siren = null; } } catch (Exception ignore) {}
        try { if (vib != null) vib.cancel(); } catch (Exception ignore) {}
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (decided) return;
            left--;
            // Clamped at 0 so a late tick never shows a negative count.
            count.setText(String.valueOf(Math.max(left, 0)));
            if (left <= 0) {
                decided = true;
                stopSiren();
                showResult(); // Otomatik talep servis tarafından yürütülür.
            } else handler.postDelayed(this, 1000);
        }
    };

    private void report(String note) {
        if (decided) return;
        decided = true;
        stopSiren();
        // The note travels as an extra; the screen stays open to show what the service reports
        // back.
        startService(new Intent(this, DriveService.class)
                .setAction(DriveService.ACTION_REPORT).putExtra("note", note));
        showResult();
    }

    /** Servis sonucunu yoklayıp ekranı güncelle. */
    private void showResult() {
        help.setEnabled(false);
        help.setVisibility(android.view.View.GONE);
        cancel.setVisibility(android.view.View.GONE);
        count.setText("!");
        status.setText("Bildirim gönderiliyor...");
        // Polls every 500 ms; a message is final once set and not ending in "...", otherwise after
        // 60 attempts (about 29.5 s) the queued text is shown.
        handler.post(new Runnable() {
            int tries = 0;
            @Override public void run() {
                String msg = DriveService.lastReportMsg;
                if (msg != null && !msg.endsWith("...")) {
                    status.setText(msg);
                    // May still be null here, in which case openSite falls back to /app.
                    requestHref = DriveService.lastReportHref;
                    open.setVisibility(android.view.View.VISIBLE);
                } else if (++tries < 60) {
                    handler.postDelayed(this, 500);
                } else {
                    status.setText("Bildirim kuyruğa alındı.");
                    open.setVisibility(android.view.View.VISIBLE);
                }
            }
        });
    }

    private void cancelAlarm() {
        if (decided) return;
        decided = true;
        stopSiren();
        // Unlike the other paths, this one closes the screen at once without waiting for any
        // service result.
        startService(new Intent(this, DriveService.class)
                .setAction(DriveService.ACTION_CANCEL));
        finish();
    }

    private void openSite() {
        String href = requestHref != null ? requestHref : "/app";
        String url = "https://drive-portal.example" + href;
        startActivity(new Intent(this, com.valtefen.app.MainActivity.class)
                .setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override protected void onDestroy() {
        stopSiren();
        // Removes the ticker and the result poller so neither touches views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onBackPressed() { /* sürücü kapatamasın, cancel zorunlu */ }

    /**
     * Converts dp to pixels, e.g. 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private TextView text(String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(Color.WHITE); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    private Button button(String label, int bg, int fg) {
        Button b = new Button(this);
        b.setText(label); b.setTextColor(fg); b.setBackgroundColor(bg); b.setAllCaps(false);
        b.setTextSize(18);
        // Buttons span the full width at a fixed 60 dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60));
        lp.setMargins(0, dp(8), 0, dp(8));
        b.setLayoutParams(lp);
        return b;
    }
}
