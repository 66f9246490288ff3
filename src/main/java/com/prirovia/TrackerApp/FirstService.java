package com.prirovia.TrackerApp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.TimeZone;

/**
 * The continuous service that MainActivity starts. After startDelay seconds it takes a GPS fix
 * every gps_interval seconds, broadcasts each fix to MainActivity and sends it to the tracking
 * server. A start with WAYPOINT = 1 marks the next fix sent as a waypoint.
 */
public class FirstService extends Service implements LocationListener {

    static final String TAG = "TrackerApp";
    private static String storeName = "GT4A10";

    private int gps_interval = 10;
    private String addWaypoint = "";
    private LocationManager locationManager;
    private Handler startHandler = new Handler();

    // Starts the GPS updates once the start delay has passed
    Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "qqq9s:startIt");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gps_interval * 1000L, 0, FirstService.this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startDelay = intent.getIntExtra("startDelay", 0);
        if (intent.getIntExtra("WAYPOINT", 0) == 1) {
            addWaypoint = "&wpt=1";
        }
        Log.v(TAG, "qqq3s:onStartCommand:" + startDelay + addWaypoint);
        startHandler.removeCallbacks(startRunnable);
        startHandler.postDelayed(startRunnable, startDelay * 1000L);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "qqq7s:onLocationChanged");
        // Send the fix to MainActivity
        Intent update = new Intent("com.prirovia.TrackerApp");
        update.putExtra("LATITUDE", location.getLatitude());
        update.putExtra("LONGITUDE", location.getLongitude());
        update.putExtra("BEARING", location.getBearing());
        sendBroadcast(update);

        // Send the fix to the server, with the same query as MainActivity's stored updates
        SharedPreferences settings = getSharedPreferences(storeName, Context.MODE_PRIVATE);
        String pageURL = "https://mapsvc.example/tracking/track321.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() +
                "&alt=" + location.getAltitude() + "&vel=" + location.getSpeed() + "&cou=" + location.getBearing() +
                "&acc=" + location.getAccuracy() + "&tmz=" + TimeZone.getDefault().getID() + addWaypoint + "&dat=" + System.currentTimeMillis() +
                "&ver=314&pin=" + settings.getString("ADDRESS", "") + "&android_id=" + settings.getString("ANDROIDID", "");
        // Only the next fix after a waypoint start is marked
        addWaypoint = "";
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                return new VolumeReceiver().getPage(params[0]);
            }
        }.execute(pageURL);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startHandler.removeCallbacks(startRunnable);
        locationManager.removeUpdates(this);
        Log.v(TAG, "qqq8s:stopIt");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
