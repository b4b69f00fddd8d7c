/*
 * Shows a bill as a PDF on screen and can save the same PDF to shared storage. onCreate reads the
 * account, date, bill number and amount from the launching Intent. When the account and date are
 * present, it queues a byte request whose success handler renders the bytes. The download menu
 * item queues the same request with isDownload set, so the handler passes the bytes to saveToFile
 * instead. saveToFile writes through MediaStore from API 29 and straight to external storage
 * before that, then shows a notification or a toast.
 */
package com.ralmevex.selfservice;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.TimeoutError;
import com.github.barteksc.pdfviewer.PDFView;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.utils.ByteRequest;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BillViewerActivity extends AppCompatActivity {
    /**
     * These extra keys are shared by the launching Intent and by the Intents sent to the code
     * screen; onCreate reads the same names that onOptionsItemSelected writes.
     */
    private static final String ACCOUNT_NO = "ACCOUNT_NO";
    private static final String BILL_DATE = "BILL_DATE";
    private static final String BILL_NO = "BILL_NO";
    private static final String BILL_AMOUNT = "BILL_AMOUNT";
    private static final String CODE_MODE = "CODE_MODE";
    /**
     * These fields are filled once in onCreate from the Intent extras. Any of them is null if the
     * sender left it out, and they are passed on unchanged to later requests and Intents.
     */
    private String mAccountNo;
    private String mBillDate;
    private String mBillNo;
    private String mAmount;
    private PDFView mPdfView;
    private ProgressBar mPbBillView;
    /**
     * These permissions are checked and requested as one group under request code 101; only
     * arePermissionsEnabled treats POST_NOTIFICATIONS differently.
     */
    private final String[] PERMISSIONS = {
            WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE,
            POST_NOTIFICATIONS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_viewer);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        Window mWindow = this.getWindow();
        // The translucent status flag is cleared and system bar backgrounds are enabled so that
        // setStatusBarColor takes effect.
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mWindow.setStatusBarColor(Color.parseColor("#FFB300"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        mAccountNo = intent.getStringExtra(ACCOUNT_NO);
        mBillDate = intent.getStringExtra(BILL_DATE);
        mBillNo = intent.getStringExtra(BILL_NO);
        mAmount = intent.getStringExtra(BILL_AMOUNT);

        mPdfView = findViewById(R.id.pdf_view);
        mPbBillView = findViewById(R.id.pb_bill_view);
        // Keeps the spinner drawn above the PDF view, which would otherwise cover it.
        mPbBillView.bringToFront();

        // Without both values the first load is skipped and the viewer stays empty.
        if(mAccountNo!=null && mBillDate!=null) {
            SingletonRequest.getInstance(this).addToRequestQueue(getBillPdfByte(mAccountNo,mBillDate, false));
        }
    }

    /**
     * Returns false at the first permission not granted. POST_NOTIFICATIONS counts only from API
     * 33, where it is a runtime permission; on older devices only the two storage permissions
     * decide.
     */
    private boolean arePermissionsEnabled(){
        for(String permission : PERMISSIONS){
            if(Objects.equals(permission, POST_NOTIFICATIONS)){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }else {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks only for the entries not yet granted, under request code 101, which
     * onRequestPermissionsResult matches. It checks every entry, POST_NOTIFICATIONS included, on
     * any API level.
     */
    private void requestMultiplePermissions(){
        List<String> remainingPermissions = new ArrayList<>();

        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(permission);
            }
        }
        requestPermissions(remainingPermissions.toArray(new String[0]), 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stops at the first denial. The dialog offering to ask again appears only when the system
        // says a rationale should be shown, so a denial with "don't ask again" shows nothing. A
        // grant does not start the download; the user taps again.
        if (requestCode == 101){
            for (int i = 0; i < grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.permission_needed)
                                .setPositiveButton(R.string.allow, (dialog, which) -> requestMultiplePermissions())
                                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                                .create()
                                .show();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the items whose ids onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.bill_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_download) {
            // With all permissions held, the download is queued at once. Otherwise the permissions
            // are requested and, below API 33, nothing is fetched on this tap.
            if (arePermissionsEnabled()) {
                SingletonRequest.getInstance(this).addToRequestQueue(getBillPdfByte(mAccountNo, mBillDate, true));
            } else {
                requestMultiplePermissions();
            }

            // From API 33 the MediaStore save needs no storage permission, so the bill is fetched
            // while they are asked for; once granted, it was fetched above.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !arePermissionsEnabled()) {
                SingletonRequest.getInstance(this).addToRequestQueue(getBillPdfByte(mAccountNo, mBillDate, true));
            }
            return true;
        }

        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.qr_code) {
            // The QR and barcode items open the same screen with the same extras; only the
            // CODE_MODE value differs.
            Intent i = new Intent(this, BarQRCodeBillActivity.class);
            i.putExtra(CODE_MODE,"QR");
            i.putExtra(ACCOUNT_NO,mAccountNo);
            i.putExtra(BILL_NO,mBillNo);
            i.putExtra(BILL_AMOUNT,mAmount);
            startActivity(i);

            return true;
        }
        if (id == R.id.barcode_code) {
            Intent i = new Intent(this, BarQRCodeBillActivity.class);
            i.putExtra(CODE_MODE,"BARCODE");
            i.putExtra(ACCOUNT_NO,mAccountNo);
            i.putExtra(BILL_NO,mBillNo);
            i.putExtra(BILL_AMOUNT,mAmount);
            startActivity(i);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Visibility is set before the fade and again in the end listener, which reapplies the state
     * captured in show, so the last animation to finish leaves the final state.
     */
    private void showProgress (final boolean show){
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mPbBillView.setVisibility(show ? View.VISIBLE : View.GONE);
        mPbBillView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mPbBillView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Builds a GET for the bill PDF but does not queue it; the caller adds it to the shared queue.
     * The spinner is shown here, when the request is built, and hidden by both the success and the
     * error handler.
     */
    private ByteRequest getBillPdfByte(final String accNo, final String bDate, final boolean isDownload){
        String hostUrl = "https://apps.waterportal.example/selfsvc/modules/billing/api/view_bill.jsp?";
        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter("acc_no", accNo).appendQueryParameter("bill_date", bDate);
        String queryStr = query.build().getQuery();

        showProgress(true);
        ByteRequest request = new ByteRequest(hostUrl + queryStr,
                bytes -> {
                    // retVal starts at 8, becomes 1 on success, and becomes 9 for an empty body or
                    // any exception. Only 9 raises a toast, so a null body just hides the spinner.
                    int retVal = 8;
                    try {
                        if(bytes!=null)
                            if(bytes.length>0) {
                                if(isDownload)
                                    saveToFile(this,bytes,"SAINS"+accNo+bDate.replace("-",""));
                                else
                                    mPdfView.fromBytes(bytes).load();
                                retVal = 1;
                            }
                            else
                                retVal = 9;
                    }catch (Exception e){
                        // Exceptions from rendering or saving are sent to Sentry and end in the
                        // generic toast.
                        Sentry.captureException(e);
                        retVal = 9;
                    }

                    if(retVal==9)
                        Toast.makeText(this, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();

                    showProgress(false);
                },
                error -> {
                    // A status-code toast appears only when the server answered; a TimeoutError
                    // has no response and gets its own toast.
                    if(error.networkResponse!=null)
                        Toast.makeText(this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    if(error instanceof TimeoutError)
                        Toast.makeText(this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();

                    showProgress(false);
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-cache");
                // The token is read from SplashActivity's user object each time headers are built,
                // so mUser must be set before Volley runs the request.
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                return  headers;
            }
        };

        // Caching is off so that every request fetches the bill again; the retry policy uses the
        // app-wide timeout and retry count.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    /**
     * Chooses the path by API level. From API 29 it inserts into the MediaStore Downloads
     * collection, which needs no storage permission; earlier devices get a .pdf file in a folder
     * at the root of external storage.
     */
    private void saveToFile(Context context, byte[] bytes, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentResolver resolver = context.getContentResolver();
            final ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            // The MediaStore name has no extension and the MIME type marks the entry as a PDF.
            // RELATIVE_PATH puts it in a subfolder of Download.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/iSAINS");

            final Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // insert returns null when the entry cannot be created; then nothing is written and no
            // message is shown.
            final Uri uriVal = resolver.insert(collection, values);

            if(uriVal!=null) {
                try (OutputStream outputStream = resolver.openOutputStream(uriVal)) {
                    if (outputStream != null) {
                        outputStream.write(bytes);
                        outputStream.close();

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sains_noti_xv")
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .setContentTitle("SAINS Water Bill Downloaded")
                                .setContentText("Your SAINS water bill has been successfully downloaded and saved in the Downloads/iSAINS directory. Please click here to view the bill")
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                        // Tapping the notification opens the saved Uri in a PDF viewer, with read
                        // access granted on it.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uriVal, "application/pdf");

                        PendingIntent pendingIntent;
                        // From API 31 every PendingIntent must state its mutability.
                        // FLAG_IMMUTABLE fits here because nothing fills in the Intent later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        builder.setContentIntent(pendingIntent);

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

                        // Without notification permission on API 33 and later, it requests the
                        // permission and returns. The file is already written, but neither the
                        // notification nor the saved toast appears.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ActivityCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                                ActivityCompat.requestPermissions(this, new String[]{POST_NOTIFICATIONS},101);
                                return;
                            }
                        }
                        // The notification id is always 1, so a later download replaces the
                        // earlier notification.
                        notificationManager.notify(1, builder.build());

                        Toast.makeText(this, R.string.file_saved, Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e) {
                    // A failure while opening, writing or notifying ends here with the same
                    // message.
                    Toast.makeText(this, R.string.file_create, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            File direct = new File(Environment.getExternalStorageDirectory() + "/iSAINS");

            // Proceeds only if the folder exists or was just created; otherwise it returns without
            // a message.
            if (direct.isDirectory() || direct.mkdir()) {
                String filePath = Environment.getExternalStorageDirectory() + "/iSAINS/" + name + ".pdf";

                try {
                    File file = new File(filePath);

                    // An existing file with the same name is overwritten, because FileOutputStream
                    // truncates it on open.
                    if(file.exists() || file.createNewFile()) {
                         // The Sentry factory wraps the plain stream so that the file write is
                         // recorded as instrumentation.
                         FileOutputStream outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(filePath), filePath);
                         outputStream.write(bytes);
                         outputStream.flush();
                         outputStream.close();

                        Toast.makeText(this, R.string.file_saved, Toast.LENGTH_LONG).show();
                    }
                } catch (FileNotFoundException e) {
                    // Reached when the stream cannot be opened. FileNotFoundException is a
                    // subclass of IOException, so it must be caught before the broader branch.
                    Toast.makeText(this, R.string.file_create, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    // Failures after opening, such as a write error, land here with their own
                    // message.
                    Toast.makeText(this, R.string.file_write_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
