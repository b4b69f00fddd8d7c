/*
 * Shows and changes the user's two server-side notification preferences, alerts and bills, and
 * keeps push-topic subscriptions in line with the alert switch. onCreate queues a fetch that sets
 * both switches, and the submit button queues a save that sends the current switch states. After a
 * confirmed save, TaskSetSubscription reads the stored districts on a background thread and
 * subscribes or unsubscribes each selected one. Both requests hide the submit button and show the
 * spinner while out, and each response or error path restores them.
 */
package com.ralmevex.selfservice;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsInfoDistrict;
import com.ralmevex.selfservice.ds.DsNotificationSetting;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {

    private Button btnSubmit;
    private ProgressBar pbNotify;
    private SwitchMaterial swAlert;
    private SwitchMaterial swBill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        this.pbNotify = findViewById(R.id.pb_notify);
        this.btnSubmit = findViewById(R.id.btn_submit_notify);
        this.swAlert = findViewById(R.id.opt_alert);
        this.swBill = findViewById(R.id.opt_bill);

        // The fetch starts at once. The switches show their layout defaults until it returns.
        SingletonRequest.getInstance(this).addToRequestQueue(this.getNotificationSetting());
        this.btnSubmit.setOnClickListener(v -> SingletonRequest.getInstance(NotificationActivity.this).addToRequestQueue(NotificationActivity.this.setNotificationSetting()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
           finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private JsonObjectRequest getNotificationSetting() {
        // getQuery returns the already encoded "uuid=…" pair, which is appended after the "?".
        String url = "https://apps.selfservice.example/selfsvc/modules/alert/api/get_notification_setting.jsp?"
                + new Uri.Builder()
                .appendQueryParameter("uuid", SplashActivity.mUser.getUserUid())
                .build().getQuery();

        this.pbNotify.setVisibility(View.VISIBLE);
        // Submit stays hidden until the fetch ends, so the user cannot save before the switches
        // show the server's values.
        this.btnSubmit.setVisibility(View.GONE);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            // 9: failed, 1: success, 8: no response
            int ret = 9;
            DsNotificationSetting notificationSetting = null;

            if (response == null) ret = 8;
            else {
                try {
                    JSONObject authResult = new JSONObject(response.getString("authResult"));

                    if (authResult.get("isSuccess").toString().equals("true")) {
                        // notificationSetting arrives as JSON text, which Gson turns into a
                        // DsNotificationSetting.
                        notificationSetting = GsonParser.getGsonParser().fromJson(response.getString("notificationSetting"), DsNotificationSetting.class);
                        ret = 1;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // A null response (ret 8) shows no toast but still restores the spinner and button
            // below.
            if (ret == 9)
                Toast.makeText(this, getString(R.string.alertAppCommand), Toast.LENGTH_SHORT).show();
            else if (ret == 1) {
                if (notificationSetting != null) {
                    // Any positive value counts as on. Zero or negative counts as off.
                    swAlert.setChecked(notificationSetting.getNotifyAlert() > 0);
                    swBill.setChecked(notificationSetting.getNotifyBill() > 0);
                }
            }

            pbNotify.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }, error -> {
            if (error.networkResponse != null) {
                Toast.makeText(NotificationActivity.this, NotificationActivity.this.getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }

            if (error instanceof com.android.volley.TimeoutError) {
                Toast.makeText(NotificationActivity.this, NotificationActivity.this.getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }

            pbNotify.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Both requests on this screen send the public token, not the user token.
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    private JsonObjectRequest setNotificationSetting() {
        // With alert on and bill off, the query reads "uuid=…&alert=1&bill=0".
        String url = "https://apps.selfservice.example/selfsvc/modules/alert/api/set_notification_setting.jsp?"
                + new Uri.Builder()
                .appendQueryParameter("uuid", SplashActivity.mUser.getUserUid())
                .appendQueryParameter("alert", this.swAlert.isChecked() ? "1" : "0")
                .appendQueryParameter("bill", this.swBill.isChecked() ? "1" :"0")
                .build().getQuery();

        this.pbNotify.setVisibility(View.VISIBLE);
        this.btnSubmit.setVisibility(View.GONE);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            // 9: failed, 1: success, 8: no response
            int ret = 9;

            if (response == null) ret = 8;
            else {
                try {
                    JSONObject authResult = new JSONObject(response.getString("authResult"));

                    if (authResult.get("isSuccess").toString().equals("true")) {
                        // The save counts as done only when setNotificationResult is exactly "1".
                        if (response.getString("setNotificationResult").equals("1")) ret = 1;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // The subscription sync reads swAlert when the response arrives, not when submit was
            // tapped, so a toggle made in between is what gets applied. The success toast shows
            // without waiting for the sync to finish.
            if (ret == 9)
                Toast.makeText(NotificationActivity.this, getString(R.string.alertAppCommand), Toast.LENGTH_SHORT).show();
            else if (ret == 1) {
                // Sync subscription status for push notification
                new TaskSetSubscription(swAlert.isChecked()).executeAsync().thenAccept(aVoid ->
                        Log.i("", "Process Done")).exceptionally(e -> {
                            Sentry.captureException(e);
                            return null;
                        });

                Toast.makeText(NotificationActivity.this, getString(R.string.update_notification_success), Toast.LENGTH_LONG).show();
            }

            NotificationActivity.this.pbNotify.setVisibility(View.GONE);
            NotificationActivity.this.btnSubmit.setVisibility(View.VISIBLE);
        }, error -> {
            if (error.networkResponse != null) {
                Toast.makeText(NotificationActivity.this, NotificationActivity.this.getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }

            if (error instanceof com.android.volley.TimeoutError) {
                Toast.makeText(NotificationActivity.this, NotificationActivity.this.getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }

            NotificationActivity.this.pbNotify.setVisibility(View.GONE);
            NotificationActivity.this.btnSubmit.setVisibility(View.VISIBLE);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * An inner, non-static class, so it can take NotificationActivity.this as the context for the
     * database.
     */
    private class TaskSetSubscription{
        AppDatabase db;
        final boolean checked;

        TaskSetSubscription(boolean checked){
            this.db = Db.getInstance(NotificationActivity.this);
            this.checked = checked;
        }

        public CompletableFuture<Void> executeAsync() {
            CompletableFuture<Void> future = new CompletableFuture<>();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The executor runs one job and is shut down in finally, so its thread ends whether
            // the job succeeds or throws. Any exception reaches the caller's exceptionally handler
            // through the future.
            executor.execute(() -> {
                try {
                    doInBackground();
                    future.complete(null);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }finally {
                    executor.shutdown();
                }
            });
            return future;
        }

        /**
         * Only districts whose isSelected is 1 are touched, and each topic is "district" plus the
         * id, so district 12 maps to "district12". The Firebase calls are not awaited, so the
         * future completes once they are issued.
         */
        private void doInBackground() {
            List<DsInfoDistrict> districts = db.infoDistrictDao().getInfoDistricts();

            for (DsInfoDistrict district : districts){
                if (district.getIsSelected() == 1){
                    if (this.checked)
                        FirebaseMessaging.getInstance().subscribeToTopic("district" + district.getDistrictId());
                    else FirebaseMessaging.getInstance().unsubscribeFromTopic("district" + district.getDistrictId());
                }
            }

            // The close comes after the loop, so it runs only when the loop finishes without an
            // exception.
            if (db != null) Db.CloseDb();
        }
    }
}
