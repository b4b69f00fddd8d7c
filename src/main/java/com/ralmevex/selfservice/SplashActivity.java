/*
 * Runs the launch screen: it colors the status bar, records message extras from the starting
 * intent, registers a notification channel, and reads Firebase Remote Config to decide whether to
 * offer a store update. After that choice, CheckState reads the stored user off the main thread
 * and returns one of three states. handleResult turns that state into a token check, a login with
 * saved credentials, or the anonymous sign-up chain (Firebase sign-in, ID token, FCM token, server
 * registration). Successful paths open LoginActivity or MainActivity and finish this screen;
 * failures end in a dialog that closes it. The user and account list live in public static fields
 * that outlive this activity.
 */
package com.ralmevex.selfservice;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsInfoDistrict;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import static java.util.concurrent.CompletableFuture.supplyAsync;

public class SplashActivity extends AppCompatActivity {

    // Log tag
    public static final String TAG = "iSAINS";

    /**
     * Set in onCreate before any sign-in call; setupNewPublicUser and getCurrentAnonymousUser
     * depend on it, so they must not run before onCreate.
     */
    private FirebaseAuth mAuth;
    /**
     * Built lazily by getFusedLocationClient and then reused; being static, it survives this
     * activity finishing.
     */
    private static FusedLocationProviderClient mFusedLocationClient;

    /**
     * Holds the application context rather than the activity, so it stays valid after this screen
     * finishes. It is null until the first onCreate assigns it.
     */
    private static Context appContext;

    /**
     * Remote Config keys. KEY_CURRENT_VERSION_CODE gets no in-app default below, so until the
     * server supplies it getLong returns 0, and an installed code of 0 or more is never below
     * that, so no update prompt appears.
     */
    private static final String KEY_UPDATE_REQUIRED = "ssvc_update_required";
    private static final String KEY_CURRENT_VERSION = "ssvc_current_version";
    private static final String KEY_CURRENT_VERSION_CODE = "ssvc_current_version_code";
    private static final String KEY_UPDATE_URL = "ssvc_store_url";

    // Current user
    public static DsUser mUser;

    /**
     * Registered accounts from the last successful tryLogin; this class assigns it only there, so
     * it stays null on the public-user paths here.
     */
    public static List<DsAccountInfo> mAccounts;

    /**
     * Message id taken from the launch intent as a string and parsed; 0 when the extra is absent,
     * null if onCreate sees no intent at all.
     */
    public static Integer extraMessageId;

    public static String extraMessageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(Color.parseColor("#ffb300"));

        Intent intent = getIntent();
        if (intent != null) {
            extraMessageType = intent.getStringExtra("messageType");
            // The extra arrives as a string, e.g. "42" becomes 42; a missing extra gives 0, and a
            // non-numeric value makes parseInt throw NumberFormatException here.
            extraMessageId = intent.getStringExtra("messageId") != null ? Integer.parseInt(Objects.requireNonNull(intent.getStringExtra("messageId"))) : 0;
        }

        // appContext is assigned inline before Firebase is initialized, so getInstance and
        // getFusedLocationClient work from this point, and the Firebase instances obtained below
        // come after initialization.
        FirebaseApp.initializeApp(appContext = getApplicationContext());
        mAuth = FirebaseAuth.getInstance();

        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // In-app default Remote Config values
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put(KEY_UPDATE_REQUIRED, false);
        remoteConfigDefaults.put(KEY_CURRENT_VERSION, "0.8");
        remoteConfigDefaults.put(KEY_UPDATE_URL, "https://play.google.com/store/apps/details?id=com.ralmevex.selfservice");
        // These defaults answer the getBoolean and getString calls below whenever no fetched value
        // has been activated; e.g. offline on a first run updateRequired reads false and startup
        // goes straight to executeCheckTask.
        mFirebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);
        mFirebaseRemoteConfig.fetch(60) // cache expiration in seconds
                .addOnCompleteListener(task -> {
                    // Only a successful fetch is activated. On failure the listener still
                    // continues with the previously active or default values, so a failed fetch
                    // does not stop startup.
                    if (task.isSuccessful()) {
                        Log.d(TAG, "remote config is fetched.");
                        mFirebaseRemoteConfig.activate();
                    }

                    Boolean updateRequired = mFirebaseRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED);
                    // Each branch ends in executeCheckTask except the Update button, which leaves
                    // for the store without resuming startup; an outdated app whose activity is
                    // already finishing gets neither.
                    if (updateRequired) {
                        Long currentVersionCode = mFirebaseRemoteConfig.getLong(KEY_CURRENT_VERSION_CODE);
                        String appUrl = mFirebaseRemoteConfig.getString(KEY_UPDATE_URL);
                        Long appVersionCode = getAppVersionCode(SplashActivity.this);

                        // Check if new version available or not
                        if (appVersionCode < currentVersionCode) {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(SplashActivity.this, R.style.MyAlertDialogStyle)
                                        .setTitle(R.string.new_version_available)
                                        .setMessage(R.string.please_update)
                                        .setPositiveButton(R.string.update, (dialog, which) -> redirectStore(appUrl))
                                        .setNegativeButton(R.string.no_thanks, (dialog, which) -> {
                                            executeCheckTask();
                                        })
                                        .create()
                                        .show();
                            }
                        } else {
                            executeCheckTask();
                        }
                    } else {
                        executeCheckTask();
                    }

                });

        // Notification channel
        final NotificationChannel channel;
        // Channels exist only on API 26 (O) and later. Re-creating a channel with the same id and
        // values does nothing, so running this on every launch is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("sains_noti_xv", "SAINS-NOTI", NotificationManager.IMPORTANCE_DEFAULT);
            final NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Before API 28 (P) only the int versionCode field is available; from P on getLongVersionCode
     * is used. If the package lookup fails the error goes to Sentry and 0 is returned, which
     * compares below any positive configured code.
     */
    private Long getAppVersionCode(Context context) {
        long result = 0;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } else {
                result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.e(TAG, Objects.requireNonNull(e.getMessage()));
            Sentry.captureException(e);
        }
        return result;
    }

    /**
     * Opens the URL with ACTION_VIEW; NEW_TASK lets the store or browser open in its own task.
     * This activity is not finished here.
     */
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * CheckState does its database work on its own thread; handleResult then runs on another new
     * single-thread executor, not on the main thread.
     */
    private void executeCheckTask() {
        new CheckState(SplashActivity.this)
                .executeAsync()
                .thenAcceptAsync(this::handleResult, Executors.newSingleThreadExecutor());
    }

    /**
     * Maps the three strings CheckState returns; any other value matches no case and nothing
     * happens.
     */
    private void handleResult(String goToPage) {
        switch (goToPage) {
            // PUBLIC is only returned after CheckState has set mUser with a token, which testUuid
            // needs for its uid and header.
            case "PUBLIC":
                SingletonRequest.getInstance(SplashActivity.this).addToRequestQueue(testUuid());
                break;
            case "CHECK_LOGIN_STATUS":
                // Check user login status
                SharedPreferences sharedPref = getSharedPreferences(getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // A logged value of 1 means credentials were saved; a missing key reads as 0 and
                // sends the user to LoginActivity.
                if (sharedPref.getInt("logged", 0) == 1) {

                    String ssUsername = sharedPref.getString("ss_username", "");
                    String ssPassword = sharedPref.getString("ss_password", "");

                    // The stored password is Base64 text; it is decoded to bytes and read as UTF-8
                    // before tryLogin sends it.
                    byte[] ssPasswordByte = Base64.decode(ssPassword, Base64.DEFAULT);
                    String ssPasswordString = new String(ssPasswordByte, StandardCharsets.UTF_8);

                    // Do Login
                    SingletonRequest.getInstance(SplashActivity.this).addToRequestQueue(tryLogin(ssUsername, ssPasswordString));
                } else {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                }
                break;
            case "SETUP_NEW_USER":
                // Create an anonymous user
                setupNewPublicUser();
                break;
        }
    }

    /*
     * Tests whether the stored public user is still authorized.
     */
    private JsonObjectRequest testUuid() {
        // The uid goes in the query string and the public token in the X-Web-Token header; both
        // come from mUser, so mUser must be set before the request is built and before Volley
        // reads its headers.
        String requestURL = "https://apps2.utility-portal.example/selfsvc/modules/alert/api/get_alert_info.jsp?";

        Uri.Builder parameters = new Uri.Builder()
                .appendQueryParameter("uuid", mUser.getUserUid());
        String query = parameters.build().getQuery();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestURL + query, null, response -> {
            // flag 9 means answered but not confirmed, 8 means no body, 1 means authorized. Either
            // success form counts: authResult.isSuccess reading as the string true, or a top-level
            // boolean isSuccess.
            int flag = 9;
            String errorMessage = "";

            if (response == null) {
                flag = 8;
            } else {
                // A malformed authResult throws before the later checks run, so the message is
                // never read and the flow ends in closeApplication.
                try {
                    if (response.has("authResult") && new JSONObject(response.getString("authResult")).get("isSuccess").toString().equals("true")) {
                        flag = 1;
                    }

                    if (response.has("isSuccess") && response.getBoolean("isSuccess")) {
                        flag = 1;
                    }

                    if (response.has("message")) {
                        errorMessage = response.getString("message");
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // Only the exact message Not Authorized without a success flag starts a fresh
            // registration; e.g. {"message":"Not Authorized"} leads to setupNewPublicUser,
            // {"isSuccess":true} to MainActivity, and {} or a null body to the closing dialog.
            if (flag == 9 && !errorMessage.equals("") && errorMessage.equals("Not Authorized")) {
                // Unauthorized connection, create a new public user.
                Log.i("TEST-UUID", errorMessage);
                setupNewPublicUser();
            } else if (flag == 1) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            } else {
                closeApplication();
            }
        }, error -> {
            // A timeout or an HTTP error carries no message.
            SentryLogcatAdapter.e("TEST-UUID", String.valueOf(error.getMessage()));
            closeApplication();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };

        // Caching is off so each launch asks the server again; timeout and retry count come from
        // CsGeneral with Volley's default backoff multiplier.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Signs in anonymously and registers a new public user.
     */
    public void setupNewPublicUser() {
        // mUser is replaced by an empty DsUser at once, so the earlier uid and token are dropped
        // even if sign-in later fails. The chain continues through getCurrentAnonymousUser,
        // getFcmToken and setPublicUser; a failed step calls closeApplication.
        mUser = new DsUser();
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, get current user information.
                        Log.d(TAG, "signInAnonymously:success");
                        getCurrentAnonymousUser();
                    } else {
                        // If sign in fails, display a message to the user.
                        SentryLogcatAdapter.w(TAG, "signInAnonymously:failure", task.getException());
                        Toast.makeText(SplashActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                        Sentry.captureMessage(Objects.requireNonNull(Objects.requireNonNull(task.getException()).getMessage()), SentryLevel.ERROR);

                        closeApplication();
                    }
                });
    }

    /**
     * Works on the user signed in by setupNewPublicUser. getIdToken(true) forces a fresh token
     * instead of a cached one; that token later authenticates setPublicUser. A missing user only
     * logs, while a failed task or empty result also shows a toast, and each ends in
     * closeApplication.
     */
    private void getCurrentAnonymousUser() {
        final FirebaseUser anoUser = mAuth.getCurrentUser();
        if (anoUser != null) {
            Log.i(TAG, "anonymous user id : " + anoUser.getUid());
            anoUser.getIdToken(true).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        String idToken = task.getResult().getToken();
                        Log.i(TAG, "idToken received");
                        getFcmToken(idToken);
                    } else {
                        Log.i(TAG, "getCurrentAnonymousUser:failure", task.getException());
                        Toast.makeText(SplashActivity.this, getString(R.string.unable_to_proceed_1), Toast.LENGTH_SHORT).show();

                        closeApplication();
                    }
                } else {
                    Log.i(TAG, "getCurrentAnonymousUser:failure", task.getException());
                    Toast.makeText(SplashActivity.this, getString(R.string.unable_to_generate_id_token), Toast.LENGTH_SHORT).show();

                    closeApplication();
                }
            });
        } else {
            Log.i(TAG, "get anonymous user failed");

            closeApplication();
        }
    }

    /**
     * Fetches this device's FCM registration token and queues setPublicUser with both tokens; the
     * FCM token is sent to the server as the token parameter.
     */
    private void getFcmToken(final String idToken) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                SentryLogcatAdapter.w(TAG, "Fetching FCM registration token failed", task.getException());

                closeApplication();
            } else {
                String fcmToken = task.getResult();
                Log.i(TAG, "New Token received");
                SingletonRequest.getInstance(SplashActivity.this).addToRequestQueue(setPublicUser(idToken, fcmToken));
            }
        });
    }

    /**
     * Create Unique Anonymous User
     *
     * @param idToken : User Id Token for Web Authentication
     * @return request that registers the public user
     */
    private JsonObjectRequest setPublicUser(final String idToken, String fcmToken) {
        String requestURL = "https://apps2.utility-portal.example/selfsvc/modules/apps/api/set_public_user.jsp";

        // Device version, model and manufacturer go in the query, with the manufacturer
        // upper-cased and blank when Build.MANUFACTURER is null. If encoding throws, the request
        // goes to the bare URL with no query.
        try {
            Uri.Builder parameters = new Uri.Builder()
                    .appendQueryParameter("token", fcmToken)
                    .appendQueryParameter("version", URLEncoder.encode("Android " + Build.VERSION.RELEASE + " API" + Build.VERSION.SDK_INT, "UTF-8"))
                    .appendQueryParameter("model", URLEncoder.encode(Build.MODEL, "UTF-8"))
                    .appendQueryParameter("manufacturer", URLEncoder.encode(Build.MANUFACTURER != null ? Build.MANUFACTURER.toUpperCase() : "", "UTF-8"));
            String query = parameters.build().getQuery();

            requestURL += "?" + query;
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestURL, null, response -> {
            DsUser newUser = new DsUser();
            int flag = 9;

            if (response == null) {
                flag = 8;
            } else {
                try {
                    // Success needs authResult.isSuccess to read true and a user object with
                    // userUid and publicToken; a missing field throws JSONException, flag stays 9
                    // and the dialog appears. A null body gives flag 8 with the same end.
                    if (new JSONObject(response.getString("authResult")).get("isSuccess").toString().equals("true")) {
                        JSONObject jsonUser = new JSONObject(response.getString("user"));

                        newUser.setUserUid(jsonUser.getString("userUid"));
                        newUser.setPublicToken(jsonUser.getString("publicToken"));

                        flag = 1;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // The local save runs in the background and is not awaited; mUser is set right away so
            // it holds the new uid and token before LoginActivity starts, and UpdateState assigns
            // it again when the save finishes.
            if (flag == 1) {
                Log.i(TAG, "Public user created : " + newUser.getUserUid());
                // Now we store new public user info in local database
                executeUpdateTask(newUser);
                mUser = newUser;

                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                Log.i(TAG, "Failed to create new public id");

                closeApplication();
            }
        }, error -> {
            // networkResponse is null for timeouts and connection failures, so the status-code
            // toast shows only when the server answered; every error here ends in
            // closeApplication.
            error.printStackTrace();
            if (error.networkResponse != null) {
                Log.i("PPS", new String(error.networkResponse.data));
                Toast.makeText(SplashActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError) {
                Toast.makeText(SplashActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }

            closeApplication();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // This header carries the fresh Firebase ID token, since no public token exists
                // yet at this point.
                headers.put("X-Web-Token", idToken);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Its OK button finishes this activity; nothing here ends the process.
     */
    private void closeApplication() {
        // The screen may be gone (rotated or left) before a failure comes; its window can show
        // no dialog then.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        mBuilder.setTitle(R.string.unable_to_proceed_title);
        mBuilder.setMessage(R.string.unable_to_proceed_1);
        mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> finish());
        mBuilder.create().show();
    }

    /**
     * Saves the user through UpdateState on its own thread. UpdateState returns true even after
     * catching an error, so this log line appears whether or not the save worked.
     */
    private void executeUpdateTask(DsUser user) {
        new UpdateState(Db.getInstance(this), user)
                .executeAsync()
                .thenAccept(result -> Log.i(TAG, "Finally public user info saved in local database : " + user.getUserUid()));
    }

    /*
     * Login to myAccount page
     */
    private JsonObjectRequest tryLogin(String username, String password) {
        // Signs in again with saved credentials. The username and current public uid go in the
        // query and the public token from mUser in the header, so mUser must already be loaded by
        // CheckState.
        String requestURL = "https://apps2.utility-portal.example/selfsvc/modules/apps/api/set_login.jsp?";

        Uri.Builder parameters = new Uri.Builder()
                .appendQueryParameter("username", username)
                .appendQueryParameter("uuid", mUser.getUserUid());
        String query = parameters.build().getQuery();
        // The password travels in the form body (getBody below), not in the URL.
        String body = new Uri.Builder()
                .appendQueryParameter("password", password)
                .build().getEncodedQuery();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestURL + query, null, response -> {
            DsUser newUser = null;
            // flag 9 (answered without success, or a parse error) goes to LoginActivity; 8 (no
            // body) shows a toast, then LoginActivity; 1 goes to MainActivity.
            int flag = 9;

            if (response == null) {
                flag = 8;
            } else {
                try {
                    JSONObject jsonResult = new JSONObject(response.getString("authResult"));

                    if (jsonResult.get("isSuccess").toString().equals("true")) {
                        newUser = GsonParser.getGsonParser().fromJson(jsonResult.getString("profile"), DsUser.class);
                        if (newUser != null) {
                            // When the profile's uid differs from the stored public uid it is
                            // overwritten, so the saved user keeps the uid this device registered
                            // with.
                            if (!newUser.getUserUid().equals(mUser.getUserUid())) {
                                newUser.setUserUid(mUser.getUserUid());
                            }
                        }

                        Type listType = new TypeToken<ArrayList<DsAccountInfo>>() {
                        }.getType();
                        // registeredAccounts is read before mUser and mAccounts are assigned, so
                        // if that key is missing the JSONException leaves both fields unchanged
                        // and flag at 9, sending the user to LoginActivity.
                        List<DsAccountInfo> registeredAccounts = GsonParser.getGsonParser().fromJson(response.getString("registeredAccounts"), listType);

                        // User login test successful
                        mUser = newUser;
                        mAccounts = registeredAccounts;

                        // Now we store new public user info in local database
                        executeUpdateTask(newUser);

                        flag = 1;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            if (flag == 9) {
                // Login failed, move to login page
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else if (flag == 1) {
                mUser = newUser;
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                Toast.makeText(SplashActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }, error -> {
            if (error.networkResponse != null) {
                Toast.makeText(SplashActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError) {
                Toast.makeText(SplashActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
            // Signing in again failed, as when the answer is empty: the user signs in on Login.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }

            // Matches the form body from getBody, replacing the JSON content type that
            // JsonObjectRequest would otherwise declare.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            // The body string is built once when the request is created, so each retry sends the
            // same bytes.
            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Synchronized so concurrent first calls create a single client. It uses appContext, so it
     * must not run before a SplashActivity onCreate has stored it.
     */
    public static synchronized FusedLocationProviderClient getFusedLocationClient() {
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getInstance());
        }

        return mFusedLocationClient;
    }

    /**
     * Returns the application context stored in onCreate, or null before that.
     */
    public static Context getInstance() {
        return appContext;
    }

    /**
     * Picks the startup path from local data on a new single-thread executor. Order: a corrupted
     * database is deleted and SETUP_NEW_USER returned; otherwise the stored user is read, with a
     * fallback to the public token kept in SharedPreferences; SETUP_NEW_USER is the default.
     */
    public static class CheckState {

        private final Context context;

        public CheckState(Context context) {
            this.context = context;
        }

        public CompletableFuture<String> executeAsync() {
            ExecutorService executor = Executors.newSingleThreadExecutor();

            return supplyAsync(() -> {
                AppDatabase db = Db.getInstance(context);
                try {
                    if (Db.isDatabaseCorrupted()) {
                        Db.CloseDb();
                        // After the database file is deleted no local user remains, so the fresh
                        // registration path is returned without reading further.
                        context.deleteDatabase("poket");
                        db = Db.getInstance(context);

                        return "SETUP_NEW_USER";
                    }
                } catch (IOException e) {
                    // An IOException from the corruption check is only logged; the normal read
                    // below still runs.
                    SentryLogcatAdapter.e("DB-CHECK", Objects.requireNonNull(e.getMessage()));
                }

                String userState = "SETUP_NEW_USER";

                try {
                    mUser = db.userDao().getUser();
                    SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    // A missing row, or one without a token, falls back to the copy kept in
                    // SharedPreferences; e.g. with ss_public_token saved, PUBLIC is returned even
                    // when the database row was lost. With no saved token the state stays
                    // SETUP_NEW_USER.
                    if (mUser == null || mUser.getPublicToken() == null) {
                        String pToken, uUid;

                        pToken = sharedPref.getString("ss_public_token", "");
                        uUid = sharedPref.getString("ss_user_uid", "");

                        if (!pToken.isEmpty()) {
                            mUser = new DsUser();
                            mUser.setPublicToken(pToken);
                            mUser.setUserUid(uUid);

                            userState = "PUBLIC";
                        }

                    } else {
                        // Copies the database token and uid into SharedPreferences on each launch,
                        // so the fallback above has them if the database row is later lost.
                        SharedPreferences.Editor editor = sharedPref.edit();

                        editor.putString("ss_public_token", mUser.getPublicToken());
                        editor.putString("ss_user_uid", mUser.getUserUid());
                        editor.apply();

                        // A row with a userId goes to CHECK_LOGIN_STATUS, where the saved
                        // credentials decide; without one the user continues as public.
                        if (mUser.getUserId() != null) {
                            userState = "CHECK_LOGIN_STATUS";
                        } else {
                            userState = "PUBLIC";
                        }
                    }

                } catch (Exception e) {
                    // Any exception keeps the state reached so far, SETUP_NEW_USER if it came
                    // before a branch; the finally block runs CloseDb on every path through this
                    // try.
                    Sentry.captureMessage(Objects.requireNonNull(e.getMessage()), SentryLevel.ERROR);
                } finally {
                    Db.CloseDb();
                }

                return userState;
            }, executor);
        }

    }

    /**
     * Replaces the stored user and seeds district rows on a new single-thread executor; the future
     * always completes with true, even when an exception was caught and only logged.
     */
    public static class UpdateState {

        private final AppDatabase db;
        private final DsUser user;

        public UpdateState(AppDatabase db, DsUser user) {
            this.db = db;
            this.user = user;
        }

        public CompletableFuture<Boolean> executeAsync() {
            ExecutorService executor = Executors.newSingleThreadExecutor();

            return supplyAsync(() -> {
                try {
                    // Update User
                    if (db.userDao() != null) {
                        // Delete old Data
                        List<DsUser> users = db.userDao().getAllUsers();
                        // Every existing user row is deleted first, so afterwards no older user
                        // row remains beside the one inserted next.
                        for (DsUser u : users) {
                            db.userDao().delete(u);
                        }

                        db.userDao().insert(user);
                    }

                    // In DsInfoDistrict Table
                    if (db.infoDistrictDao() != null) {
                        List<DsInfoDistrict> infoDistricts = db.infoDistrictDao().getInfoDistricts();
                        // Districts are seeded only into an empty table: ids "0" to "6", each
                        // marked selected, and the device subscribes to FCM topics district0 to
                        // district6. Later calls find rows and change neither the rows nor the
                        // subscriptions.
                        if (infoDistricts.size() == 0) {
                            for (int i = 0; i < 7; i++) {
                                DsInfoDistrict dsInfoDistrict = new DsInfoDistrict();

                                dsInfoDistrict.setDistrictId(String.valueOf(i));
                                dsInfoDistrict.setIsSelected(1);

                                infoDistricts.add(dsInfoDistrict);
                                db.infoDistrictDao().insert(dsInfoDistrict);

                                // Subscribe to all district
                                FirebaseMessaging.getInstance().subscribeToTopic("district" + i);
                            }
                        }
                    }

                    // Set User
                    mUser = user;
                } catch (Exception e) {
                    SentryLogcatAdapter.e("DB-UPDATE", Objects.requireNonNull(e.getMessage()));
                } finally {
                    Db.CloseDb();
                }

                return true;
            }, executor);
        }

    }

}
