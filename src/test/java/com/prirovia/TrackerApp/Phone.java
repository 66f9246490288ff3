package com.prirovia.TrackerApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import server.TrackingServer;

/**
 * Does the phone's part for the app under Robolectric: starts the server stand-in, launches
 * MainActivity as the launcher does, runs the services the app starts and stops, gives GPS fixes
 * and reads what the map shows.
 */
final class Phone {

    static ActivityController<MainActivity> activity;
    static ServiceController<FirstService> service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    static MainActivity launch() throws Exception {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static MainActivity launch(Intent intent) throws Exception {
        TrackingServer.start();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5ec0a11d5ec0a11d");
        service = null;
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runServices();
        return activity.get();
    }

    static String address() {
        return app().getSharedPreferences("GT4A10", 0).getString("ADDRESS", "");
    }

    static Spinner users() {
        return activity.get().findViewById(R.id.spinner2);
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a user through the Instructions dialog's "Add another user". */
    static void addUser(String code, String name) {
        activity.get().findViewById(R.id.instructions).performClick();
        click(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(code);
        ((EditText) fields.getChildAt(1)).setText(name);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** Starts and stops FirstService as the app asked. */
    static void runServices() {
        ShadowApplication shadowApp = shadowOf(app());
        while (shadowApp.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(FirstService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Lets the main looper hand out its work, the app's background requests finish, and the looper run what they posted. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the map shows: the URL loaded last, or the text of the page the app made last. */
    static String map() {
        return ((MapShadow) Shadow.extract(activity.get().findViewById(R.id.webView1))).shown;
    }

    /** Keeps what the web view was given last, whether a URL or a page (robolectric.properties). */
    @Implements(WebView.class)
    public static class MapShadow extends ShadowWebView {
        String shown;

        @Implementation
        protected void loadUrl(String url) {
            shown = url;
            super.loadUrl(url);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            shown = data;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
