// Stand-in for the retired Fabric Crashlytics SDK (com.crashlytics.android.Crashlytics): it only logs.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier: " + identifier);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name: " + name);
    }
}
