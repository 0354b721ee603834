package com.valtefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtefen.app.drive.AksApi;
import com.valtefen.app.drive.DriveService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void showsTheSiteAtTheIntentsUrl() {
        MainActivity plain = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://drive-portal.example/app", shadowOf(web(plain)).getLastLoadedUrl());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setData(Uri.parse("https://drive-portal.example/talepler/3"))).setup();
        assertEquals("https://drive-portal.example/talepler/3", shadowOf(web(c.get())).getLastLoadedUrl());
        c.newIntent(new Intent(app, MainActivity.class).setData(Uri.parse("https://drive-app.example/talepler/4")));
        assertEquals("https://drive-app.example/talepler/4", shadowOf(web(c.get())).getLastLoadedUrl());
    }

    @Test public void aksDriveStartsAndStopsDriveProtection() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        MainActivity.DriveBridge bridge = (MainActivity.DriveBridge) shadowOf(web(a)).getJavascriptInterface("AksDrive");
        bridge.start("tok-1");

        // İzin yokken önce sorulur; konum izni verilince hizmet başlar.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});

        ServiceController<DriveService> service = Robolectric.buildService(DriveService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("Sürüş koruması açık",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals("tok-1", new AksApi(app, "https://drive-app.example").token());

        bridge.stop();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
