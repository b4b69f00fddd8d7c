/*
 * Lets the user switch seven districts on or off, loading their saved state from the server on
 * start and sending the new state back when submit is tapped. getDistrictInfo and setDistrictInfo
 * each build a Volley POST whose query carries the user's uid. Each hides the submit button behind
 * a progress bar, and its response and error handlers bring both views back. After the server
 * accepts an update, TaskUpdateDb replaces the local district table with the switch states on a
 * background thread. It also subscribes to or unsubscribes from one Firebase Messaging topic per
 * district. Switch i maps to query parameter di, fetched list index i and saved district id "i".
 */
package com.ralmevex.selfservice;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsInfoDistrict;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDistrictActivity extends AppCompatActivity {

    /**
     * The switches are kept as fields because both request builders and the response handlers read
     * their states after onCreate.
     */
    private SwitchMaterial district0;
    private SwitchMaterial district1;
    private SwitchMaterial district2;
    private SwitchMaterial district3;
    private SwitchMaterial district4;
    private SwitchMaterial district5;
    private SwitchMaterial district6;
    private Button btnSubmit;

    /**
     * Shown while a request is in flight, in place of the submit button.
     */
    private ProgressBar simpleProgressBar=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_district);

        district0 = findViewById(R.id.district0);
        district1 = findViewById(R.id.district1);
        district2 = findViewById(R.id.district2);
        district3 = findViewById(R.id.district3);
        district4 = findViewById(R.id.district4);
        district5 = findViewById(R.id.district5);
        district6 = findViewById(R.id.district6);

        btnSubmit = findViewById(R.id.btn_submit_district);

        simpleProgressBar = findViewById(R.id.simpleProgress0);

        // The fetch is sent right away on create, so the button stays hidden until the saved state
        // arrives or the request fails.
        SingletonRequest.getInstance(this).addToRequestQueue(getDistrictInfo());

        // Each tap builds a fresh request from the switch states at that moment. The button is
        // hidden while the request runs, so no second submit can be queued meanwhile.
        btnSubmit.setOnClickListener(view -> SingletonRequest.getInstance(this).addToRequestQueue(setDistrictInfo()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the read request and, as a side effect, swaps the button for the progress bar. The
     * header carries the public token rather than the user token.
     */
    private JsonObjectRequest getDistrictInfo() {

        String query = new Uri.Builder()
                .appendQueryParameter("uuid", SplashActivity.mUser.getUserUid())
                .build()
                .getQuery();

        String url = "https://apps.example/selfsvc/modules/apps/api/get_district_info.jsp?" +
                query;

        simpleProgressBar.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.GONE);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    List<DsInfoDistrict> infoDistricts = new ArrayList<>();
                    // status 0 means no response, 1 success, and 9 a refusal or bad JSON. Only 9
                    // shows a toast, and only 1 touches the switches.
                    int status = 0;

                    if (response == null) {
                        // No response
                    } else {
                        try {
                            JSONObject auth = new JSONObject(response.getString("authResult"));
                            if (auth.get("isSuccess").toString().equals("true")) {

                                status = 1;

                                Type listType = new TypeToken<ArrayList<DsInfoDistrict>>() {}.getType();
                                // infoDistricts is a string holding a JSON array, which Gson maps
                                // to a list of DsInfoDistrict through the TypeToken's list type.
                                infoDistricts = GsonParser.getGsonParser().fromJson(response.getString("infoDistricts"), listType);
                            } else {
                                status = 9;
                            }

                        } catch (JSONException e) {
                            io.sentry.Sentry.captureException(e);

                            // Error in json format
                            status = 9;
                        }
                    }

                    if (status == 9) {
                        Toast.makeText(SelectDistrictActivity.this, getString(R.string.alertAppCommand),
                                Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        // With fewer than seven entries, every switch keeps its state, and entries
                        // past the seventh are ignored. Entries are matched by position, not by
                        // district id, so list order decides which switch each entry sets. An
                        // isSelected of 1 or 2 turns a switch on; 0 or less turns it off.
                        if(infoDistricts.size()>=7) {
                            district0.setChecked(infoDistricts.get(0).getIsSelected() > 0);
                            district1.setChecked(infoDistricts.get(1).getIsSelected() > 0);
                            district2.setChecked(infoDistricts.get(2).getIsSelected() > 0);
                            district3.setChecked(infoDistricts.get(3).getIsSelected() > 0);
                            district4.setChecked(infoDistricts.get(4).getIsSelected() > 0);
                            district5.setChecked(infoDistricts.get(5).getIsSelected() > 0);
                            district6.setChecked(infoDistricts.get(6).getIsSelected() > 0);
                        }
                    }

                    simpleProgressBar.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                },
                error -> {
                    if (error.networkResponse != null)
                        Toast.makeText(SelectDistrictActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                Toast.LENGTH_SHORT).show();

                    if (error instanceof TimeoutError)
                        Toast.makeText(SelectDistrictActivity.this, getString(R.string.alertTimeout),
                                Toast.LENGTH_SHORT).show();

                    simpleProgressBar.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                })
        {
            /**
             * Passing headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Token
                params.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjReq;
    }

    /**
     * Sends each switch as d0 to d6 with the value "1" or "0". For example, with only switches 0
     * and 3 on, the query has d0=1 and d3=1, and the other five are 0.
     */
    private JsonObjectRequest setDistrictInfo() {

        String query = new Uri.Builder()
                .appendQueryParameter("uuid", SplashActivity.mUser.getUserUid())
                .appendQueryParameter("d0", district0.isChecked() ? "1" : "0")
                .appendQueryParameter("d1", district1.isChecked() ? "1" : "0")
                .appendQueryParameter("d2", district2.isChecked() ? "1" : "0")
                .appendQueryParameter("d3", district3.isChecked() ? "1" : "0")
                .appendQueryParameter("d4", district4.isChecked() ? "1" : "0")
                .appendQueryParameter("d5", district5.isChecked() ? "1" : "0")
                .appendQueryParameter("d6", district6.isChecked() ? "1" : "0")
                .build()
                .getQuery();

        String url = "https://apps.example/selfsvc/modules/apps/api/set_district_info.jsp?" +
                query;

        simpleProgressBar.setVisibility(View.VISIBLE);
        btnSubmit.setVisibility(View.GONE);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    // status starts at 7, so a null response matches neither branch: there is no
                    // toast and no local save, and only the views are restored.
                    int status = 7;
                    List<DsInfoDistrict> infoDistricts = new ArrayList<>();

                    if (response == null) {
                        // No response
                    } else {
                        try {
                            JSONObject auth = new JSONObject(response.getString("authResult"));
                            if (auth.get("isSuccess").toString().equals("true")) {

                                status = 1;
                            } else {
                                status = 9;
                            }

                        } catch (JSONException e) {
                            io.sentry.Sentry.captureException(e);

                            status = 9;
                        }
                    }

                    if (status == 9) {
                        Toast.makeText(SelectDistrictActivity.this, getString(R.string.alertAppCommand),
                                Toast.LENGTH_LONG).show();
                    } else if (status == 1) {

                        // Save to database
                        infoDistricts.add(new DsInfoDistrict("0", district0.isChecked() ? 1 : 0));
                        infoDistricts.add(new DsInfoDistrict("1", district1.isChecked() ? 1 : 0));
                        infoDistricts.add(new DsInfoDistrict("2", district2.isChecked() ? 1 : 0));
                        infoDistricts.add(new DsInfoDistrict("3", district3.isChecked() ? 1 : 0));
                        infoDistricts.add(new DsInfoDistrict("4", district4.isChecked() ? 1 : 0));
                        infoDistricts.add(new DsInfoDistrict("5", district5.isChecked() ? 1 : 0));
                        infoDistricts.add(new DsInfoDistrict("6", district6.isChecked() ? 1 : 0));

                        // The local rows are built from the switches as they stand when the reply
                        // arrives, with ids "0" to "6" in switch order. They are saved only after
                        // the server has accepted the update.
                        TaskUpdateDb taskUpdateDb = new TaskUpdateDb(Db.getInstance(this),infoDistricts);
                        // The save runs off the main thread, and its result of 1 or 9 is ignored.
                        // The success toast below is shown without waiting for the save.
                        taskUpdateDb.executeAsync().thenAccept(count -> {
                            // Result not used
                        });

                        Toast.makeText(SelectDistrictActivity.this, getString(R.string.update_district_success),
                                Toast.LENGTH_LONG).show();
                    }

                    simpleProgressBar.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                },
                error -> {
                    if (error.networkResponse != null)
                        Toast.makeText(SelectDistrictActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                Toast.LENGTH_SHORT).show();

                    if (error instanceof TimeoutError)
                        Toast.makeText(SelectDistrictActivity.this, getString(R.string.alertTimeout),
                                Toast.LENGTH_SHORT).show();

                    simpleProgressBar.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                })
        {
            /**
             * Passing headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Token
                params.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjReq;
    }

    /**
     * Replaces every stored district row with mInfo and brings the messaging topics in line with
     * it. Each call to executeAsync runs on its own single-thread executor.
     */
    private static class TaskUpdateDb  {
        private final AppDatabase db;
        private final List<DsInfoDistrict> mInfo;

        public TaskUpdateDb(AppDatabase db, List<DsInfoDistrict> info) {
            this.db = db;
            mInfo = info;
        }

        /**
         * Returns a future that completes with 1 when all deletes, inserts and topic calls ran
         * without throwing, or 9 if any threw. A throw partway through leaves the old rows deleted
         * and only some new rows inserted.
         */
        public CompletableFuture<Integer> executeAsync() {
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // supplyAsync runs the work on the given executor, which keeps the database work off
            // the main thread.
            return CompletableFuture.supplyAsync(() -> {

                try {
                    // Existing rows are deleted one by one before the inserts, so on success the
                    // table holds only mInfo's rows.
                    List<DsInfoDistrict> del = db.infoDistrictDao().getInfoDistricts();
                    for(DsInfoDistrict d:del) db.infoDistrictDao().delete(d);

                    // Topic names are "district" plus the id. For example, id "3" with isSelected
                    // 1 subscribes to district3, and with 0 unsubscribes from it. Each topic call
                    // returns a Task and completes on its own.
                    for(int i=0;i<mInfo.size();i++){
                        DsInfoDistrict d=mInfo.get(i);
                        db.infoDistrictDao().insert(d);

                        // Subscribe to selected districts, unsubscribe from the rest
                        if(d.getIsSelected()==0){
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("district"+d.getDistrictId());
                        }else{
                            FirebaseMessaging.getInstance().subscribeToTopic("district"+d.getDistrictId());
                        }
                    }

                    // 1 and 9 mirror the status codes used for the server replies.
                    return 1;
                } catch (Exception err) {
                    return 9;
                } finally {
                    // Release db, and the executor's thread once this one task ends
                    Db.CloseDb();
                    executor.shutdown();
                }
            }, executor);
        }
    }
}
