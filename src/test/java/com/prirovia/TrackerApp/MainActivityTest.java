package com.prirovia.TrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchKeepsTheAddressStartsTrackingAndWaitsForLocation() throws Exception {
        Phone.launch();
        SharedPreferences prefs = Phone.app().getSharedPreferences("GT4A10", 0);
        String address = Phone.address();
        assertTrue(address.matches("[0-9a-f]{12}"));
        assertEquals(address, prefs.getString("ANDROIDIDMAC", ""));
        assertEquals("5ec0a11d5ec0a11d", prefs.getString("ANDROIDID", ""));
        assertNotNull(Phone.service);
        assertEquals("<html><body>Waiting for location...</body></html>", Phone.map());

        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification active = shadowOf(notifications).getNotification(1);
        assertEquals("GPS Tracking", shadowOf(active).getContentTitle());
        assertEquals("Active", shadowOf(active).getContentText());
        assertEquals(R.drawable.ic_stat_name, active.getSmallIcon().getResId());
        int ongoing = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        assertEquals(ongoing, active.flags & ongoing);

        // Without Play services on the phone, its error dialog shows
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services"));

        Phone.launch();
        assertEquals(address, Phone.address());
    }

    @Test
    public void instructionsShowTheCodeAndOpenTheWebsite() throws Exception {
        MainActivity activity = Phone.launch();
        String code = new BigInteger(Phone.address(), 16).toString(36);
        activity.findViewById(R.id.instructions).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Enter the code: " + code + "\n"));

        Phone.click(AlertDialog.BUTTON_NEGATIVE);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://mapsvc.example/view.php?key=" + code, website.getDataString());
    }

    @Test
    public void addedUsersAreSavedAndShownOnTheNextLaunch() throws Exception {
        Phone.launch();
        Phone.addUser("73", "Ann");
        SharedPreferences prefs = Phone.app().getSharedPreferences("GT4A10", 0);
        assertEquals("[\"0\",\"73\"]", prefs.getString("JSONLIST", ""));
        assertEquals("[\"Me\",\"Ann\"]", prefs.getString("JSONLISTNAME", ""));
        assertEquals("1", prefs.getString("HASLIST", ""));

        Phone.launch();
        assertEquals(2, Phone.users().getCount());
        assertEquals("Ann", Phone.users().getItemAtPosition(1));
    }

    @Test
    public void ownPositionFollowsTheServiceWhileShown() throws Exception {
        Phone.launch();
        Phone.pass(Duration.ofSeconds(55));
        Phone.fix(51.5, -0.12);
        Phone.pass(Duration.ofSeconds(1));
        assertEquals("https://maps.google.com/maps?q=loc:51.5,-0.12", Phone.map());

        Phone.activity.pause();
        assertTrue(Phone.map().contains("Waiting for location... Please ensure"));
        Phone.pass(Duration.ofSeconds(10));
        Phone.fix(52.0, 1.0);
        Phone.pass(Duration.ofSeconds(1));
        assertTrue(Phone.map().contains("Waiting for location... Please ensure"));
        Phone.activity.resume();
        assertEquals("https://maps.google.com/maps?q=loc:52.0,1.0", Phone.map());

        Phone.activity.pause().stop().destroy();
        shadowOf(Phone.app()).assertNoBroadcastListenersOfActionRegistered(Phone.activity.get(), "com.prirovia.TrackerApp");
    }

    @Test
    public void removeTakesTheSelectedUserButNeverMe() throws Exception {
        MainActivity activity = Phone.launch();
        Phone.addUser("73", "Ann");
        Phone.addUser("zz", "Bob");
        Phone.users().setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        assertEquals(0, Phone.users().getSelectedItemPosition());
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        SharedPreferences prefs = Phone.app().getSharedPreferences("GT4A10", 0);
        assertEquals("[\"0\",\"zz\"]", prefs.getString("JSONLIST", ""));
        assertEquals("[\"Me\",\"Bob\"]", prefs.getString("JSONLISTNAME", ""));
    }

    @Test
    public void providerChangesShowAToast() throws Exception {
        Phone.launch();
        LocationManager locations = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disabled provider gps", ShadowToast.getTextOfLatestToast());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enabled new provider gps", ShadowToast.getTextOfLatestToast());
    }
}
