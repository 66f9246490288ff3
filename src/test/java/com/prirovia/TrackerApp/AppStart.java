package com.prirovia.TrackerApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (README): the phone has Play services, the
 * launcher starts MainActivity, GPS gives a fix now and then, and a simulated minute passes.
 * Prints the app's log and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Phone.installPlayServices();
        MainActivity activity = Phone.launch();
        show(activity);
        Phone.pass(Duration.ofSeconds(55));
        Phone.fix(51.5007, -0.1246);
        Phone.settle();
        Phone.pass(Duration.ofSeconds(10));
        Phone.fix(51.5010, -0.1250);
        Phone.settle();
        show(activity);
    }

    private static void show(MainActivity activity) {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification active = shadowOf(notifications).getNotification(1);
        System.out.println("== Screen: notification \"" + shadowOf(active).getContentTitle() + " / " + shadowOf(active).getContentText()
                + "\"; user: " + Phone.users().getSelectedItem()
                + "; buttons: " + ((Button) activity.findViewById(R.id.instructions)).getText()
                + ", " + ((Button) activity.findViewById(R.id.refresh)).getText()
                + ", " + ((Button) activity.findViewById(R.id.waypoint)).getText()
                + "; map: " + Phone.map());
    }
}
