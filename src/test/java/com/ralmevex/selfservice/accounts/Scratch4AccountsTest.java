package com.ralmevex.selfservice.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.ralmevex.selfservice.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;

import standin.AppHost;

public class Scratch4AccountsTest extends AppTestBase {
    @Test
    public void reader() throws Exception {
        ActivityController<BarcodeReaderActivity> bc = Robolectric.buildActivity(BarcodeReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarcodeReaderActivity.class)).setup();
        BarcodeReaderActivity r = bc.get();
        SurfaceView sv = r.findViewById(R.id.sv_barcode);
        ShadowSurfaceView ssv = Shadow.extract(sv);
        System.out.println("callbacks " + ssv.getFakeSurfaceHolder().getCallbacks().size());
        for (SurfaceHolder.Callback cb : ssv.getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        System.out.println("perm requested " + shadowOf(r).getLastRequestedPermission().requestCode + " " + java.util.Arrays.toString(shadowOf(r).getLastRequestedPermission().requestedPermissions));
        r.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        System.out.println("denied> " + AppHost.describe(r));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        try {
            r.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
            System.out.println("camera started? ");
        } catch (Throwable e) { System.out.println("camera start failed " + e); e.printStackTrace(System.out); }
        host.settle(500);
        Field f = BarcodeReaderActivity.class.getDeclaredField("detector");
        f.setAccessible(true);
        Detector<?> det = (Detector<?>) f.get(r);
        System.out.println("operational " + det.isOperational());
        Detector.Processor<Barcode> proc = null;
        for (Field pf : Detector.class.getDeclaredFields()) if (pf.getType() == Detector.Processor.class) { pf.setAccessible(true); proc = (Detector.Processor<Barcode>) pf.get(det); }
        SparseArray<Barcode> items = new SparseArray<>();
        Barcode b = new Barcode();
        b.displayValue = "05450000000005";
        items.put(0, b);
        proc.receiveDetections(new Detector.Detections<>(items, null, true));
        host.settle(200);
        System.out.println("one part> finishing " + r.isFinishing());
        b.displayValue = "05450000000005;B0001;4500";
        proc.receiveDetections(new Detector.Detections<>(items, null, true));
        host.settle(200);
        System.out.println("three parts> finishing " + r.isFinishing() + " rc " + shadowOf(r).getResultCode() + " data " + shadowOf(r).getResultIntent().getExtras());
        bc.pause().stop().destroy();
    }
}
