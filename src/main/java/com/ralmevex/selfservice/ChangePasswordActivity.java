/*
 * Sets a new password after a code check, using the username, email and verification code passed
 * in the launching Intent. changePassword checks the two fields locally and, only when both pass,
 * queues the POST built by tryChangePassword. The response handler turns the server's result into
 * a dialog or a toast, and showProgress swaps the submit button for a spinner while the request
 * runs. After a success the same button is rewired to close the screen.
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
import android.widget.EditText;
import android.widget.ProgressBar;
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

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * These are read once from the Intent in onCreate and sent unchanged with the request; none is
     * checked for null here.
     */
    private String username, email, verifyCode;
    private EditText urPassword, urConfirmPassword;
    private Button btnSubmit;
    private ProgressBar pbNewPassword;
    /**
     * Accepts only letters and digits, in either case because of CASE_INSENSITIVE, and needs at
     * least one letter and one digit. The anchors make it test the whole string, and length is
     * checked separately.
     */
    private static final Pattern VALID_PASSWORD =
            Pattern.compile("^(?=.*[A-Z])(?=.*[0-9])[A-Z0-9]+$", Pattern.CASE_INSENSITIVE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Intent intent = getIntent();
        this.username = intent.getStringExtra("USERNAME");
        this.email = intent.getStringExtra("EMAIL");
        this.verifyCode = intent.getStringExtra("VERIFIED_CODE");

        urPassword = findViewById(R.id.urNewPassword);
        // Next on the keyboard moves to the confirm field. Done, or Enter (IME_NULL), on the
        // confirm field does what the submit button does, and nothing while it is hidden.
        urPassword.setOnEditorActionListener((v, actionId, event) ->{
            if(actionId == EditorInfo.IME_ACTION_NEXT){
                urConfirmPassword.requestFocus();
                return true;
            }

            return false;
        });
        urConfirmPassword = findViewById(R.id.urNewConfirmPassword);
        urConfirmPassword.setOnEditorActionListener((v, actionId, event) ->{
            if(actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                if (btnSubmit.getVisibility() == View.VISIBLE) btnSubmit.performClick();
                return true;
            }

            return false;
        });

        pbNewPassword = findViewById(R.id.pbNewPassword);
        // Hidden at start so that only the submit button shows.
        pbNewPassword.setVisibility(View.GONE);

        btnSubmit = findViewById(R.id.btnSubmitNewPassword);
        btnSubmit.setOnClickListener(v -> changePassword());
    }

    /**
     * An empty string fails, since the pattern needs at least one letter and one digit. "abc12345"
     * passes.
     */
    private boolean validatePassword(final String pwd){
        Matcher matcher = VALID_PASSWORD .matcher(pwd);
        return matcher.find();
    }
    /**
     * Sets only a minimum of 8 characters; there is no upper bound.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 8;
    }
    /**
     * Shows exactly one of the button and the spinner, and each end listener reapplies the final
     * state after its fade.
     */
    private void showProgress (final boolean show){
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
        btnSubmit.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        pbNewPassword.setVisibility(show ? View.VISIBLE : View.GONE);
        pbNewPassword.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pbNewPassword.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }
    private void changePassword(){
        boolean cancel = false;
        View focusView = null;

        // Reset errors.
        urPassword.setError(null);
        urConfirmPassword.setError(null);
        // Store values at the time of the change attempt.
        String _chgPassword = urPassword.getText().toString();
        String _confirmPassword = urConfirmPassword.getText().toString();

        // Both checks write to urPassword, so the later message wins. "ab12" fails the length
        // check and passes the pattern, keeping the length error. "ab!" fails both and shows the
        // pattern error. An empty password skips the length check but fails the pattern.
        if (!TextUtils.isEmpty(_chgPassword) && !isPasswordValid(_chgPassword)) {
            urPassword.setError(getString(R.string.error_invalid_password));
            focusView = urPassword;
            cancel = true;
        }
        if (!validatePassword(_chgPassword)) {
            urPassword.setError(getString(R.string.error_invalid_password1));
            focusView = urPassword;
            cancel = true;
        }
        // An empty confirmation does not match either. Focus goes to the last field that failed.
        if (!_confirmPassword.equals(_chgPassword)){
            urConfirmPassword.setError(getString(R.string.error_confirm_password));
            focusView = urConfirmPassword;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Nothing is sent while any check fails.
            SingletonRequest.getInstance(this).addToRequestQueue(tryChangePassword());
        }
    }

    /**
     * The username and email travel as URL query parameters; the code and the new password in the
     * POST's form body.
     */
    private JsonObjectRequest tryChangePassword(){
        String hostUrl = "https://apps.waterportal.example/selfsvc/modules/apps/api/change_password.jsp?";
        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter("username",this.username).appendQueryParameter("email",this.email);
        String queryStr = query.build().getEncodedQuery();
        // The body is form-encoded by getEncodedQuery and sent as UTF-8 bytes by getBody. The
        // password is read from the field again here, at build time.
        String body = new Uri.Builder().appendQueryParameter("code",this.verifyCode)
                .appendQueryParameter("password",urPassword.getText().toString())
                .build().getEncodedQuery();

        // The spinner replaces the button when the request is built. Both handlers restore it,
        // except after the early return for a closed screen.
        showProgress(true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                hostUrl + queryStr,null,
                response -> {
                    // The screen may be gone (rotated or left) before the answer comes; its
                    // window can show no dialog then.
                    if (isFinishing() || isDestroyed()) return;
                    // retVal stays 9 on a server-side failure or malformed JSON. A value of 1
                    // means the password changed, 8 a null response, and 18 a bad or expired code.
                    // Other values show nothing beyond the server's own message.
                    int retVal = 9;

                    try {
                        if(response!=null) {
                            // authResult arrives as a JSON string inside the response, so it is
                            // parsed a second time.
                            JSONObject authResult = new JSONObject(response.getString("authResult"));

                            if (authResult.get("isSuccess").toString().equals("true")) {
                                retVal = Integer.parseInt(response.get("verifyCodeResult").toString());
                            } else
                                Toast.makeText(this,authResult.get("message").toString(),Toast.LENGTH_SHORT).show();
                        } else
                            retVal = 8;
                    }catch (JSONException je) {
                        retVal = 9;
                        Sentry.captureException(je);
                    }

                    // On success the button turns into a way back to login and a dialog offers the
                    // same; both only finish this screen.
                    if(retVal==1){
                        btnSubmit.setText(R.string.go_to_login);
                        btnSubmit.setOnClickListener(v -> finish());
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);

                        builder.setTitle(R.string.password_changed);
                        builder.setMessage(R.string.password_changed_msg);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> finish());

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (retVal == 8)
                        Toast.makeText(this, getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                    else if (retVal == 18)
                        Toast.makeText(this, "Invalid code or code has expired.", Toast.LENGTH_SHORT).show();

                    showProgress(false);
                },
                error -> {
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
                // Each time Volley builds the headers, a fresh random number is made and stored on
                // the shared user object. The token derived from it and the user's uid goes in
                // X-API-Key.
                String qID = RandomNumber.generateRandomNumber().toString(),
                        encQID = FirstSvcToken.generateUidToken(SplashActivity.mUser.getUserUid(), qID);

                SplashActivity.mUser.setVerificationCode(qID);
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                // first svc token
                headers.put("X-API-Key", encQID);
                // getBodyContentType below gives the same type, and Volley uses that for the body.
                headers.put("Content-Type","application/x-www-form-urlencoded");
                headers.put("charset","utf-8");

                return headers;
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
        // Caching is off, and the retry policy uses the app-wide timeout and retry count.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }
}
