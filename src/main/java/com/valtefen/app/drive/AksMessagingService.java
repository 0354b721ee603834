/*
 * Receives Firebase Cloud Messaging pushes and turns each into a system notification whose tap
 * opens MainActivity, optionally at a site path. The messaging token is sent to the site at
 * startup through syncToken and again whenever FCM issues a new one. Registration goes through
 * AksApi.postOrQueue, so a registration made while offline is retried by a later flush.
 */
package com.valtefen.app.drive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.valtefen.app.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * FCM push bildirimlerini gösterir (tıklanınca ilgili sayfayı açar). Cihaz
 * token'ı yenilenirse siteye yeniden kaydeder.
 */
public class AksMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String newToken) {
        register(this, newToken);
    }

    /** Açılışta token al ve siteye kaydet. */
    public static void syncToken(Context ctx) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> register(ctx, token));
        } catch (Exception ignore) {
            // FCM yapılandırılmamış ise sessizce geç
        }
    }

    static void register(Context ctx, String token) {
        AksApi api = new AksApi(ctx, "https://drive-portal.example");
        // Returns early when no site token is stored, since call would only answer a local 401, or
        // when FCM supplied no token.
        if (api.token() == null || token == null) return;
        // call blocks, so the POST runs on its own thread rather than the caller's, which for the
        // success listener is the main thread.
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try {
                api.postOrQueue("/api/mobil/cihaz", new JSONObject()
                        .put("token", token).put("platform", "android"));
            } catch (Exception ignore) {}
        });
        // The thread ends once the POST is done.
        io.shutdown();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        // Notification-payload fields win; the data keys title and body are the fallback, with
        // defaults when both are absent.
        String title = msg.getNotification() != null && msg.getNotification().getTitle() != null
                ? msg.getNotification().getTitle() : d.getOrDefault("title", "AKS");
        String body = msg.getNotification() != null && msg.getNotification().getBody() != null
                ? msg.getNotification().getBody() : d.getOrDefault("body", "");
        String href = d.get("href");
        boolean importantOffer = "tow_offer".equals(d.get("kind"));
        boolean crashAlert = "crash".equals(d.get("kind"));
        // Tow offers and crash alerts are raised as alarms with maximum priority, the alarm
        // category and a full-screen intent.
        boolean emergency = importantOffer || crashAlert;

        DriveService.channels(this);
        Intent tap = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only site-relative paths are attached, so an absolute href leaves the tap opening
        // MainActivity with no data.
        if (href != null && href.startsWith("/")) {
            tap.setData(Uri.parse("https://drive-portal.example" + href));
        }
        // The request code is the low 28 bits of the clock, never negative and different per
        // message, so FLAG_UPDATE_CURRENT does not rewrite an earlier notification's tap target.
        PendingIntent pi = PendingIntent.getActivity(this,
                (int) (System.currentTimeMillis() & 0xFFFFFFFL),
                tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, DriveService.CHANNEL_ALARM)
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(emergency ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT);
        if (emergency) {
            b.setCategory(Notification.CATEGORY_ALARM)
                    .setFullScreenIntent(pi, true);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify((int) (System.currentTimeMillis() % 100000), b.build());
    }
}
