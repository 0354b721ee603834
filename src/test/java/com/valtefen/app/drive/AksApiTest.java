package com.valtefen.app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtefen.app.Site;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AksApiTest {
    private final AksApi api = new AksApi(RuntimeEnvironment.getApplication(), "https://drive-app.example");

    private static JSONObject trip(int n) throws Exception { return new JSONObject().put("clientRef", "trip-" + n); }

    @Test public void offlinePostsWaitAtMostSixtyAndReplayInOrder() throws Exception {
        api.setToken("tok-1");
        assertEquals(-1, api.postOrQueue("/api/mobil/yolculuk", trip(0)).status);
        for (int i = 1; i <= 60; i++) api.enqueue("/api/mobil/yolculuk", trip(i));
        assertEquals(60, api.queueSize());
        try (Site site = new Site("tok-1=car-1")) {
            assertTrue(api.flush());
            assertTrue(site.await("yolculuk").contains("clientRef=trip-1 "));
            assertTrue(site.await("yolculuk").contains("clientRef=trip-2 "));
            assertEquals(0, api.queueSize());
        }
    }

    @Test public void refusedPostsAreNotQueuedAndARefusedTokenDropsTheQueue() throws Exception {
        api.setToken("tok-1");
        api.enqueue("/api/mobil/yolculuk", trip(1));
        try (Site site = new Site("tok-1=car-1")) {
            assertEquals(404, api.postOrQueue("/api/mobil/yok", trip(0)).status);
            assertEquals(1, api.queueSize());
            api.setToken("revoked");
            assertFalse(api.flush());
            assertEquals(0, api.queueSize());
            assertNull(api.token());
        }
    }
}
