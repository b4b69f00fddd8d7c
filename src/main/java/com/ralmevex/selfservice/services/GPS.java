/*
 * Wraps device location access for the app. The constructor takes the shared fused location client
 * from SplashActivity and builds one high-accuracy request, asking for an update every 10 s and
 * accepting them as often as every 5 s. requestLocationUpdates registers a caller's callback with
 * that request, and destroy removes it, so the same callback instance must be passed to both.
 * getCoordinate works apart from the fused client: it reads the last cached fix straight from
 * LocationManager. A missing location permission surfaces as SecurityException, which is reported
 * to Sentry and logged instead of being rethrown.
 */
package com.ralmevex.selfservice.services;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.ralmevex.selfservice.SplashActivity;

import io.sentry.Sentry;

import java.util.Objects;

public class GPS {

    private final Context mContext;
    private final FusedLocationProviderClient mFusedLocationClient;
    /**
     * Desired interval between fused updates: 10,000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half the desired interval, 5,000 ms, is the fastest rate at which updates are delivered.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;

    public GPS(Context context) {
        mContext = context;
        // The client is obtained from SplashActivity rather than built here. The request built
        // next is reused by every requestLocationUpdates call on this object.
        mFusedLocationClient = SplashActivity.getFusedLocationClient();
        createLocationRequest();
    }

    /**
     * Returns the last known location from the best enabled provider, falling back to the network provider.
     *
     * @return Location
     */
    @SuppressWarnings("ConstantConditions")
    @Deprecated
    public Location getCoordinate() {
        Location location = null;
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        String providerName;
        Criteria criteria = new Criteria();
        // With empty criteria and enabledOnly set to true, this returns the best enabled provider,
        // or null when none is enabled.
        providerName = mLocationManager.getBestProvider(criteria, true);

        try {
            // No provider is enabled when providerName is null
            if (providerName != null) {
                location = mLocationManager.getLastKnownLocation(providerName);
            }

            if (location == null) {
                // Fallback used when there is no best provider or it has no cached fix; this may
                // still be null.
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Sentry.captureException(e);
            Log.d("iSAINS", Objects.requireNonNull(e.getMessage()));
        }
        return location;

    }

    public void requestLocationUpdates(@NonNull LocationCallback _locationCallback) {
        try {
            // A null looper makes the client deliver callbacks on the calling thread's Looper, so
            // the caller needs one.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, _locationCallback, null);
        } catch (SecurityException e) {
            Sentry.captureException(e);
            Log.d("iSAINS", Objects.requireNonNull(e.getMessage()));
        }
    }

    public void destroy(@NonNull LocationCallback _locationCallback) {
        // Only stops updates for the exact callback instance that was registered.
        mFusedLocationClient.removeLocationUpdates(_locationCallback);
    }

    private void createLocationRequest() {
        // setWaitForAccurateLocation(true) lets the first update wait until a high-accuracy fix is
        // available.
        mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }
}
