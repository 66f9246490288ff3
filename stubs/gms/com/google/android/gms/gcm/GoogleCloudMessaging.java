// Stand-in for the push service (GCM is not served here): each registration gives a fresh id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return new BigInteger(128, new SecureRandom()).toString(36);
    }
}
