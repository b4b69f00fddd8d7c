/*
 * Runs a camera preview on a SurfaceView and feeds its frames to a barcode detector that accepts
 * CODE_128 and CODE_39. The camera starts when the preview surface is created, or after the user
 * grants camera permission, and stops when the surface goes away. The first detection whose text
 * splits into exactly three ';'-separated parts is returned with result code 100 and the extras
 * ACCOUNTNO, BILLNO and AMOUNT, and the screen closes; AddAccountActivity reads ACCOUNTNO from it.
 */
package com.ralmevex.selfservice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import io.sentry.Sentry;

import java.io.IOException;

public class BarcodeReaderActivity extends AppCompatActivity{

    private SurfaceView svBarcode;
    private final int RequestCameraPermissionID = 1001;
    private TextView tvBarcode;
    private CameraSource cameraSource;
    private BarcodeDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_reader);

        svBarcode = findViewById(R.id.sv_barcode);
        tvBarcode = findViewById(R.id.tv_barcode);

        // The format constants are separate bit flags, so adding them gives the same mask as
        // OR-ing them.
        detector = new BarcodeDetector.Builder(BarcodeReaderActivity.this).setBarcodeFormats(Barcode.CODE_128+Barcode.CODE_39).build();
        cameraSource = new CameraSource.Builder(BarcodeReaderActivity.this, detector)
                .setRequestedPreviewSize(1024, 768)
                .setRequestedFps(25.0f)
                .setAutoFocusEnabled(true)
                .build();

        svBarcode.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                // Without permission, the request is made and this method returns;
                // onRequestPermissionsResult starts the camera on the same holder once permission
                // is granted.
                if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){

                    ActivityCompat.requestPermissions(BarcodeReaderActivity.this, new String[]{Manifest.permission.CAMERA}, RequestCameraPermissionID);
                    return;
                }

                try{
                    cameraSource.start(svBarcode.getHolder());
                }catch (IOException e){
                    Sentry.captureException(e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                // The camera is stopped while the preview is gone; surfaceCreated starts it again
                // if the surface returns.
                cameraSource.stop();
            }

        });


        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() { }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Detections arrive off the UI thread, so the vibration, the text update and
                // setResult are posted to tvBarcode's thread.
                if(barcodes.size() !=0){ //barcode detected
                    tvBarcode.post(()->{
                        //Vibrate for 200 milliseconds
                        Vibrator vib = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                        if (vib != null)
                            vib.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));

                        //parse the detected barcode: account no;bill no;amount
                        String rawValue = barcodes.valueAt(0).displayValue;
                        // String.split drops trailing empty parts, so "A;B;" yields two items and
                        // is ignored, as is any other count than three; scanning then continues.
                        String[] rawItems = rawValue.split(";");

                        if(rawItems.length==3){

                            String accountNo = rawItems[0];
                            String billNo = rawItems[1];
                            String billAmount = rawItems[2];

                            tvBarcode.setText(accountNo);

                            Intent data = new Intent();

                            data.putExtra("ACCOUNTNO", accountNo);
                            data.putExtra("BILLNO", billNo);
                            data.putExtra("AMOUNT", billAmount);
                            // 100 is the result code that AddAccountActivity's launcher checks
                            // for.
                            setResult(100,data);
                            finish();

                        }


                    });

                }

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == RequestCameraPermissionID){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // If the permission still reads as not granted after a granted result, the camera
                // is left off.
                if(ActivityCompat.checkSelfPermission(BarcodeReaderActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){

                    return;
                }

                try{
                    cameraSource.start(svBarcode.getHolder());
                }catch (IOException e){
                    Sentry.captureException(e);
                }
            }else{
                // On denial the preview stays blank, and this toast is the only sign that the
                // scanner cannot work.
                Toast.makeText(BarcodeReaderActivity.this, getString(R.string.scanner_unable_to_work), Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the detector, then stops the camera before releasing it.
        detector.release();
        cameraSource.stop();
        cameraSource.release();
    }

}
