package com.prirovia.TrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static LocationManager locations() {
        return (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void theServiceSendsEachFixAfterItsStartDelay() throws Exception {
        Phone.launch();
        Phone.pass(Duration.ofSeconds(54));
        assertFalse(shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(Phone.service.get()));
        Phone.pass(Duration.ofSeconds(1));
        Phone.fix(48.85, 2.35);
        Phone.settle();

        Map<String, String> sent = TrackingServer.pointsOf(Phone.address()).get(0);
        assertEquals("48.85", sent.get("lat"));
        assertEquals("2.35", sent.get("lon"));
        assertEquals(Phone.address(), sent.get("pin"));
        assertEquals("5ec0a11d5ec0a11d", sent.get("android_id"));
        assertEquals("https://maps.google.com/maps?q=loc:48.85,2.35", Phone.map());

        Phone.service.destroy();
        assertFalse(shadowOf(locations()).getLocationUpdateListeners().contains(Phone.service.get()));
    }

    @Test
    public void aStoredUpdateIsKeptUntilTheServerTakesIt() throws Exception {
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(10.5);
        last.setLongitude(20.5);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        Phone.launch();
        TrackingServer.stop();
        try {
            Phone.pass(Duration.ofSeconds(6));
            Phone.settle();
        } finally {
            TrackingServer.start();
        }
        assertTrue(TrackingServer.pointsOf(Phone.address()).isEmpty());

        Phone.pass(Duration.ofSeconds(11));
        Phone.settle();
        Phone.pass(Duration.ofSeconds(22));
        Phone.settle();
        List<Map<String, String>> sent = TrackingServer.pointsOf(Phone.address());
        assertEquals(1, sent.size());
        assertEquals("10.5", sent.get(0).get("lat"));
        assertEquals("5ec0a11d5ec0a11d", sent.get(0).get("android_id"));
    }

    @Test
    public void aWaypointMarksTheNextFixOnly() throws Exception {
        MainActivity activity = Phone.launch();
        activity.findViewById(R.id.waypoint).performClick();
        assertEquals("Waypoint will be captured on next fix", ShadowToast.getTextOfLatestToast());
        Phone.runServices();
        Phone.pass(Duration.ofSeconds(55));
        Phone.fix(1.5, 2.5);
        Phone.settle();
        Phone.pass(Duration.ofSeconds(10));
        Phone.fix(3.5, 4.5);
        Phone.settle();

        List<Map<String, String>> sent = TrackingServer.pointsOf(Phone.address());
        assertEquals("1.5", sent.get(0).get("lat"));
        assertEquals("1", sent.get(0).get("wpt"));
        Map<String, String> next = sent.get(sent.size() - 1);
        assertEquals("3.5", next.get("lat"));
        assertNull(next.get("wpt"));
    }

    @Test
    public void afterBootTheAppStartsInTheBackground() throws Exception {
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("1", started.getStringExtra("autostarted"));
        MainActivity activity = Phone.launch(started);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
