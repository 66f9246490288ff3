/*
 * Watches volume-change broadcasts and sends an SOS when single-step presses form up, down, up,
 * down with less than five seconds between presses. onReceive keeps its state between broadcasts
 * in SharedPreferences through the small get and put helpers: the time of the last change, the
 * previous volume and the running change string. On a match it reads the stored numbers and user
 * id, texts each number, and then starts AsyncTaskRunnerSos, which calls getPage on a background
 * thread.
 */
package com.prirovia.TrackerApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

public class VolumeReceiver extends BroadcastReceiver {
    /**
     * These static fields are overwritten from preferences during each broadcast, so the stored
     * values, not these fields, carry state between calls.
     */
    public static int cur_volume = 0;
    public static int old_volume = 0;
    public static String sosNumbers = "0";
    public static String address = "0";
    public static String user_id = "0";
    public static String comments = "0";
    public static boolean sIsAppWorkFinished = true;
    public static long lastVolChange = 0;
    public static int i = 0;
    public static String vol_changes = "";
    public static boolean sIsReceived = false;
    public static Timer sTimer = null;
    /**
     * Every helper opens this preferences file, so renaming it drops all stored state.
     */
    private static String storeName = "GT4A10";

    final int MAX_ITERATION = 4;


    /**
     * Requests the tracking page in the background, with the current time and the stored address
     * as query values; the result is ignored because onPostExecute is empty.
     */
    private class AsyncTaskRunnerSos extends AsyncTask<String, String, String> {
        private String resp;

        @Override
        protected String doInBackground(String... params) {
            try {
                getPage("https://alerts.example/tracking/sos096.php?dat=" + System.currentTimeMillis() + "&pin=" + address);
                return resp;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the exception message becomes the task result.
                resp = e.getMessage();
                return resp;
            }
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

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both extras default to 0 when the broadcast does not carry them.
        int new_volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
        int prev_volume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
        lastVolChange = getLongValue(context, "LASTVOLCHANGE", 0);
        // Start a new change sequence if the last change was more than 5 seconds ago
        if (System.currentTimeMillis() - lastVolChange > 5000) {
            putStringValue(context, "VOLCHANGES", "");
        }
        lastVolChange = System.currentTimeMillis();
        putLongValue(context, "LASTVOLCHANGE", lastVolChange);
        vol_changes = getStringValue(context, "VOLCHANGES", "");
        // The default of -1 on first use means the first broadcast counts only when the new volume
        // is 0, since 0 minus -1 gives a delta of 1.
        old_volume = getIntValue(context, "OLD_VOLUME", -1);
        cur_volume = new_volume;
        // The delta is measured against the stored volume, not the previous-volume extra. For
        // example, 5 to 6 gives 1 and counts, while 5 to 8 gives 3 and is ignored.
        int vol_delta = Math.abs(old_volume - cur_volume);
        // OLD_VOLUME follows every change, so after a jump of two or more, later single steps
        // count again.
        putIntValue(context, "OLD_VOLUME", cur_volume);
        if (vol_delta == 1) {
            Log.v("TrackerApp", "qqq52d:" + new_volume);
            Log.v("TrackerApp", "qqq52d2:" + prev_volume);
            Log.v("TrackerApp", "qqq52a:" + cur_volume);
            // Direction comes from the previous-volume extra; when it equals the new volume
            // nothing is appended, but the string is still saved.
            if (new_volume > prev_volume) {
                vol_changes += "UP";
            }
            if (new_volume < prev_volume) {
                vol_changes += "DOWN";
            }
            // apply updates the in-memory preferences at once, so reads later in this same call
            // see the new value.
            putStringValue(context, "VOLCHANGES", vol_changes);
            Log.v("TrackerApp", "qqq52b:" + vol_changes);
            // Up, down, up, down in quick succession triggers the SOS
            if (vol_changes.contains("UPDOWNUPDOWN")) {
                Log.v("TrackerApp", "qqq52d3:SOS now");
                // Clearing here makes the next press start a new sequence instead of matching
                // again at once.
                putStringValue(context, "VOLCHANGES", "");
                sosNumbers = getStringValue(context, "SOSNUMBERS", "0");
                address = getStringValue(context, "ADDRESS", "0");
                user_id = getStringValue(context, "USER_ID", "0");
                Log.v("TrackerApp", "qqq50d:" + sosNumbers);
                try {
                    Log.v("TrackerApp", "qqq51a:" + sosNumbers);
                    // The trailing comma ends every number, including the last, with a comma, so
                    // the comma count equals the number count. For example, "111,222" becomes
                    // "111,222,", which has 2 commas and gives two sends.
                    String tempSosNumber = sosNumbers + ",";
                    // The default "0" becomes "0," with length 2, so no text is sent when no
                    // numbers are stored; the server request below still runs.
                    if (tempSosNumber.length() >= 4) {
                        Log.v("TrackerApp", "qqq51b:" + sosNumbers);
                        int i_comma_counter = 0;
                        char[] ch_sosNumbers = tempSosNumber.toCharArray();
                        for (int i_char = 0; i_char < tempSosNumber.length(); i_char++) {
                            if (ch_sosNumbers[i_char] == ',') {
                                i_comma_counter++;
                            }
                        }
                        String curSosNumber = "";
                        String sosMessage = "SOS: I may need help. Go to www.alerts.example/sos.php?user_id=" + user_id + " for a map.";
                        Log.v("TrackerApp", "qqq50c:" + sosMessage);
                        // Send the message to each comma-separated number
                        for (int i_sed = 0; i_sed < i_comma_counter; i_sed++) {
                            // Takes the text before the first comma as the current number; the
                            // next line then drops it and its comma.
                            curSosNumber = tempSosNumber.substring(0, tempSosNumber.indexOf(','));
                            Log.v("TrackerApp", "qqq51c:" + curSosNumber);
                            tempSosNumber = tempSosNumber.substring(tempSosNumber.indexOf(',') + 1, tempSosNumber.length());
                            try {
                                // Each send has its own catch, so a failing number does not stop
                                // the later ones.
                                SmsManager.getDefault().sendTextMessage(curSosNumber, null, sosMessage, null, null);
                                Log.v("TrackerApp", "qqq51d:" + curSosNumber);
                            } catch (Exception SMSEx) {
                                Log.v("TrackerApp", "qqq51e:Exception" + SMSEx);
                            }
                        }
                    }
                    // This runs whether or not any text was sent.
                    AsyncTaskRunnerSos runnerSos = new AsyncTaskRunnerSos();
                    runnerSos.execute();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The helpers each open the same preferences file and read or write one key of one type.
     */
    void putStringValue(Context context, String pref, String value) {
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(pref, value);
        editor.apply();
    }

    String getStringValue(Context context, String name, String def_value) {
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return settings.getString(name, def_value);
    }

    void putIntValue(Context context, String pref, int value) {
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(pref, value);
        editor.apply();
    }

    int getIntValue(Context context, String name, int def_value) {
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return settings.getInt(name, def_value);
    }

    void putLongValue(Context context, String pref, long value) {
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(pref, value);
        editor.apply();
    }

    long getLongValue(Context context, String name, long def_value) {
        SharedPreferences settings = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return settings.getLong(name, def_value);
    }

    /**
     * Reads the whole response into a string 256 bytes at a time and returns an empty string if
     * any step throws, after logging the error.
     */
    public String getPage(String pageURL) {
        URL url;
        InputStream in = null;
        HttpURLConnection httpConn = null;
        String str = "";
        Log.v("TrackerApp", "qqq42:" + pageURL);
        try {
            url = new URL(pageURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.connect();
            in = new BufferedInputStream(url.openStream());
            byte[] data = new byte[256];
            StringBuffer sb = new StringBuffer();
            while (true) {
                int len = in.read(data);
                if (-1 == len) {
                    break;
                }
                // Each chunk is decoded with the platform default charset.
                sb.append(new String(data, 0, len));
            }
            str = sb.toString();
        } catch (Exception e) {
            Log.v("TrackerApp", "qqq42e:" + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A failure to close is recorded in the static comments field rather than
                    // thrown.
                    comments = "E6b:" + e;
                }
            }
            // Disconnecting in finally releases the connection on both the success and the error
            // path.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return str;
    }
}
