/*
 * Shows one map marker at coordinates passed in through the launching intent, and hands the same
 * coordinates back when the user leaves. onCreate copies the "lat", "long" and "accuracy" extras
 * into a DsFeedbackDetails that lives as long as the activity. onResume asks the map fragment for
 * its map, and onMapReady places the marker and zooms to it. onBackPressed writes the stored
 * values back onto the intent as an OK result. The map-type menu items need onMapReady to have run
 * first, because mMap stays unset until then.
 */
package com.ralmevex.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralmevex.selfservice.ds.DsFeedbackDetails;

import io.sentry.Sentry;

import java.util.Objects;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * Holds this screen's coordinates. It is filled once in onCreate and only read after that.
     */
    private final DsFeedbackDetails mFeedback = new DsFeedbackDetails();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        setupActionBar();
        Intent intent = getIntent();
        // A missing extra falls back to 0.0, so an intent without coordinates puts the marker at
        // latitude 0, longitude 0.
        mFeedback.setGPSLatitude(intent.getDoubleExtra("lat",0.0));
        mFeedback.setGPSLongitude(intent.getDoubleExtra("long",0.0));
        mFeedback.setGPSAccuracy(intent.getFloatExtra("accuracy",0.0f));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The map is requested on every resume, so onMapReady can run again after the activity
        // returns to the foreground.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager() .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        try {
            LatLng latLng = new LatLng(mFeedback.getGPSLatitude(), mFeedback.getGPSLongitude());
            mMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("Tagged location"));
            // Zoom level 17 is a close view of the point, and animateCamera glides there rather
            // than jumping.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
        } catch (NumberFormatException e) {
            Sentry.captureException(e);
            Log.d("iSAINS",Objects.requireNonNull(e.getMessage()));
        }

    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result, so the caller gets back the same three
        // keys it sent. Nothing here edits mFeedback, so the values are unchanged.
        Intent intent = getIntent();
        intent.putExtra("lat", mFeedback.getGPSLatitude());
        intent.putExtra("long", mFeedback.getGPSLongitude());
        intent.putExtra("accuracy", mFeedback.getGPSAccuracy());
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed, so it returns the same result as the system
        // back button.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }

        if (R.id.map_action_hybrid_view == item.getItemId()) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            return true;
        }
        if (R.id.map_action_street_view == item.getItemId()) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            return true;
        }
        if (R.id.map_action_open_in == item.getItemId()) {
            String uri = String.format("geo:0,0?q=%s",
                    Uri.encode(String.format("%s@%s,%s", "Tagged location", mFeedback.getGPSLatitude(), mFeedback.getGPSLongitude()), "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
            return true;
        }

        // Returning false leaves any other item to default handling.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.maps, menu);
        return true;
    }
}
