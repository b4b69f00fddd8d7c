/*
 * Lets a user ask for a password-reset code by email: the typed address is checked locally, then
 * sent as a query parameter in a POST through the shared Volley queue. While the request runs, the
 * reset button is swapped for a progress bar. The response handler decodes nested JSON strings
 * into a numeric result, then either confirms the send and moves to VerifyCodeActivity with the
 * user name and email, or shows the server's message or a generic alert. Each request's headers
 * carry a fresh random code that is also stored on the shared user object held by SplashActivity.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.utils.FirstSvcToken;
import com.ralmevex.selfservice.utils.RandomNumber;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    private static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    private TextView txtEmail;
    private Button btnReset;
    private ProgressBar pbReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        txtEmail = findViewById(R.id.fp_email);
        btnReset = findViewById(R.id.btnReset);
        pbReset = findViewById(R.id.pbReset);
        pbReset.setVisibility(View.GONE);

        // Pressing the keyboard's Done action submits the same way as the button; returning true
        // consumes that action, while other actions fall through to default handling.
        txtEmail.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                performResetPassword();
                return true;
            }
            return false;
        });

        btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(view -> performResetPassword());
    }

    private static boolean validateEmail(String emailStr) {

        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        return matcher.find();

    }

    /**
     * On an empty or malformed address it puts an error on the field and focuses it, sending
     * nothing; only a valid address builds and queues the request.
     */
    private void performResetPassword() {
        boolean cancel = false;
        View focusView = null;

        // Read the entered email address.
        String emailStr = txtEmail.getText().toString();

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailStr)) {
            txtEmail.setError("Email cannot be empty");
            focusView = txtEmail;
            cancel = true;
        }else if(!validateEmail(emailStr)){
            txtEmail.setError("Email address is not valid");
            focusView = txtEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // proceed to reset password
            SingletonRequest.getInstance(this).addToRequestQueue(sendVerificationCode(emailStr));
        }

    }

    /**
     * Swaps the reset button and the progress bar, fading each over the platform's short animation
     * time. Visibility is set at once and again when the fade ends, so the final state holds after
     * the animation. The hidden button also keeps a second request from being started while one is
     * running.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        btnReset.setVisibility(show ? View.GONE : View.VISIBLE);
        btnReset.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                btnReset.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        pbReset.setVisibility(show ? View.VISIBLE : View.GONE);
        pbReset.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pbReset.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private JsonObjectRequest sendVerificationCode(final String emailStr){
        String url = "https://apps2.utility-portal.example/selfsvc/modules/apps/api/renew_verification_v2.jsp?" +
                new Uri.Builder()
                        .appendQueryParameter("email", emailStr)
                        .build().getEncodedQuery();

        // Shown as soon as the request is built, before it is queued; both listeners hide it
        // again.
        showProgress(true);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    // The screen may be gone (rotated or left) before the answer comes; its
                    // window can show no dialog then.
                    if (isFinishing() || isDestroyed()) return;
                    String userNameStr = "";
                    // Result codes: 9 is the default for any failure or unsuccessful reply, 8
                    // marks a null response, and on success the server's userRegistration result
                    // replaces it, where 1 means the code was sent.
                    int result = 9;
                    if (response == null) {
                        result = 8;
                    } else {
                        try {
                            // authResult, userRegistration and user arrive as JSON strings inside
                            // the response and are parsed again; a missing key or bad text throws
                            // JSONException, which is reported to Sentry and leaves result at 9.
                            JSONObject authResult = new JSONObject(
                                    response.getString("authResult"));
                            if (authResult.get("isSuccess").toString().equals("true")) {
                                JSONObject userRegister = new JSONObject(
                                        response.getString("userRegistration"));
                                JSONObject user = new JSONObject(
                                        response.getString("user"));
                                userNameStr = user.getString("userName");
                                result = Integer.parseInt(userRegister.get("result").toString());
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }

                    if(result==1) {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(ForgotPasswordActivity.this, R.style.MyAlertDialogStyle);
                        builder.setTitle(R.string.confirm_code_send);
                        builder.setMessage(String.format(getString(R.string.confirm_code_send_msg), emailStr));
                        // Copied into an effectively final local so the button lambda can capture
                        // it.
                        String finalUserNameStr = userNameStr;
                        builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                            // VerifyCodeActivity receives the user name, the email and NEXT set to
                            // change_password; this screen finishes so Back does not return to it.
                            Intent intent = new Intent(ForgotPasswordActivity.this, VerifyCodeActivity.class);
                            intent.putExtra("USERNAME", finalUserNameStr);
                            intent.putExtra("EMAIL", emailStr);
                            intent.putExtra("NEXT", "change_password");
                            startActivity(intent);
                            finish();
                        });
                        builder.create().show();
                    }else if(result==8){
                        Toast.makeText(ForgotPasswordActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                    }else{
                        String msg = "";
                        // Reached only with a non-null response, since 8 was handled above; the
                        // message is read again from authResult, and if it is missing msg stays
                        // empty and the generic alert toast is shown instead.
                        try {
                            JSONObject authResult = new JSONObject(
                                    response.getString("authResult"));

                            msg=authResult.getString("message");
                        } catch (JSONException je) {
                            Sentry.captureException(je);
                        }

                        if(!msg.equals("")){
                            // Only this exact server text is replaced by one that points to the
                            // customer hotline; any other message is shown as received.
                            if(msg.equals("Multiple username detected using same email address. Please contact our support for assistance.")){
                                msg = "Multiple username detected using same email address. Please contact customer hotline service for assistance.";
                            }
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(ForgotPasswordActivity.this, R.style.MyAlertDialogStyle);
                            builder.setTitle("Unable to proceed");
                            builder.setMessage(msg);
                            builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {

                            });
                            builder.create().show();
                        }else{
                            Toast.makeText(ForgotPasswordActivity.this,getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                        }

                    }

                    // Runs on every path past the activity check, including after a dialog is
                    // shown; the early return for a finishing or destroyed activity skips it.
                    showProgress(false);
                }, error -> {
                    // A reply with an HTTP status shows that code after the alert text, and a
                    // timeout gets its own toast; other failures show nothing but still restore
                    // the button.
                    if (error.networkResponse != null) {
                        Toast.makeText(ForgotPasswordActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(ForgotPasswordActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }
                    showProgress(false);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                // A new random code is made each time headers are built and stored on the shared
                // SplashActivity.mUser, replacing any earlier one; the X-API-Key token is derived
                // from the user UID and this same code, so the two stay in step.
                String vCode = RandomNumber.generateRandomNumber().toString();
                String uidToken = FirstSvcToken.generateUidToken(SplashActivity.mUser.getUserUid(), vCode);
                SplashActivity.mUser.setVerificationCode(vCode);
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("X-API-Key", uidToken);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };

        // Not cached, so every reset attempt reaches the server; timeout and retry count come from
        // CsGeneral, with Volley's default backoff multiplier.
        request.setShouldCache(false);
        // Set the RetryPolicy
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT.intValue(), CsGeneral.VOLLEY_RETRY.intValue(), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

}
