package com.prirovia.TrackerApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity implements LocationListener {

    public final static String EXTRA_MESSAGE = "message";

    /**
     * This is the preferences file name shared by all put/get helpers below.
     */
    private static String storeName = "GT4A10";

    private LocationManager locationManager;
    private String provider;

    private double prevlongitude = 0.0;
    private double prevlatitude = 0.0;
    /**
     * 600000 ms is 10 minutes, so this starts ten minutes after the activity is constructed.
     */
    private long last_move_time = System.currentTimeMillis() + 600000L;

    private String comments = "";
    private int current_counter = 0;
    private int gps_interval = 10;
    private int gps_database_interval = 60;
    private int time_to_sleep = 180;
    private int sleep_interval = 180;
    private int sos_activated_db = 0;
    private int movement_detected = 1;
    private int hasReception = 0;
    private int connectionType = 1;
    private int getWaypoint = 0;
    private int catchupCounter = 0; // counts seconds between attempts to send stored updates

    private TimeZone timezone;
    private String tz;

    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    private float accuracy;
    private int startDelay = 0;
    private String addWaypoint = "";
    private String address = "";
    private String androidId = "";
    private String gpstUnique = "";
    private String code = "";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    private String pageURL = "";

    private Spinner spinner2;
    private WebView webView1;
    private String webviewURL;
    Context context;
    SharedPreferences prefs;
    private Intent intService;

    private AudioManager mAudioManager;

    private int storeCounter = 0;

    private boolean isVisible = true;

    private Button instructionsButton;
    private Button refreshButton;
    private Button waypointButton;

    private String currentUpdate;
    /**
     * This is a fixed store of up to 2000 pending query strings. A slot is free when it is null,
     * "" or "null".
     */
    private String[] unrecordedUpdates = new String[2000];

    // Stuff needed for push notifications
    private GoogleCloudMessaging gcm;
    private String regid;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    AtomicInteger msgId = new AtomicInteger();
    private static String errorText = "";
    private static Menu menu;

    private List<String> list = new ArrayList<String>();

    private List<String> listName = new ArrayList<String>();

    /**
     * A simple static TAG to use for debugging log messages.
     */
    static final String TAG = "TrackerApp";


    long startTime = 0;
    Handler timerHandler = new Handler();

    // Runs every second: refreshes the location provider once a minute
    // and periodically tries to send a stored update to the server
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            catchupCounter++;
            // catchupCounter cycles through 1..10 and then 0, an 11-tick cycle. It equals 5 once
            // per cycle, so a stored update is sent about every 11 seconds.
            if (catchupCounter > 10) catchupCounter = 0;
            Log.v(TAG, "qqq5:" + catchupCounter);
            Log.v(TAG, "qqq6:" + storeCounter);
            Log.v(TAG, "qqq10:" + current_counter);
            // current_counter starts at 0, so the first tick refreshes the provider. After the
            // reset it counts 1..59 and reaches 60 again, so the refresh happens every 60 ticks.
            if (current_counter % 60 == 0) {
                current_counter = 0;
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                provider = locationManager.getBestProvider(criteria, false);
            }
            // Each run sends at most one stored update. A backlog of n updates therefore drains
            // over roughly n send cycles.
            if (storeCounter > 0 && catchupCounter == 5) {
                try {
                    AsyncTaskRunner runner = new AsyncTaskRunner();
                    runner.execute();
                } catch (Exception e) {
                    comments = "E13:" + e;
                }
            }
            long timestamp = System.currentTimeMillis();
            DateFormat dtFormatter = new SimpleDateFormat("HH:mm:ss");
            String strTimeStamp = dtFormatter.format(timestamp);
            current_counter++;
            // The runnable reschedules itself each time it runs. Without this line it would run
            // only once.
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        // check whether this activity was started at bootup
        String autostarted = i.getStringExtra("autostarted");

        // Note that storeName is global - this will be used for all stored data
        // Get Android ID
        androidId = getDeviceIdAndroid(this);
        putStringValue(this, "ANDROIDID", androidId);

        // The value lies between 0 and 2^48-1, so its hex form is at most 12 characters.
        SecureRandom random = new SecureRandom();
        // 48 random bits give a hex value of up to 12 characters for gpstUnique
        gpstUnique = new BigInteger(48, random).toString(16);
        Log.v(TAG, "qqq250e convertHexToBase36(gpstUnique):" + convertHexToBase36(gpstUnique));
        // add zeros to start if required
        while (gpstUnique.length() < 12) gpstUnique = "0" + gpstUnique;
        Log.v(TAG, "qqq250d gpstUnique:" + gpstUnique);

        try {
            address = getStringValue(this, "ADDRESS", "");
            Log.v(TAG, "qqq220:StoredAddress:" + address);
            // A stored ADDRESS is reused, so the random gpstUnique becomes the address only on the
            // first run. The code derived from it then stays the same across launches.
            if (address.equals("")) {
                address = gpstUnique;
                Log.v(TAG, "qqq220b No stored address:" + androidId);
            }

        } catch (Exception e) {
            address = gpstUnique;
            Log.v(TAG, "qqq220c No stored address:" + androidId);
        }

        // Store the address

        putStringValue(this, "ANDROIDIDMAC", address);
        putStringValue(this, "ADDRESS", address);

        // Start continuous service
        intService = new Intent(this, FirstService.class);
        startDelay = 55;
        intService.putExtra("startDelay", startDelay);
        startService(intService);

        // Register for messages sent by the service
        registerReceiver(receiver, new IntentFilter(
                "com.prirovia.TrackerApp"));


        Notification.Builder builder = new Notification.Builder(this);
        // Create the notification
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Assign icon and title
        builder.setSmallIcon(R.drawable.ic_stat_name)

                .setContentTitle("GPS Tracking")
                .setContentText("Active")
                .setAutoCancel(false)
                .setContentIntent(resultPendingIntent);
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the notification from being swiped away.
        // Reusing id 1 replaces it instead of adding another.
        Notification notification = builder.getNotification();
        // Set No Clear - as we need to always show the app is running
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Mark as an ongoing event
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);


        // Views exist only after setContentView. If it fails, the findViewById calls below return
        // null and the calls on them throw.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            Log.v(TAG, "qqq130b:Exception:" + e);
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        Log.v(TAG, "qqq130c adviewload");

        // Create the permanent code from the address
        try {
            // code is the address read as hex and rewritten in base 36. For example, "ff" is 255,
            // which is 7*36+3, giving "73". A non-hex address throws NumberFormatException, and
            // code then stays "".
            code = convertHexToBase36(address);
            Log.v(TAG, "qqq250d code:" + code);
        } catch (Exception e) {
            Log.v(TAG, "qqq130:Exception:" + e);
        }

        webView1 = (WebView) findViewById(R.id.webView1);
        webView1.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String page = "<html><body>" +
                        "Location found, but we can't load the map as you're not connected to the internet." +
                        "</body></html>";
                webView1.loadDataWithBaseURL("x-data://base", page, "text/html", "UTF-8", null);
            }
        });

        webView1.getSettings().setJavaScriptEnabled(true);

        // Show a waiting page until a location arrives
        String page = "<html><body>" +
                "Waiting for location..." +
                "</body></html>";
        webView1.loadDataWithBaseURL("x-data://base", page, "text/html", "UTF-8", null);

        instructionsButton = (Button) findViewById(R.id.instructions);

        instructionsButton.setOnClickListener(new Button.OnClickListener() {
                                                  public void onClick(View v) {
                                                      openAlert(v);
                                                      Log.v(TAG, "qqq94:insructionsPressed");
                                                  }
                                              }
        );

        //add items on spinner and do the other logic associated with the spinner

        // This assigns spinner2 and context, and both are used by the listener set next.
        addItemsOnSpinner2();

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(context, "Please wait while we load the map", Toast.LENGTH_LONG).show();
                String state = (String) parent.getItemAtPosition(position);
                Log.v(TAG, "qqq98:" + position);
                // Position 0 shows this device's own fix. Other positions fetch the chosen user's
                // position from the server.
                if (position != 0) {
                    try {
                        AsyncTaskCodeRunner runner = new AsyncTaskCodeRunner();
                        runner.execute();
                    } catch (Exception e) {
                        Log.v(TAG, "qqq105Exception:" + e);
                    }
                } else {
                    Log.v(TAG, "qqq116:" + latitude);
                    // A latitude of exactly 0 is treated as having no fix yet.
                    if (latitude == 0) {
                        String page = "<html><body>" +
                                "Waiting for location..." +
                                "</body></html>";
                        webView1.loadDataWithBaseURL("x-data://base", page, "text/html", "UTF-8", null);
                    } else {
                        webviewURL = ("https://maps.google.com/maps?q=loc:" + latitude + "," + longitude);
                        webView1.loadUrl(webviewURL);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        waypointButton = (Button) findViewById(R.id.waypoint);

        waypointButton.setOnClickListener(new Button.OnClickListener() {
                                              public void onClick(View v) {
                                                  Log.v(TAG, "qqq94b:insructionsPressed");
                                                  Log.v(TAG, "qqq94c");
                                                  // The WAYPOINT extra is added to the shared
                                                  // intService and never removed. Every later start
                                                  // made with intService carries it too.
                                                  stopService(intService);
                                                  intService.putExtra("WAYPOINT", 1);
                                                  Toast.makeText(context, "Waypoint will be captured on next fix", Toast.LENGTH_LONG).show();
                                                  startService(intService);
                                              }
                                          }
        );

        refreshButton = (Button) findViewById(R.id.refresh);

        refreshButton.setOnClickListener(new Button.OnClickListener() {
                                             public void onClick(View v) {
                                                 Log.v(TAG, "qqq99a:refreshPressed:" + spinner2.getSelectedItemPosition());
                                                 refreshMap();
                                             }
                                         }
        );

        // Get the location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the location provider -> use
        // default
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, false);
        // getLastKnownLocation may return null, and the provider comes from getBestProvider with
        // enabled-only set to false.
        Location location = locationManager.getLastKnownLocation(provider);

        // Initialize the location fields
        if (location != null) {
            onLocationChanged(location);
        } else {
            Log.v(TAG, "qqq25b:Location not available");
        }
        // Listen for GPS fixes and provider changes
        startIt();
        // Start the timer that sends the stored updates
        timerHandler.post(timerRunnable);
        // nullfunc lets a missing extra compare as "" instead of throwing.
        if (nullfunc(autostarted).equals("1")) {
            // Send app to background if started at bootup
            moveTaskToBack(true);
        }

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        context = getApplicationContext();
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            // An empty id means no registration was stored or the app version has changed.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.v(TAG, "qqq:No valid Google Play Services APK found.");
        }

    } /* End of onCreate */


    @Override
    protected void onDestroy() {
        super.onDestroy();

        loadWaitingScreen();

        try {
            // unregisterReceiver throws if the receiver is not registered, so the call is guarded.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.v(TAG, "qqq25exception:" + e);

        }

    }

    /**
     * Empty or non-hex input throws NumberFormatException.
     */
    public String convertHexToBase36(String hex) {
        BigInteger base10 = new BigInteger(hex, 16);
        String base36 = base10.toString(36);

        return base36;
    }

    /**
     * Inverse of convertHexToBase36, for example "73" gives "ff". The result carries no leading
     * zeros, so a padded 12-character address comes back shorter. Input that is not base 36 throws
     * NumberFormatException.
     */
    public static String convertBase36ToHex(String b36) {
        Log.v(TAG, "qqq103:" + b36);
        BigInteger base10 = new BigInteger(b36, 36);
        String hex = base10.toString(16);
        return hex;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.main, menu);
        MainActivity.menu = menu;
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int removeInt;
        String jsonList = "";
        String jsonListName = "";
        if (item.getItemId() == R.id.action_remove) {
            Log.v(TAG, "qqq93c");
            removeInt = spinner2.getSelectedItemPosition();
            // Position 0 is the device's own entry ("Me") and is never removed. Both lists are
            // shortened at the same index so they stay parallel.
            if (removeInt > 0) {
                try {
                    list.remove(removeInt);
                } catch (Exception e) {
                    Log.v(TAG, "qqq110:Exception:" + e);
                }
                try {
                    listName.remove(removeInt);
                } catch (Exception e) {
                    Log.v(TAG, "qqq110b:Exception:" + e);
                }
                spinner2.setSelection(0);
                // Save our list
                Gson gson = new Gson();
                jsonList = gson.toJson(list);
                jsonListName = gson.toJson(listName);
                putStringValue(context, "JSONLIST", jsonList);
                putStringValue(context, "JSONLISTNAME", jsonListName);
                // HASLIST makes the next launch load the saved lists instead of reseeding.
                putStringValue(context, "HASLIST", "1");

            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();
        webView1.getSettings().setJavaScriptEnabled(true);
        isVisible = true;
        // Show the latest location
        refreshMap();

    }

    /* Request GPS location updates */
    protected void startIt() {
        Log.v(TAG, "qqq9:startIt");
        // A minimum time and distance of 0 accept the very first GPS update, which
        // onLocationChanged then uses to stop further updates.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    /* Blank the map when the Activity is paused */
    protected void onPause() {
        super.onPause();

        // Clearing isVisible stops the receiver from redrawing the map while paused.
        isVisible = false;
        loadWaitingScreen();


    }

    protected void stopIt() {
        locationManager.removeUpdates(this);
        Log.v(TAG, "qqq8main:stopIt");
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.v(TAG, "qqq7:onLocationChanged");
        // Updates are removed on the first fix, so each startIt yields a single location.
        stopIt();
        comments = "Location data updated";
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        bearing = location.getBearing();
        accuracy = location.getAccuracy();
        timezone = TimeZone.getDefault();

        tz = timezone.getID();

        long timestamp = System.currentTimeMillis();
        DateFormat dtFormatter = new SimpleDateFormat("HH:mm:ss");
        String strDateStamp = dtFormatter.format(timestamp);

        // This is the query string for the tracking request. addWaypoint, when set, is inserted
        // before the timestamp.
        currentUpdate = "lat=" + latitude + "&lon=" + longitude + "&alt=" + altitude + "&vel=" + speed + "&cou=" + bearing +
                "&acc=" + accuracy + "&tmz=" + tz.toString() + addWaypoint + "&dat=" + System.currentTimeMillis() +
                "&ver=314";
        int curRecord = 0;
        // Sometimes we immediately get multiple updates and would overload server
        // So store the update and get recorded next second
        try {
            // Scan for the first free slot, where null, "" and "null" all count as free. If all
            // 2000 slots are full, the index reaches 2000 and the array read throws. The catch
            // below then drops this update and records the error in comments.
            while(!nullfunc(unrecordedUpdates[curRecord]).equals("")){
                if(curRecord < unrecordedUpdates.length) curRecord++;
            }
            // The sender task frees slots on another thread, so the slot and count change together
            synchronized (MainActivity.this) {
                unrecordedUpdates[curRecord] = currentUpdate;
                // storeCounter counts the filled slots and never goes beyond the 2000-slot capacity.
                if(storeCounter < unrecordedUpdates.length) storeCounter++;
            }
        } catch (Exception e) {
            comments = "E1:" + e;
        }

    }

    /**
     * This broadcast receiver receives all messages from our service
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Missing extras default to 0.
                longitude = intent.getDoubleExtra("LONGITUDE", 0);
                latitude = intent.getDoubleExtra("LATITUDE", 0);
                bearing = intent.getFloatExtra("BEARING", 0);

                Log.v(TAG, "qqq18 Got message:longitude:" + longitude + " latitude:" + latitude + " bearing:" + bearing);
                Log.v(TAG, "qqq18b:" + spinner2.getSelectedItemPosition());
                // The map is redrawn only while the activity is visible and showing its own entry.
                if (spinner2.getSelectedItemPosition() == 0 && isVisible) {
                    Log.v(TAG, "qqq200a:refreshing");
                    webviewURL = ("https://maps.google.com/maps?q=loc:" + latitude + "," + longitude);
                    webView1.loadUrl(webviewURL);
                } else {
                    Log.v(TAG, "qqq200b:notrefreshing");
                }

            } catch (Exception e) {
                Log.v(TAG, "qqq18d.Exception:" + e);
            }
            // This runs whether or not the block above threw.
            MainActivity.this.invalidateOptionsMenu();
        }
    };

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Disabled provider " + provider,
                Toast.LENGTH_SHORT).show();
    }

    // Function to get web page - used to send data to the server
    public String getPage(String url) {
        URL u;
        InputStream is = null;
        BufferedInputStream bis = null;
        HttpURLConnection urlConnection = null;
        String response = "";
        try {
            u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.connect();
            is = u.openStream();
            bis = new BufferedInputStream(is);
            // The reply is read in 256-byte blocks. Any failure leaves the return value as "", and
            // the error is recorded in comments.
            StringBuffer page = new StringBuffer();
            byte[] block = new byte[256];
            while (true) {
                int count = bis.read(block);
                if (-1 == count) break;
                String txt = new String(block, 0, count);
                page.append(txt);
            }
            response = page.toString();

        } catch (Exception e) {
            comments = "E6:" + e;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                comments = "E6b:" + e;
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        return response;
    } // Ends get page method

    // Part of parallel execution on internet
    //  Located within the main activity

    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            int curRecord = 0;
            try {
                // Find first stored update
                while (nullfunc(unrecordedUpdates[curRecord]).equals("")) {
                    if (curRecord < unrecordedUpdates.length) curRecord++;
                }
                // Send to server
                pageURL = "https://mapsvc.example/tracking/track321.php?" + unrecordedUpdates[curRecord] + "&pin=" + address + "&android_id=" + androidId;
                String updateNeeded = getPage(pageURL);
                // Only a reply of exactly "0" or "1" frees the slot and lowers storeCounter. Any
                // other reply, including the "" that getPage returns on failure, keeps the update
                // for the next attempt.
                if(updateNeeded.equals("0") || updateNeeded.equals("1")){
                    synchronized (MainActivity.this) {
                        storeCounter--;
                        comments = "Recording stored points: " + updateNeeded + "-" + curRecord;
                        unrecordedUpdates[curRecord] = "";
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                resp = e.getMessage();

            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {

        }


        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onProgressUpdate(String... text) {


        }
    }


    // Part of parallel execution on internet
    //  Located within the main activity
    private class AsyncTaskCodeRunner extends AsyncTask<String, String, String> {
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            try {

                // Get current position
                int userPos = spinner2.getSelectedItemPosition();
                // Get stored user
                String userCode = list.get(userPos);
                Log.v(TAG, "qqq102c:in AsycTaskCodeRunner:" + userCode);
                // Decode the stored code to its hex form
                String userMac = convertBase36ToHex(userCode);
                // add zeros to start if required, as in the address the other phone sends
                while (userMac.length() < 12) userMac = "0" + userMac;
                try {
                    // Get the latitude and longitude of the user from the server
                    Log.v(TAG, "qqq102d");
                    // Find stored user on server
                    pageURL = "https://mapsvc.example/tracking/viewUser100.php?mac=" + address + "&pin=" + userMac;

                    String userResult = getPage(pageURL);

                    Log.v(TAG, "qqq105a:" + pageURL);
                    Log.v(TAG, "qqq105b:" + userResult);
                    if (userResult.contains("|")) {
                        String userCoords = userResult;
                        Log.v(TAG, "qqq101:" + userCoords);
                        // Get user latitude
                        String userLat = userCoords.substring(0, userCoords.indexOf('|'));
                        Log.v(TAG, "qqq104a:" + userLat);
                        // Get user longitude
                        userCoords = userCoords.substring(userCoords.indexOf('|') + 1, userCoords.length());
                        // The whole remainder after the first '|' is taken as the longitude.
                        String userLong = userCoords.substring(0, userCoords.length());
                        Log.v(TAG, "qqq104b:" + userLong);
                        webviewURL = ("https://maps.google.com/maps?q=loc:" + userLat + "," + userLong);
                        Log.v(TAG, "qqq104c:" + userLong);
                    } else {

                        Log.v(TAG, "qqq102b:" + pageURL);
                        // An empty URL makes onPostExecute show the no-data page. If an exception
                        // is thrown before webviewURL is set, it keeps its previous value, and
                        // that value is loaded.
                        webviewURL = "";
                    }
                    Log.v(TAG, "qqq102e");

                } catch (Exception e) {
                    Log.v(TAG, "qqq101b:exception:" + e);
                }

            } catch (Exception e) {
                Log.v(TAG, "qqq102f:Exception:" + e);
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            // Any maps URL built here is far longer than 10 characters, so this test catches ""
            // and null.
            if (nullfunc(webviewURL).length() < 10) {
                Log.v(TAG, "qqq115b");
                String page = "<html><body>" +
                        "We have no data for this person, perhaps you entered an incorrect code. Try removing the user by clicking on " +
                        "Options, Remove User, and adding them again." +
                        "</body></html>";
                webView1.loadDataWithBaseURL("x-data://base", page, "text/html", "UTF-8", null);
            } else {
                Log.v(TAG, "qqq115c");
                webView1.loadUrl(webviewURL);
            }
        }


        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onProgressUpdate(String... text) {


        }
    }


    public void write2Log(String pointString) {
        Log.v(TAG, "qqq4");
        int curRecord = 0;

        // Store for later sending
        try {
            // This uses the same free-slot search as onLocationChanged and stores currentUpdate.
            while(!nullfunc(unrecordedUpdates[curRecord]).equals("")){
                if(curRecord < unrecordedUpdates.length) curRecord++;
            }
            synchronized (MainActivity.this) {
                unrecordedUpdates[curRecord] = currentUpdate;
                if(storeCounter < unrecordedUpdates.length) storeCounter++;
            }
        } catch (Exception e) {
            comments = "E1:" + e;
        }


    }

    /**
     * null and the literal text "null" both become "", so callers can compare with equals("")
     * safely.
     */
    public String nullfunc(String parm) {
        if (parm == null || parm.equals("null")) {
            parm = "";
        }

        return parm;
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        Log.v(TAG, "qqq60");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                Log.v(TAG, "qqq61");
                try {
                    Log.v(TAG, "qqq62");
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server
                    sendRegistrationIdToBackend();
                    Log.v(TAG, "qqq63");

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                    errorText = "";
                } catch (IOException ex) {
                    msg = "Error 19:" + ex.getMessage();
                    errorText = "Please wait while we register your device with the server...";
                    // Wait a second, then try to register again
                    try {
                        synchronized (this) {

                            // wait() requires holding this object's monitor, which is why it is
                            // inside synchronized(this). This pauses the retry for one second.
                            wait(1000);
                        }
                    } catch (InterruptedException ie) {
                        Log.v(TAG, "qqq64");
                    }
                    // Each failure starts a new AsyncTask after the pause. Retries continue with
                    // no upper limit until register succeeds.
                    registerInBackground();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.v(TAG, "qqq65:" + msg);

            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.v(TAG, "qqq:Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. This runs on the background registration thread.
        editor.commit();
    }

    /**
     * Sends the registration ID together with the device ids to the server
     * over HTTP.
     */
    private void sendRegistrationIdToBackend() {
        String regurl = "https://mapsvc.example/ber_gcm_register_2.php?mac=" + address + "&gcm_id=" + regid + "&android_id=" + androidId + "&gpstUnique=" + gpstUnique;
        getPage(regurl);
        Log.v(TAG, "qqq66:" + regurl);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.v(TAG, "qqq:Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A registration saved under another versionCode is treated as absent, so onCreate
        // registers again.
        if (registeredVersion != currentVersion) {
            Log.v(TAG, "qqq:App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.v(TAG, "qqq:This device is not supported.");
                // A non-recoverable Play Services error closes the activity.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the preferences on your application package. Because we use it only
     * in one activity, we keep it here. You can use
     * getPreferences(Context.MODE_PRIVATE) if you have multiple activities
     * using the shared preferences.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        // These preferences live in a file named after the class, separate from the storeName file
        // used by putStringValue.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void openAlert(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Instructions");
        String newMessage = "1) Please go to mapsvc.example\n2) Click on Find My Phone\n3) Enter the code: " + code + "\n\nYou'll also be able to adjust your settings to improve battery life. Keep this code safe, a screenshot emailed to yourself is a good way to do that.";
        // set dialog message
        alertDialogBuilder
                .setMessage(newMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Login to Website", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        String url = "https://mapsvc.example/view.php?key=" + code;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                })
                .setNeutralButton("Add another user", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        openKeyAlert(v);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void openKeyAlert(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Add another user");
        alert.setMessage("Please enter the code from the other device's GPS Tracker app, and a name for this user.");

        // Set EditText views to get user input
        final EditText input = new EditText(this);
        final EditText inputName = new EditText(this);
        input.setHint("Code");
        inputName.setHint("Name");

        LinearLayout userLayout = new LinearLayout(this);
        userLayout.setOrientation(LinearLayout.VERTICAL);
        userLayout.addView(input);
        userLayout.addView(inputName);

        alert.setView(userLayout);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                String valueName = inputName.getText().toString();
                Log.v(TAG, "qqq100:" + value);
                // Append to both lists at the same index to keep them parallel. The code is stored
                // as typed. A code that is not base 36 makes convertBase36ToHex throw later, and
                // AsyncTaskCodeRunner catches that.
                list.add(list.size(), value);
                listName.add(listName.size(), valueName);

                // Save our list
                Gson gson = new Gson();
                String jsonList = gson.toJson(list);
                String jsonListName = gson.toJson(listName);
                putStringValue(context, "JSONLIST", jsonList);
                putStringValue(context, "JSONLISTNAME", jsonListName);
                putStringValue(context, "HASLIST", "1");
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    } /* End of create input alert */


    // Test if internet access - set flag
    public boolean isOnline() {
        boolean flag = false;
        try {
            InetAddress ipAddr = InetAddress.getByName("microsoft.com");
            // Any lookup failure leaves the flag false.
            if (ipAddr.getHostAddress().equals("")) {//empty
                flag = false;
                Log.v(TAG, "qqq34b not connected");
            } else {
                Log.v(TAG, "qqq34a connected");
                flag = true;
            }
        } catch (Exception e) {
            Log.v(TAG, "qqq34c:Exception:" + e);
        }

        return flag;
    } /* End of isOnline Function */

    void putIntValue(Context context, String pref, int value) {
        // apply writes asynchronously.
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(pref, value);
        editor.apply();


    } /* End of putIntValue function */

    /* Start of getIntValue function */
    int getIntValue(Context context, final String value, int defaultValue) {
        int storedValue;
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        storedValue = settings.getInt(value, defaultValue);


        return storedValue;
    } /* End of getIntValue function */


    void putStringValue(Context context, String pref, String value) {
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(pref, value);
        editor.apply();


    } /* End of putStringValue function */

    /* Start of getStringValue function */
    String getStringValue(Context context, final String value, String defaultValue) {
        String storedValue;
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        storedValue = settings.getString(value, defaultValue);


        return storedValue;
    } /* End of getStringValue function */

    public void addItemsOnSpinner2() {


        spinner2 = (Spinner) findViewById(R.id.spinner2);
        String jsonList = "";
        String jsonListName = "";
        SharedPreferences listPrefs = getSharedPreferences(storeName, Context.MODE_PRIVATE);
        context = getApplicationContext();


        // With a saved list, both lists come from JSON. Otherwise they are seeded with index 0 as
        // the device itself, code "0" and name "Me".
        if (listPrefs.contains("HASLIST")) {
            Log.v(TAG, "qqq106a");
            Gson gson = new Gson();
            jsonList = getStringValue(context, "JSONLIST", "");
            jsonListName = getStringValue(context, "JSONLISTNAME", "");
            list = (ArrayList<String>) fromJson(jsonList, new TypeToken<ArrayList<String>>() {
            }.getType());
            listName = (ArrayList<String>) fromJson(jsonListName, new TypeToken<ArrayList<String>>() {
            }.getType());
        } else {
            Log.v(TAG, "qqq106b");
            list.add("0");
            listName.add("Me");
        }

        ArrayAdapter<String> dataAdapter;
        // The adapter shows listName, while the codes stay in list at the same positions.
        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listName);
        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner2.setAdapter(dataAdapter);
    }

    public void loadWaitingScreen() {
        // Blank the screen to preserve battery when needed
        String page = "<html><body>" +
                "Waiting for location... Please ensure location services are turned on under settings." +
                "</body></html>";
        webView1.loadDataWithBaseURL("x-data://base", page, "text/html", "UTF-8", null);
    }

    public void refreshMap() {
        // Uses context, so addItemsOnSpinner2 must have run first.
        Toast.makeText(context, "Refreshing", Toast.LENGTH_LONG).show();
        // Position 0 reloads the own fix directly. Other positions are fetched from the server.
        if (spinner2.getSelectedItemPosition() == 0) {
            webviewURL = ("https://maps.google.com/maps?q=loc:" + latitude + "," + longitude);
            webView1.loadUrl(webviewURL);
        } else {
            try {
                AsyncTaskCodeRunner runner = new AsyncTaskCodeRunner();
                runner.execute();
            } catch (Exception e) {
                Log.v(TAG, "qqq106Exception:" + e);
            }
        }
    }

    /* Start of JsonExample Functions */
    public static Object fromJson(String jsonString, Type type) {

        Gson gson = new Gson();
        return gson.fromJson(jsonString, type);
    } /* Ends fromJson */

    // Get the best available unique id of the device
    public static String getDeviceIdUnique(Context context) {
        String deviceId = "";

        try {
            String tm_deviceId = getDeviceIdTm(context);
            String a_deviceId = getDeviceIdAndroid(context);
            String p_deviceId = getDeviceIdPseudo(context);

            // Priority order is the telephony id, then the Android ID, then the pseudo id. A
            // telephony id made only of zeros, such as "000000000000000", is skipped because
            // removing the zeros leaves it empty.
            if (tm_deviceId != null && tm_deviceId.length() > 0 && tm_deviceId.replace("0", "").length() > 0)
                deviceId = tm_deviceId;
            else if (a_deviceId != null && a_deviceId.length() > 0 && !a_deviceId.equals("9774d56d682e549c")) // no good
                deviceId = a_deviceId;
            else if (p_deviceId != null && p_deviceId.length() > 0)
                deviceId = p_deviceId;
            else
                deviceId = "";
        } catch (Exception e) {
            deviceId = "";
        }

        return deviceId;
    } // Ends getDeviceIdUnique


    public static String getDeviceIdTm(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    } // Ends getDeviceId

    public static String getDeviceIdAndroid(Context context) {

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } // Ends getDeviceIdAndroid


    public static String getDeviceIdPseudo(Context context) {
        String m_szDevIDShort = "";

        // On Froyo (SDK 8) and lower this returns "".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            m_szDevIDShort = m_szDevIDShort + Build.SERIAL;
            // The serial is followed by "::" and seven digits, each the length of a build field
            // mod 10. For example, a field 13 characters long contributes 3.
            m_szDevIDShort = m_szDevIDShort + "::" +
                    Build.PRODUCT.length() % 10 + Build.BOARD.length() % 10 +
                    Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() %
                    10 +
                    Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10;
        }

        return m_szDevIDShort;
    } // Ends getDeviceIdPseudo

    public static String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the wlan0 interface is considered. If it is absent, or has no hardware
                // address, the result is "".
                if (!intf.getName().equalsIgnoreCase(interfaceName))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return "";
    } // Ends getWifiMacAddress


} // Ends MainActivity
