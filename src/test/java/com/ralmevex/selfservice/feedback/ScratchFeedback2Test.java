package com.ralmevex.selfservice.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.AppHost;
import standin.State;

public class ScratchFeedback2Test extends AppTestBase {
    static void png(OutputStream out) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    View sheetView(SendFeedbackActivity sf, int id) {
        DialogFragment f = (DialogFragment) sf.getSupportFragmentManager().findFragmentByTag("AttachmentSourceSheet");
        return f.getDialog().findViewById(id);
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(3.139); loc.setLongitude(101.6869); loc.setAccuracy(8f); loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        MainActivity main = signIn("aina", "Water2024");
        click(main, R.id.navigation_feedback);
        host.settle(300);
        RecyclerView list = main.findViewById(R.id.main_feedback_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_feedback_parent).performClick();
        SendFeedbackActivity sf = host.awaitScreen(SendFeedbackActivity.class, WAIT);
        host.settle(500);
        System.out.println(AppHost.describe(sf));

        // camera
        click(sf, R.id.btn_sf_attach);
        host.settle(300);
        sheetView(sf, R.id.llPhoto).performClick();
        host.settle(300);
        ShadowActivity.IntentForResult cam = shadowOf(sf).getNextStartedActivityForResult();
        System.out.println("camera intent " + cam.intent + " out " + cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new FileOutputStream(new File(app.getFilesDir(), out.getPath().substring("/files/".length()))));
        shadowOf(sf).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        host.settle(300);

        // gallery
        click(sf, R.id.btn_sf_attach);
        host.settle(300);
        sheetView(sf, R.id.llGalery).performClick();
        host.settle(300);
        ShadowActivity.IntentForResult pick = shadowOf(sf).getNextStartedActivityForResult();
        System.out.println("pick intent " + pick.intent);
        File f = new File(app.getCacheDir(), "walkway.png");
        png(new FileOutputStream(f));
        shadowOf(sf).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        host.settle(300);
        System.out.println(AppHost.describe(sf) + " toast " + ShadowToast.getTextOfLatestToast());

        // map
        click(sf, R.id.btn_sf_map);
        ShadowActivity.IntentForResult map = shadowOf(sf).getNextStartedActivityForResult();
        System.out.println("map intent " + map);
        host.nextStarted();

        type(sf, R.id.et_sf_description, "");
        click(sf, R.id.btn_sf_send);
        System.out.println("desc error " + ((TextView) sf.findViewById(R.id.et_sf_description)).getError());
        type(sf, R.id.et_sf_address, "3 Jalan Melur");
        type(sf, R.id.et_sf_description, "Burst pipe <b>on</b> the road & water everywhere");
        click(sf, R.id.btn_sf_send);
        host.await(sf::isFinishing, WAIT);
        System.out.println("finishing " + sf.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast());
        synchronized (server.state()) {
            State.Ticket t = server.state().ticket(1005);
            System.out.println("ticket " + t.owner + " " + t.complainDetail + " " + t.latitude + " " + t.longitude + " " + t.attachments.size());
            for (State.Attachment a : t.attachments) System.out.println("  " + a.filename + " " + a.contentType + " " + a.description + " " + a.bytes().length);
        }
    }
}
