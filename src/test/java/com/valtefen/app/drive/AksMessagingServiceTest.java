package com.valtefen.app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.valtefen.app.MainActivity;
import com.valtefen.app.Site;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AksMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AksMessagingService service = Robolectric.setupService(AksMessagingService.class);

    private Notification push(String... data) {
        Bundle b = new Bundle();
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(b));
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test public void towOfferBecomesAnAlarmThatOpensItsRequest() {
        Notification n = push("kind", "tow_offer", "title", "Çekici teklifi", "body", "350 TL", "href", "/talepler/7");
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        assertEquals("Çekici teklifi", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://drive-portal.example/talepler/7", tap.getDataString());
        assertTrue(n.fullScreenIntent != null);
    }

    @Test public void plainPushTakesTitleAndBodyFromData() {
        Notification n = push("title", "Talep güncellendi", "body", "Çekici yolda");
        assertEquals("Talep güncellendi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Çekici yolda", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(n.category);
        assertNull(n.fullScreenIntent);
    }

    @Test public void newPushTokenReachesTheSiteOnlyWithASiteToken() throws Exception {
        try (Site site = new Site("tok-1=car-1")) {
            service.onNewToken("push-0");
            new AksApi(app, "https://drive-portal.example").setToken("tok-1");
            service.onNewToken("push-1");
            String line = site.await("/api/mobil/cihaz");
            assertTrue(line, line.contains("token=tok-1 pushToken=push-1 -> 200"));
        }
    }
}
