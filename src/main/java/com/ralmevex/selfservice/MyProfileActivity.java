/*
 * Lets the signed-in user edit their name, phone and email and sends the change to the server.
 * Accepted changes are copied into the shared user object and the local database. onCreate fills
 * the form from SplashActivity.mUser, which must already be set. The submit button runs
 * tryUpdateProfile, which validates the fields and queues the request built by updateProfile. On
 * success that request updates mUser and then calls executeUpdateTask, which replaces the stored
 * user row on a background thread. showProgress hides the submit button and the password link
 * while the request is out, and each response or error path restores them.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity {

    private Button btnSubmit;
    private ProgressBar pbProfile;
    private EditText txtName;
    private TextView txtChangePassword;
    private EditText txtEmail;
    private EditText txtPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        TextView lblUsername = findViewById(R.id.lbl_username);
        TextView lblICNo = findViewById(R.id.lbl_ic_no);
        this.txtName = findViewById(R.id.et_name);
        this.txtPhone = findViewById(R.id.et_phone);
        this.txtEmail = findViewById(R.id.et_email);
        this.btnSubmit = findViewById(R.id.btn_submit_profile);
        this.pbProfile = findViewById(R.id.pb_profile);
        this.txtChangePassword = findViewById(R.id.txt_change_password);


        // All five views read straight from the static SplashActivity.mUser, so opening this
        // screen before it is populated fails here.
        lblUsername.setText(SplashActivity.mUser.getUserName());
        lblICNo.setText(SplashActivity.mUser.getIcno());
        txtEmail.setText(SplashActivity.mUser.getEmail());
        txtName.setText(SplashActivity.mUser.getName());
        txtPhone.setText(SplashActivity.mUser.getPhone());

        btnSubmit.setOnClickListener(view -> MyProfileActivity.this.tryUpdateProfile());

        SpannableString content = new SpannableString(getString(R.string.change_password_ask));
        // The underline spans the whole string, from 0 to its length, so the text reads as a link.
        content.setSpan(new UnderlineSpan(), 0, getString(R.string.change_password_ask).length(), 0);
        this.txtChangePassword.setText(content);
        this.txtChangePassword.setOnClickListener(v -> startActivity(new Intent(this, UpdatePasswordActivity.class)));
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

    /**
     * Visibility is set at once and set again when each fade ends, so the final state holds even
     * if a fade is cut short. With show true the submit button is GONE, so it cannot be tapped a
     * second time during a request.
     */
    private void showProgress(final boolean show) {
        // config_shortAnimTime is the platform's short animation length in milliseconds.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
        this.btnSubmit.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MyProfileActivity.this.btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        this.txtChangePassword.setVisibility(show ? View.GONE : View.VISIBLE);
        this.txtChangePassword.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MyProfileActivity.this.txtChangePassword.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        this.pbProfile.setVisibility(show ? View.VISIBLE : View.GONE);
        this.pbProfile.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MyProfileActivity.this.pbProfile.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void tryUpdateProfile() {
        // Old errors are cleared first, so only the problems found in this pass stay marked.
        this.txtEmail.setError(null);
        this.txtName.setError(null);
        this.txtPhone.setError(null);

        String email = this.txtEmail.getText().toString();
        String name = this.txtName.getText().toString();
        String phone = this.txtPhone.getText().toString();

        // Every check runs instead of stopping at the first failure, so all bad fields get marked.
        // focusView ends on the last failing field in the order email, name, phone. For example,
        // an empty email plus a bad phone marks both and focuses the phone.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(email)) {
            this.txtEmail.setError("Email cannot be empty");
            focusView = this.txtEmail;
            cancel = true;
        }

        // An empty email also fails this pattern, so for that case this message replaces "Email
        // cannot be empty".
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.txtEmail.setError("Email address is not valid");
            focusView = this.txtEmail;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            this.txtName.setError(getString(R.string.name_is_empty));
            focusView = this.txtName;
            cancel = true;
        }

        // "0123456789" passes, while "60123456789" and "" fail.
        if (TextUtils.isEmpty(phone) || !validatePhone(phone)) {
            this.txtPhone.setError(getString(R.string.phone_is_not_valid));
            focusView = this.txtPhone;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) focusView.requestFocus();
        else SingletonRequest.getInstance(this).addToRequestQueue(updateProfile(email, name, phone));
    }

    /**
     * Only the "01" prefix is checked. Length and non-digit characters are not.
     */
    private static boolean validatePhone(String phone){
        return phone.startsWith("01");
    }

    private JsonObjectRequest updateProfile(final String email, final String name, final String phone) {
        String url = "https://apps.selfservice.example/selfsvc/modules/apps/api/update_user_v2.jsp";

        try {
            // Name and email are URL-encoded here, and getQuery() undoes appendQueryParameter's own
            // encoding, so "a b" goes out encoded once, as "a+b". Phone goes out as typed.
            url += "?" + new Uri.Builder()
                    .appendQueryParameter("userid", SplashActivity.mUser.getUserId().toString())
                    .appendQueryParameter("name", URLEncoder.encode(name, "UTF-8"))
                    .appendQueryParameter("phone", phone)
                    .appendQueryParameter("email", URLEncoder.encode(email, "UTF-8"))
                    .build()
                    .getQuery();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch is not expected to run. If it did,
            // url would go out without its query string.
            Sentry.captureException(e);
        }

        // The spinner appears as soon as the request is built. tryUpdateProfile queues it right
        // after.
        MyProfileActivity.this.showProgress(true);

        // POST with a null body, so every field travels in the query string.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            // 9: failed, 1: success, 8: no response
            int ret = 9;

            if (response != null) {
                try {
                    // getString returns the value as text whether it arrived as a string or as a
                    // nested object, so it is parsed again here.
                    JSONObject authResult = new JSONObject(response.getString("authResult"));

                    // Comparing toString() with "true" accepts both a boolean true and the string
                    // "true".
                    if (authResult.get("isSuccess").toString().equals("true")) {
                        // Both the auth check and updateProfileSuccess must read "true". Anything
                        // else leaves ret at 9 and shows the failure toast.
                        if (response.getString("updateProfileSuccess").equals("true")) {
                            ret = 1;

                            // Update user info
                            SplashActivity.mUser.setEmail(email);
                            // mUser changes only after the server confirms, and before the save
                            // task, which stores whatever mUser holds when it runs.
                            SplashActivity.mUser.setName(name);
                            SplashActivity.mUser.setPhone(phone);

                            // Save user info into database
                            MyProfileActivity.this.executeUpdateTask();
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or malformed JSON lands here with ret still 9, so the failure
                    // toast still shows and the spinner is still hidden.
                    e.printStackTrace();
                }
            } else ret = 8;

            if (ret == 9)
                Toast.makeText(MyProfileActivity.this, getString(R.string.update_profile_failed), Toast.LENGTH_LONG).show();
            else if (ret == 1)
                Toast.makeText(MyProfileActivity.this, getString(R.string.update_profile_success), Toast.LENGTH_LONG).show();
            else Toast.makeText(MyProfileActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();

            MyProfileActivity.this.showProgress(false);
        }, error -> {
            // An HTTP error shows its status code. A timeout gets its own message. An error that
            // has no response and is not a timeout shows no message but still restores the form.
            if (error.networkResponse != null) {
                Toast.makeText(MyProfileActivity.this, MyProfileActivity.this.getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof com.android.volley.TimeoutError) {
                Toast.makeText(MyProfileActivity.this, MyProfileActivity.this.getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
            MyProfileActivity.this.showProgress(false);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // This request authenticates with the user token, while the notification screen
                // sends the public token.
                headers.put("X-Web-Token", SplashActivity.mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        // Caching is off, so every submit reaches the server.
        request.setShouldCache(false);
        // Timeout and retry count come from CsGeneral. The backoff multiplier is Volley's default.
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    private void executeUpdateTask() {
        // The result is only logged, and the callback touches no views, so it can run off the main
        // thread.
        new UpdateUserTask(Db.getInstance(getApplicationContext())).executeAsync().thenAccept(result -> {
            if (result) Log.d("iSAINS", "User info updated into database.");
        });
    }

    /**
     * Being static, the task keeps no reference to the activity and can finish after the screen
     * closes.
     */
    private static class UpdateUserTask {
        private final AppDatabase db;

        public UpdateUserTask(AppDatabase db) {
            this.db = db;
        }

        public CompletableFuture<Boolean> executeAsync() {
            ExecutorService executor = Executors.newSingleThreadExecutor();

            return CompletableFuture.supplyAsync(() -> {
                try {
                    // Every stored user is deleted and then mUser is inserted, so the table ends
                    // up holding only the current user.
                    List<DsUser> existingUsers = db.userDao().getAllUsers();

                    for (DsUser user : existingUsers) {
                        db.userDao().delete(user);
                    }

                    db.userDao().insert(SplashActivity.mUser);

                    return true;
                } finally {
                    // The database is closed whether or not the delete and insert threw. An
                    // exception fails the future, so the thenAccept callback is skipped.
                    if (db != null) Db.CloseDb();
                }
            }, executor);
        }
    }
}
