/*
 * Small helpers that check whether a fragment is still attached and read the signed-in user's uid.
 */
package com.ralmevex.selfservice.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ralmevex.selfservice.SplashActivity;

public class General {

    public static boolean checkFragmentActive(Fragment frag) {
        Log.d("CheckFragment", frag.isAdded() ? "Added" : "NotAdded");
        Log.d("CheckFragment", frag.isRemoving() ? "Removing" : "NotRemoving");
        return frag.isAdded() && !frag.isRemoving();
    }

    public static String getActiveUserUid()
    {
        String active_uid = null;
        try {
            // Any NullPointerException here, including one from SplashActivity.mUser being null,
            // leaves the result null.
            active_uid = SplashActivity.mUser.getUserUid();
        } catch (NullPointerException e) {}
        return active_uid;
    }
}
