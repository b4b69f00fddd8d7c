/*
 * Answers whether the device has an active network that is connected or still connecting, using a
 * connectivity service cached on first use.
 */
package com.ralmevex.selfservice.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralmevex.selfservice.SplashActivity;

public class Connectivity {

    private static ConnectivityManager cm;

    public static boolean isDeviceOnline() {
        // The service is fetched once from the SplashActivity instance, so the first call needs
        // that activity to exist.
        if (cm == null) cm = (ConnectivityManager) SplashActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
}
