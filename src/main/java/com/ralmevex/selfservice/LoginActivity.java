/*
 * Runs the username/password sign-in screen and the chain of network calls behind it, sharing
 * state through the static mUser and mAccounts fields of SplashActivity, which the requests read
 * and the responses replace. A login request (tryLogin) either opens MainActivity, asks the server
 * to e-mail a verification code, or, when the server answers "Not Authorized", signs in
 * anonymously with Firebase. That last path then fetches an ID token and an FCM token, registers a
 * new public user and logs in again with reLogin. A successful login replaces the stored user row
 * in the local database on a background thread and, if "remember" is ticked, writes the
 * credentials to shared preferences. showProgress swaps the buttons for a spinner while a request
 * is in flight.
 */
package com.ralmevex.selfservice;

import static com.ralmevex.selfservice.SplashActivity.mAccounts;
import static com.ralmevex.selfservice.SplashActivity.mUser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.FirstSvcToken;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.RandomNumber;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;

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

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity {

    public final static String TAG = "iSAINS-LOGIN";
    /**
     * Intent extra key under which the register button passes a JSON-serialised DsUser to
     * SetupActivity.
     */
    private static final String TEMP_USER = "TempUser";

    // UI references.
    private AutoCompleteTextView mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;
    private Button mSignInButton;
    private TextView mForgotPassword;
    private Button mRegisterNew;
    private TextView mContinueAs;
    /**
     * Assigned at the end of onCreate and used only by the anonymous sign-in path, so that path
     * must not run before onCreate completes.
     */
    private FirebaseAuth mAuth;

    /**
     * Builds the form and wires its listeners; every later step reads the shared mUser, so the
     * screen refuses to start without it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mUser is a static filled by SplashActivity; if the process was recreated without it, the
        // code sends the user back to the splash screen and stops here, before any view is
        // inflated.
        if (mUser == null) {
            startActivity(new Intent(LoginActivity.this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        // Set up the login form.
        mUsernameView = findViewById(R.id.username);

        // The keyboard's Next action moves focus to the password field instead of leaving it to
        // the default handling.
        mUsernameView.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_NEXT) {
                mPasswordView.requestFocus();
                return true;
            }
            return false;
        });

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener((v, id, event) -> {
            // IME_NULL covers the hardware Enter key, so both the soft-keyboard Done action and
            // Enter submit the form.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                mSignInButton.requestFocus();
                attemptLogin();
                return true;
            }
            return false;
        });

        mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(view -> attemptLogin());

        mProgressView = findViewById(R.id.login_progress);

        mRegisterNew = findViewById(R.id.btn_reg_new);
        // Only the uid and public token of the current device user are copied, so SetupActivity
        // receives a user with no profile fields set.
        mRegisterNew.setOnClickListener(view -> {
            DsUser user = new DsUser();
            user.setUserUid(mUser.getUserUid());
            user.setPublicToken(mUser.getPublicToken());
            Intent i = new Intent(LoginActivity.this, SetupActivity.class);
            i.putExtra(TEMP_USER, GsonParser.getGsonParser().toJson(user));
            startActivity(i);
        });

        mForgotPassword = findViewById(R.id.forgot_password);
        mForgotPassword.setOnClickListener(view -> {
            startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
        });

        mContinueAs = findViewById(R.id.continue_as);
        // Skips the login and opens MainActivity with whatever mUser already holds.
        mContinueAs.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        });

        // Firebase must be initialised before FirebaseAuth.getInstance is called on the next line.
        FirebaseApp.initializeApp(this);
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid Username, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Guards against a tap arriving after the shared user has been cleared, since tryLogin
        // reads mUser for the uuid parameter and the header.
        if (mUser == null) {
            return;
        }

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            // The password is checked before the username, so when both are empty this assignment
            // wins and focus lands on the username field, the first one on the form.
            focusView = mUsernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // send the login request to the server
            SingletonRequest.getInstance(LoginActivity.this).addToRequestQueue(tryLogin());
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Fade the login form out and the progress spinner in, or the reverse.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends; the second set puts the final
        // state in place after the alpha animation finishes. Each call replaces the previous
        // animation listener on the view, so after rapid show/hide calls the latest value of show
        // is the one applied.
        mSignInButton.setVisibility(show ? View.GONE : View.VISIBLE);
        mSignInButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mSignInButton.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mForgotPassword.setVisibility(show ? View.GONE : View.VISIBLE);
        mForgotPassword.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mForgotPassword.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mRegisterNew.setVisibility(show ? View.GONE : View.VISIBLE);
        mRegisterNew.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRegisterNew.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mContinueAs.setVisibility(show ? View.GONE : View.VISIBLE);
        mContinueAs.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mContinueAs.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });


        // The spinner runs the reverse of the buttons: it is shown and faded to alpha 1 when show
        // is true.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }

    //   Login via api
    private JsonObjectRequest tryLogin() {
        // The base URL already ends with '?', so the query string is simply appended.
        String URL = "https://apps2.selfservice.example/selfsvc/modules/apps/api/set_login.jsp?";
        // parameters
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("username", mUsernameView.getText().toString())
                .appendQueryParameter("uuid", mUser.getUserUid());
        String query = builder.build().getQuery();
        URL = URL + query;
        // The password travels in the form body (getBody below), not in the URL.
        final String body = new Uri.Builder()
                .appendQueryParameter("password", mPasswordView.getText().toString())
                .build().getEncodedQuery();

        // show progress bar
        showProgress(true);

        // The listener reads the response twice: first the nested "authResult" object, then
        // top-level "isSuccess" and "message" keys, which can override what the first pass set.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, null,
                authenticate -> {
                    DsUser user = null;
                    String message = "";
                    // 1 = logged in, 7 = verification code needed, 8 = no response, 9 = login failed
                    int queryResult = 9;
                    // Treated as "no response" (8), which leads to the network-error toast below.
                    if (authenticate == null) {
                        queryResult = 8;
                    } else {
                        try {
                            if (authenticate.has("authResult")) {
                                JSONObject authResultObject = new JSONObject(authenticate.getString("authResult"));
                                // load user json
                                if (authResultObject.get("isSuccess").toString().equals("true")) {
                                    // Setup Registered User
                                    user = GsonParser.getGsonParser().fromJson(authResultObject.getString("profile"), DsUser.class);
                                    // The server profile is kept, but its uid is forced to the uid
                                    // already held on the device, so the local identity survives
                                    // the login.
                                    if (!user.getUserUid().equals(mUser.getUserUid())) {
                                        user.setUserUid(mUser.getUserUid());
                                    }

                                    // List of Registered Accounts
                                    Type typeAccounts = new TypeToken<ArrayList<DsAccountInfo>>() {
                                    }.getType();
                                    // The account list comes from the top level of the response,
                                    // not from inside "authResult".
                                    List<DsAccountInfo> registeredAccounts = GsonParser.getGsonParser().fromJson(authenticate.getString("registeredAccounts"), typeAccounts);

                                    // set onto mUser
                                    mUser = user;
                                    mAccounts = registeredAccounts;
                                    // The database write starts before "verifyCodeResult" is read,
                                    // so the stored user is replaced even when the login then
                                    // needs a verification code (7).
                                    executeUpdateTask(user, registeredAccounts);

                                    // check verification code result
                                    String verificationCodeResultString = authenticate.getString("verifyCodeResult");
                                    // Any positive number counts as verified: "3" gives 3 > 0, so
                                    // result 1 (open the main screen); "0" or "-1" gives 7 (send a
                                    // code).
                                    queryResult = Integer.parseInt(verificationCodeResultString) > 0 ? 1 : 7;
                                } else {
                                    message = authResultObject.getString("message");
                                }
                            }

                            try {
                                // A top-level isSuccess of true forces result 1 even when
                                // "authResult" was absent; in that case user stays null and is
                                // what gets assigned to mUser below.
                                if (authenticate.has("isSuccess") && authenticate.getBoolean("isSuccess")) {
                                    queryResult = 1;
                                }
                                if (authenticate.has("message")) {
                                    message = authenticate.getString("message");
                                }
                            } catch (JSONException e) {
                                Sentry.captureException(e);
                            }

                        } catch (JSONException e) {
                            // A JSONException anywhere in the first pass jumps here, skipping the
                            // top-level checks and leaving the result at 9, even if mUser and
                            // mAccounts were already replaced a few lines earlier.
                            Sentry.captureException(e);
                        }

                    }
                    // Result 9 is a refusal: a server message is shown, except "Not Authorized",
                    // which starts public-user creation; with no message at all a generic alert is
                    // shown and reported.
                    if (queryResult == 9) {
                        if (!message.equals("")) {
                            // Starts the anonymous sign-in chain that ends in reLogin; reLogin
                            // only shows this message as a toast, so a second refusal does not
                            // start the chain again.
                            if (message.equals("Not Authorized")) {
                                Log.i(TAG, message);
                                setupNewPublicUser();
                            } else {
                                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                            Sentry.captureMessage("tryLogin error", SentryLevel.ERROR);
                        }
                        mPasswordView.requestFocus();
                    } else if (queryResult == 1) {
                        mUser = user;
                        Log.d("iSAINS", "Logged in user : " + (user != null ? user.getUserUid() : ""));
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else if (queryResult == 7) {
                        // The verification request shows the spinner while it is built, but the
                        // showProgress(false) at the end of this listener runs right after and
                        // hides it again while that request is still pending.
                        mUser = user;
                        // send code to the email
                        SingletonRequest.getInstance(LoginActivity.this).addToRequestQueue(sendVerificationCode(user.getUserName(), user.getEmail()));
                    } else {
                        // Reached for 8 and for any other value the response produced.
                        Toast.makeText(LoginActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                    }
                    // end progress bar
                    showProgress(false);
                }, error -> {
            // Error handling
            if (error.networkResponse != null) {
                // The status-code toast and the timeout toast can both appear; for errors with
                // neither a response nor a timeout only the spinner is hidden.
                Toast.makeText(LoginActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError) {
                Toast.makeText(LoginActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
            // end progress bar
            showProgress(false);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Headers are built when Volley sends the request, so the token comes from mUser
                // at that moment, not when the request was created.
                params.put("X-Web-Token", mUser.getPublicToken());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Declares the body as form data so that the "password=..." string from getBody is
                // read as a form field.
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Returns the form string captured when the request was built, so later edits to
                // the password field do not change it.
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };

        // set retry policy
        jsonObjectRequest.setShouldCache(false);
        // Caching is turned off above so each attempt reaches the server; the timeout and retry
        // count come from CsGeneral with Volley's default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    /**
     * Replaces the stored user in the local database, then reassigns the shared statics and saves
     * the remember-me data. thenAccept runs on the thread that completes the future, normally the
     * executor's worker thread, and only when the task returned true; if the task throws, the
     * callback is skipped.
     */
    private void executeUpdateTask(final DsUser user, final List<DsAccountInfo> registeredAccounts) {
        new UpdateStateTask(Db.getInstance(getApplicationContext()), user).executeAsync().thenAccept(result -> {
            // Check the result and perform subsequent actions
            if (result) {
                Log.i("iSAINS", "Logged in and updated room db: " + user.getUserUid());
                mUser = user;
                mAccounts = registeredAccounts;
                setIntoOwnPreference();
            }
        });
    }

    /**
     * Saves the login for the next start only when the "remember" box is ticked; when it is not
     * ticked, nothing is written and earlier saved values stay as they are.
     */
    private void setIntoOwnPreference() {
        String encodedString = "";
        CheckBox checkBox = findViewById(R.id.cbRemember);
        if (checkBox.isChecked()) {
            byte[] dataToEncode = mPasswordView.getText().toString().getBytes(StandardCharsets.UTF_8);
            // The password is stored as Base64 of its UTF-8 bytes; Base64.DEFAULT ends the output
            // with a newline.
            encodedString = Base64.encodeToString(dataToEncode, Base64.DEFAULT);

            SharedPreferences sharedPref = this.getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Always 1 here, because this code only runs inside the isChecked branch.
            editor.putInt("logged", checkBox.isChecked() ? 1 : 0);
            editor.putString("ss_username", mUsernameView.getText().toString());
            editor.putString("ss_password", encodedString);
            editor.apply();
        }
    }

    // Send Verification Code to email to verify device
    private JsonObjectRequest sendVerificationCode(final String username, final String email) {
        // Asks the server to e-mail a fresh verification code for the given username and address,
        // then offers the code-entry screen.
        String URL = "https://apps2.selfservice.example/selfsvc/modules/apps/api/renew_verification.jsp?";
        // parameters
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("email", email)
                .appendQueryParameter("username", username);
        // Unlike tryLogin, the encoded form of the query is appended, so characters such as '@' in
        // the e-mail are percent-escaped.
        String query = builder.build().getEncodedQuery();
        URL = URL + query;

        // show progress bar
        showProgress(true);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, null,
                register -> {
                    // The screen may be gone (rotated or left) before the answer comes; its
                    // window can show no dialog then.
                    if (isFinishing() || isDestroyed()) return;
                    // 1 = code sent, 8 = no response
                    int registerResult = 9;
                    // Defaults: 9 means nothing useful came back and produces no dialog or toast
                    // of its own; 8 means the listener got null.
                    if (register == null) {
                        registerResult = 8;
                    } else {
                        try {
                            JSONObject regResp = new JSONObject(register.getString("authResult"));
                            if (regResp.get("isSuccess").toString().equals("true")) {
                                JSONObject jsonObject = new JSONObject(register.getString("userRegistration"));
                                // The server's "result" number inside "userRegistration" decides
                                // the outcome; only 1 opens the confirmation dialog, and other
                                // numbers just hide the spinner.
                                registerResult = Integer.parseInt(jsonObject.get("result").toString());
                            } else {
                                // A refused request shows the server's message, and the result
                                // stays 9.
                                Toast.makeText(LoginActivity.this, regResp.get("message").toString(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }

                    }
                    // The early return above also skips showProgress(false), which is left undone
                    // for a screen that is closing.
                    if (registerResult == 1) {
                        new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogStyle)
                                .setTitle(R.string.confirm_code_send)
                                .setMessage(String.format(getString(R.string.confirm_code_send_msg), email))
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    // Continue to code verification
                                    Intent i = new Intent(LoginActivity.this, VerifyCodeActivity.class);
                                    // VerifyCodeActivity receives the username, the e-mail and a
                                    // "NEXT" value of "list_accounts"; this screen finishes once
                                    // it has started.
                                    i.putExtra("USERNAME", username);
                                    i.putExtra("EMAIL", email);
                                    i.putExtra("NEXT", "list_accounts");
                                    startActivity(i);
                                    finish();
                                }).create().show();
                    } else if (registerResult == 8) {
                        Toast.makeText(LoginActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                    }
                    // end progress bar
                    showProgress(false);
                }, error -> {
            // Error handling
            if (error.networkResponse != null) {
                Toast.makeText(LoginActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError) {
                Toast.makeText(LoginActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
            // end progress bar
            showProgress(false);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String generatedRandomNumber = RandomNumber.generateRandomNumber().toString();
                // Each call draws a new random number, signs it with the user's uid for the
                // X-API-Key header and keeps it on mUser, so the stored verification code is
                // always the one from the latest header set.
                String token = FirstSvcToken.generateUidToken(mUser.getUserUid(), generatedRandomNumber);
                mUser.setVerificationCode(generatedRandomNumber);
                params.put("X-Web-Token", mUser.getPublicToken());
                params.put("X-API-Key", token);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        // set retry policy
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    /**
     * Replaces every stored user row with the given user, off the main thread, and reports true
     * when done.
     */
    private static class UpdateStateTask {
        private final AppDatabase db;
        private final DsUser user;

        public UpdateStateTask(AppDatabase db, DsUser user) {
            this.db = db;
            this.user = user;
        }

        public CompletableFuture<Boolean> executeAsync() {
            // A new single-thread executor is created for each call, so each database update runs
            // on its own worker thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            return CompletableFuture.supplyAsync(() -> {
                try {
                    // Replace the stored users with this user
                    List<DsUser> users = db.userDao().getAllUsers();
                    // Deleting all rows before the insert leaves exactly one stored user when the
                    // insert succeeds.
                    for (DsUser u : users) db.userDao().delete(u);
                    db.userDao().insert(user);
                    return true;
                } finally {
                    // Db.CloseDb is called whether the work succeeds or throws; an exception still
                    // completes the future exceptionally, so callers using thenAccept see nothing.
                    if (db != null) Db.CloseDb();
                }
            }, executor);
        }
    }

    /**
     * First step of public-user creation: anonymous Firebase sign-in, then
     * getCurrentAnonymousUser, getFcmToken, setPublicUser and finally reLogin. Each step shows the
     * spinner again, and each failure hides it.
     */
    public void setupNewPublicUser() {
        // show progress bar
        showProgress(true);
        // Passing the activity scopes the listener to it, so Firebase drops the callback when the
        // activity stops.
        mAuth.signInAnonymously().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                // Sign in success, continue with the anonymous user
                Log.d(TAG, "signInAnonymously:success");
                getCurrentAnonymousUser();
            } else {
                // If sign in fails, display a message to the user.
                SentryLogcatAdapter.w(TAG, "signInAnonymously:failure", task.getException());
                Toast.makeText(LoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                // requireNonNull throws if the failed task has no exception or the exception has
                // no message, so this report line depends on both being present.
                Sentry.captureMessage(Objects.requireNonNull(Objects.requireNonNull(task.getException()).getMessage()), SentryLevel.ERROR);
                // end progress bar
                showProgress(false);
            }
        });
    }

    /**
     * Reads the signed-in anonymous user and requests a fresh ID token, which setPublicUser later
     * sends as the X-Web-Token header.
     */
    private void getCurrentAnonymousUser() {
        // show progress bar
        showProgress(true);

        // The user is signed in
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // getCurrentUser can be null if the sign-in did not persist; the chain then stops with
        // only a log line and the spinner hidden.
        if (currentUser != null) {
            // Get the UID of the anonymous user
            String uid = currentUser.getUid();
            Log.i(TAG, "anonymous user id : " + uid);
            // Generate the ID Token
            currentUser.getIdToken(true)
                    .addOnCompleteListener(task -> {
                        // getIdToken(true) forces a refresh, so the token is newly issued rather
                        // than taken from the cache.
                        if (task.isSuccessful()) {
                            // A successful task with no result still stops the chain, with its own
                            // message.
                            if (task.getResult() != null) {
                                // Get the ID Token
                                String idToken = task.getResult().getToken();
                                Log.i(TAG, "idToken received");
                                // Fetch the FCM token
                                getFcmToken(idToken);
                            } else {
                                Log.i(TAG, "getCurrentAnonymousUser:failure", task.getException());
                                Toast.makeText(LoginActivity.this, getString(R.string.unable_to_proceed_1), Toast.LENGTH_SHORT).show();
                                // end progress bar
                                showProgress(false);
                            }
                        } else {
                            // Handle error
                            Log.i(TAG, "getCurrentAnonymousUser:failure", task.getException());
                            Toast.makeText(LoginActivity.this, getString(R.string.unable_to_generate_id_token), Toast.LENGTH_SHORT).show();
                            // end progress bar
                            showProgress(false);
                        }
                    });
        } else {
            Log.i(TAG, "get anonymous user failed");
            // end progress bar
            showProgress(false);
        }
    }

    /**
     * Fetches this device's FCM registration token and, once it arrives, queues setPublicUser with
     * both tokens; the ID token is only passed through.
     */
    private void getFcmToken(final String idToken) {
        // show progress bar
        showProgress(true);

        // get new fcm token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // Without an FCM token the chain ends here, with the spinner hidden and no
                    // message shown to the user.
                    if (!task.isSuccessful()) {
                        SentryLogcatAdapter.w(TAG, "Fetching FCM registration token failed", task.getException());
                        // end progress bar
                        showProgress(false);
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    // The token is logged in full at info level.
                    Log.i(TAG, "New Token : " + token);
                    // create new public user
                    SingletonRequest.getInstance(LoginActivity.this).addToRequestQueue(setPublicUser(idToken, token));
                });
    }

    // Create a public user
    private JsonObjectRequest setPublicUser(final String idToken, String fcmToken) {
        // show progress bar
        showProgress(true);

        // parameters
        String URL = "https://apps2.selfservice.example/selfsvc/modules/apps/api/set_public_user.jsp";
        // Three values are URL-encoded by URLEncoder before being added; appendQueryParameter
        // encodes them again and getQuery decodes once, so the URL carries the URLEncoder form.
        // For example, a model "A B" becomes "A+B", which the builder escapes to "A%2BB", and
        // getQuery turns back into "A+B". The manufacturer is upper-cased, and a null one is sent
        // as an empty value.
        try {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("token", fcmToken)
                    .appendQueryParameter("version", URLEncoder.encode("Android " + android.os.Build.VERSION.RELEASE + " API" + Build.VERSION.SDK_INT, "UTF-8"))
                    .appendQueryParameter("model", URLEncoder.encode(android.os.Build.MODEL, "UTF-8"))
                    .appendQueryParameter("manufacturer", URLEncoder.encode(android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER.toUpperCase() : "", "UTF-8"));
            String query = builder.build().getQuery();
            URL = URL + "?" + query;
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }
        // On success only the uid and public token are read from the returned "user" object; any
        // other shape leaves success false.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, null,
                response -> {
                    boolean success = false;
                    DsUser u = new DsUser();
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getString("authResult"));
                            if (jsonObject.get("isSuccess").toString().equals("true")) {
                                jsonObject = new JSONObject(response.getString("user"));
                                u.setUserUid(jsonObject.getString("userUid"));
                                u.setPublicToken(jsonObject.getString("publicToken"));
                                success = true;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }
                    if (success) {
                        // save data in local database
                        Log.i(TAG, "Public user created : " + u.getUserUid());
                        // The new public user is saved through SplashActivity's update task and,
                        // rather than replacing mUser, its uid and token are copied into it so
                        // that other holders of the same object see them.
                        executeUpdateTask(u);
                        mUser.setUserUid(u.getUserUid());
                        mUser.setPublicToken(u.getPublicToken());
                        // reLogin reads mUser when it builds its URL and headers, so it must be
                        // queued after the two assignments above to send the new uid and token.
                        SingletonRequest.getInstance(LoginActivity.this).addToRequestQueue(reLogin()); // retry login with the new public user
                    } else {
                        Log.i(TAG, "Failed to create new public id");
                        // end progress bar
                        showProgress(false);
                    }
                }, error -> {
            // Error handling
            error.printStackTrace();
            // The raw error body is logged, decoded with the platform default charset.
            if (error.networkResponse != null) {
                Log.i(TAG, new String(error.networkResponse.data));
                Toast.makeText(LoginActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError) {
                Toast.makeText(LoginActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
            // end progress bar
            showProgress(false);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Here the Firebase ID token, not mUser's public token, is sent as the X-Web-Token
                // header.
                params.put("X-Web-Token", idToken);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        // set retry policy
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    /**
     * Overload used for the public user: saves it with SplashActivity.UpdateState and logs once
     * the future completes normally, whatever boolean it returned.
     */
    private void executeUpdateTask(final DsUser user) {
        new SplashActivity.UpdateState(Db.getInstance(this), user).executeAsync().thenAccept(result ->
                Log.i(TAG, "Finally public user info saved in local database : " + user.getUserUid()));
    }

    //   Login via api
    private JsonObjectRequest reLogin() {
        // Same request and response handling as tryLogin, run after a public user has been
        // created; the username and password are read from the form again at this point.
        String URL = "https://apps2.selfservice.example/selfsvc/modules/apps/api/set_login.jsp?";
        // parameters
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("username", mUsernameView.getText().toString())
                .appendQueryParameter("uuid", mUser.getUserUid());
        // The uuid here is the new public uid that setPublicUser just copied into mUser.
        String query = builder.build().getQuery();
        URL = URL + query;
        // The password travels in the form body (getBody below), not in the URL.
        final String body = new Uri.Builder()
                .appendQueryParameter("password", mPasswordView.getText().toString())
                .build().getEncodedQuery();

        // show progress bar
        showProgress(true);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, null,
                authenticate -> {
                    DsUser user = null;
                    String message = "";
                    // 1 = logged in, 7 = verification code needed, 8 = no response, 9 = login failed
                    int queryResult = 9;
                    if (authenticate == null) {
                        queryResult = 8;
                    } else {
                        try {
                            if (authenticate.has("authResult")) {
                                JSONObject authResultObject = new JSONObject(authenticate.getString("authResult"));
                                // load user json
                                if (authResultObject.get("isSuccess").toString().equals("true")) {
                                    // Setup Registered User
                                    user = GsonParser.getGsonParser().fromJson(authResultObject.getString("profile"), DsUser.class);
                                    // The returned profile again takes the device's current uid,
                                    // which is now the public user's uid.
                                    if (!user.getUserUid().equals(mUser.getUserUid())) {
                                        user.setUserUid(mUser.getUserUid());
                                    }

                                    // List of Registered Accounts
                                    Type typeAccounts = new TypeToken<ArrayList<DsAccountInfo>>() {
                                    }.getType();
                                    List<DsAccountInfo> registeredAccounts = GsonParser.getGsonParser().fromJson(authenticate.getString("registeredAccounts"), typeAccounts);

                                    // set onto mUser
                                    mUser = user;
                                    mAccounts = registeredAccounts;
                                    executeUpdateTask(user, registeredAccounts);

                                    // check verification code result
                                    String verificationCodeResultString = authenticate.getString("verifyCodeResult");
                                    queryResult = Integer.parseInt(verificationCodeResultString) > 0 ? 1 : 7;
                                } else {
                                    message = authResultObject.getString("message");
                                }
                            }

                            try {
                                if (authenticate.has("isSuccess") && authenticate.getBoolean("isSuccess")) {
                                    queryResult = 1;
                                }
                                if (authenticate.has("message")) {
                                    message = authenticate.getString("message");
                                }
                            } catch (JSONException e) {
                                Sentry.captureException(e);
                            }

                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }

                    }
                    // Unlike tryLogin, every server message, "Not Authorized" included, is only
                    // shown as a toast, so the public-user chain runs at most once per tap.
                    if (queryResult == 9) {
                        if (!message.equals("")) {
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                            Sentry.captureMessage("tryLogin error", SentryLevel.ERROR);
                        }
                        mPasswordView.requestFocus();
                    } else if (queryResult == 1) {
                        mUser = user;
                        Log.d("iSAINS", "Logged in user : " + (user != null ? user.getUserUid() : ""));
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else if (queryResult == 7) {
                        mUser = user;
                        // send code to the email
                        SingletonRequest.getInstance(LoginActivity.this).addToRequestQueue(sendVerificationCode(user.getUserName(), user.getEmail()));
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                    }
                    // end progress bar
                    showProgress(false);
                }, error -> {
            // Error handling
            if (error.networkResponse != null) {
                Toast.makeText(LoginActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError) {
                Toast.makeText(LoginActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
            // end progress bar
            showProgress(false);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Sends the public token that setPublicUser copied into mUser just before queuing
                // this request.
                params.put("X-Web-Token", mUser.getPublicToken());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };

        // set retry policy
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }
}
