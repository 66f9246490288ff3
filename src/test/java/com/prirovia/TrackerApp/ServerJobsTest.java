package com.prirovia.TrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.time.Duration;
import java.util.Collections;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static void select(int position) throws Exception {
        Phone.users().setSelection(position);
        Phone.pass(Duration.ofMillis(100));
        Phone.settle();
    }

    private static long logged(String line) {
        return ShadowLog.getLogsForTag("TrackerApp").stream().filter(log -> log.msg.equals(line)).count();
    }

    @Test
    public void anotherUsersPositionComesFromTheServer() throws Exception {
        MainActivity activity = Phone.launch();
        // Another phone, whose address starts with zeros, has sent a point
        String other = "00" + Long.toHexString(System.nanoTime() & 0xffffffffffL);
        VolumeReceiver phone = new VolumeReceiver();
        phone.getPage("https://mapsvc.example/tracking/track321.php?lat=40.5&lon=-74.25&pin=" + other);
        Phone.addUser(new BigInteger(other, 16).toString(36), "Ann");
        Phone.addUser("unknown1", "Bob");
        Phone.addUser("no-code", "Cy");

        select(1);
        assertEquals("https://maps.google.com/maps?q=loc:40.5,-74.25", Phone.map());
        phone.getPage("https://mapsvc.example/tracking/track321.php?lat=41.5&lon=-74.5&pin=" + other);
        activity.findViewById(R.id.refresh).performClick();
        Phone.settle();
        assertEquals("https://maps.google.com/maps?q=loc:41.5,-74.5", Phone.map());

        select(2);
        assertTrue(Phone.map().contains("We have no data for this person"));
        // A code that is not base 36 is caught
        select(3);
        assertTrue(ShadowLog.getLogsForTag("TrackerApp").stream()
                .anyMatch(log -> log.msg.startsWith("qqq102f:Exception:java.lang.NumberFormatException")));
    }

    @Test
    public void pushRegistrationIsSentOnceForThisVersion() throws Exception {
        Phone.installPlayServices();
        Phone.launch();
        Phone.settle();
        String regid = TrackingServer.registrations.get(Phone.address());
        assertNotNull(regid);
        SharedPreferences gcm = Phone.app().getSharedPreferences("MainActivity", 0);
        assertEquals(regid, gcm.getString("registration_id", ""));
        assertEquals(1, gcm.getInt("appVersion", 0));

        Phone.launch();
        Phone.settle();
        assertEquals(regid, TrackingServer.registrations.get(Phone.address()));

        // An id stored by another version of the app is registered again
        gcm.edit().putInt("appVersion", 0).commit();
        Phone.launch();
        Phone.settle();
        assertNotEquals(regid, TrackingServer.registrations.get(Phone.address()));
    }

    private static void volume(int previous, int now, Duration after) {
        Phone.app().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", now));
        Phone.pass(after);
    }

    @Test
    public void upDownUpDownSendsTheSos() throws Exception {
        Phone.launch();
        Phone.app().getSharedPreferences("GT4A10", 0).edit().putString("SOSNUMBERS", "5550101,5550102").commit();
        volume(1, 0, Duration.ofSeconds(1));
        volume(0, 1, Duration.ofSeconds(4));
        volume(1, 0, Duration.ofSeconds(4));
        volume(0, 1, Duration.ofSeconds(4));
        volume(1, 0, Duration.ofSeconds(1));
        Phone.settle();
        assertEquals(1, logged("qqq51d:5550101"));
        assertEquals(1, logged("qqq51d:5550102"));
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("SOS: I may need help."));
        assertEquals(1, Collections.frequency(TrackingServer.alerts, Phone.address()));

        // More than 5 s between two changes starts the sequence again
        volume(0, 1, Duration.ofSeconds(1));
        volume(1, 0, Duration.ofSeconds(6));
        volume(0, 1, Duration.ofSeconds(1));
        volume(1, 0, Duration.ofSeconds(1));
        Phone.settle();
        assertEquals(1, logged("qqq51d:5550101"));
        assertEquals(1, Collections.frequency(TrackingServer.alerts, Phone.address()));

        // After a jump of two steps, single steps count from the new volume
        Phone.pass(Duration.ofSeconds(6));
        volume(0, 2, Duration.ofSeconds(1));
        volume(2, 3, Duration.ofSeconds(1));
        volume(3, 2, Duration.ofSeconds(1));
        volume(2, 3, Duration.ofSeconds(1));
        volume(3, 2, Duration.ofSeconds(1));
        Phone.settle();
        assertEquals(2, Collections.frequency(TrackingServer.alerts, Phone.address()));
    }
}
