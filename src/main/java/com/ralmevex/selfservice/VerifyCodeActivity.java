/*
 * Lets the user enter a verification code, check it with the server and, on success, open the
 * screen named by the NEXT extra. onCreate wires the two buttons to Volley requests built by
 * resendCode and checkVerification. Both requests go through the SingletonRequest queue, call
 * showProgress(true) when built and call showProgress(false) when answered. A five-minute
 * CountDownTimer keeps the resend button disabled and shows the time left; a successful resend
 * starts a new one in the shared countDownTimer field, which onDestroy cancels. Both requests use
 * the username and email from the launching Intent and the tokens held by SplashActivity.mUser, so
 * that user must already be set.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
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

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeActivity extends AppCompatActivity {

    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes, both at first and after each successful resend,
     * before resending is allowed again.
     */
    private final Integer TIME_TO_WAIT = 1000 * 60 * 5;

    private EditText txtCode;
    private Button btnSubmit;
    private Button btnResend;
    private ProgressBar pbSubmitCode;
    /** The resend countdown running now; cancelled when the screen is destroyed. */
    private CountDownTimer countDownTimer;

    //to get from param
    private String username;
    private String email;
    private String nextActivity;

    /**
     * The first is a format string filled with the zero-padded minute and second; the second is
     * the plain label shown once resending is allowed.
     */
    private String resendText0, resendText1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);

        pbSubmitCode = findViewById(R.id.pbSubmitCode);
        pbSubmitCode.setVisibility(View.GONE);

        txtCode = findViewById(R.id.txtCode);
        txtCode.requestFocus();

        resendText0 = getString(R.string.resendCode0);
        resendText1 = getString(R.string.resendCode1);

        btnResend = findViewById(R.id.btnResendCode);
        // Building the request also shows the spinner, so one click both prepares and queues one
        // resend.
        btnResend.setOnClickListener((view) -> {
            SingletonRequest.getInstance(VerifyCodeActivity.this).addToRequestQueue(resendCode());
        });
        // Stays disabled until the countdown's onFinish; meanwhile onTick replaces the label once
        // a second.
        btnResend.setEnabled(false);
        countDownTimer = new CountDownTimer(TIME_TO_WAIT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Example: 185000 ms left gives minute 3 and second 5, shown as "03" and "05".
                long minute = (millisUntilFinished / 60000);
                long second = (millisUntilFinished - minute * 60 * 1000) / 1000;
                // resendText0 receives the minute and the second as two strings, each padded to
                // two digits by %02d.
                btnResend.setText(String.format(resendText0, String.format("%02d", minute), String.format("%02d", second)));
            }

            @Override
            public void onFinish() {
                btnResend.setText(resendText1);
                btnResend.setEnabled(true);
            }
        }.start();

        // USERNAME and EMAIL go into the request URLs; NEXT picks the screen opened after a
        // verified code.
        Intent i = getIntent();
        username = i.getStringExtra("USERNAME");
        email = i.getStringExtra("EMAIL");
        nextActivity = i.getStringExtra("NEXT");


        btnSubmit = findViewById(R.id.btnSubmitCode);
        btnSubmit.setOnClickListener((view) -> {
            // showProgress(true), called while the request is built, hides this button until the
            // answer arrives, so a second submit cannot be queued in the meantime.
            SingletonRequest.getInstance(VerifyCodeActivity.this).addToRequestQueue(checkVerification());
        });


    }

    @Override
    protected void onDestroy() {
        // Stops whichever timer the field holds now, the first one or one started after a resend,
        // so it no longer updates the button of a destroyed screen.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /*
    * Shows the progress spinner and hides the submit and resend buttons.
    */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Each view's visibility is set at once and set again when its fade ends, so it matches
        // show after the animation.
        btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
        btnSubmit.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        btnResend.setVisibility(show ? View.GONE : View.VISIBLE);
        btnResend.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                btnResend.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });



        // The spinner gets the opposite visibility and alpha to the two buttons.
        pbSubmitCode.setVisibility(show ? View.VISIBLE : View.GONE);
        pbSubmitCode.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pbSubmitCode.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    //define retransmit verification code
    private JsonObjectRequest resendCode() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // Email and username both go in the encoded query string of the URL; the request sends no
        // JSON object (null below).
        uriBuilder.appendQueryParameter("email", email);
        uriBuilder.appendQueryParameter("username", username);
        String query = uriBuilder.build().getEncodedQuery();

        String url = "https://apps2.selfservice.example/selfsvc/modules/apps/api/renew_verification.jsp?" + query;

        showProgress(true);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                null,
                response -> {
                    // The screen may be gone (rotated or left) before the answer comes; its
                    // window can show no dialog then.
                    if (isFinishing() || isDestroyed()) return;

                    // 9 stays when authResult.isSuccess is not "true" or the JSON cannot be read,
                    // 8 marks a null response, and otherwise userRegistration.result picks the
                    // branch.
                    int result = 9;
                    if (response == null) {
                        result = 8;
                    } else {
                        try {
                            JSONObject authResult = new JSONObject(response.getString("authResult"));
                            if(authResult.get("isSuccess").toString().equals("true")) {
                                JSONObject registration = new JSONObject(response.getString("userRegistration"));
                                result = Integer.parseInt(registration.get("result").toString());
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }

                    switch(result) {
                        // Result 1 shows the confirm_code_send dialog with the email address and
                        // restarts the five-minute lock.
                        case 1:
                            AlertDialog.Builder builder = new AlertDialog.Builder(VerifyCodeActivity.this, R.style.MyAlertDialogStyle);
                            builder.setTitle(R.string.confirm_code_send);
                            builder.setMessage(String.format(getString(R.string.confirm_code_send_msg), email));
                            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                            btnResend.setEnabled(false);
                            // The previous timer has already finished here, because the resend
                            // button is enabled only in onFinish, so replacing the field leaves no
                            // other timer running.
                            countDownTimer = new CountDownTimer(TIME_TO_WAIT, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                    long minute = (millisUntilFinished / 60000);
                                    long second = (millisUntilFinished - minute * 60 * 1000) / 1000;
                                    btnResend.setText(String.format(resendText0, String.format("%02d", minute), String.format("%02d", second)));
                                }

                                @Override
                                public void onFinish() {
                                    btnResend.setText(resendText1);
                                    btnResend.setEnabled(true);
                                }
                            }.start();

                            break;
                        case 8:
                            Toast.makeText(VerifyCodeActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                            break;
                        // Any other result, 9 included, empties the code field and shows the
                        // resend-failed toast.
                        default:
                            txtCode.setText("");
                            Toast.makeText(VerifyCodeActivity.this, getString(R.string.alert_resend_failed), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Runs after every branch so the buttons come back whatever result arrived.
                    showProgress(false);
                },
                error -> {
                    // When a response came back, its status code is appended to the alertNetwork1
                    // text; a timeout gets its own toast; other errors only hide the spinner.
                    if (error.networkResponse != null) {
                        Toast.makeText(VerifyCodeActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(VerifyCodeActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }
                    showProgress(false);
                }) {

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();

                // A new random number and a key built from the user's uid and that number are made
                // each time getHeaders is called, so the X-API-Key is not fixed when the request
                // is created.
                String random = RandomNumber.generateRandomNumber().toString();
                String finalKey = FirstSvcToken.generateUidToken(SplashActivity.mUser.getUserUid(), random);

                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("X-API-Key", finalKey);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        // Caching is off for this request; the timeout and retry count come from CsGeneral, with
        // Volley's default backoff multiplier.
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonRequest;
    }

    //method call for check verification code, and return result
    private JsonObjectRequest checkVerification() {
        // The code is read from the field when the request is built, that is, at the moment of the
        // click. It travels in the form body (getBody below), the username in the URL.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter("username", username);
        String query = uriBuilder.build().getQuery();
        // Uri.Builder form-encodes the code as code=<value>, so characters such as '&' or spaces
        // in it are escaped.
        String body = new Uri.Builder().appendQueryParameter("code", txtCode.getText().toString())
                .build().getEncodedQuery();

        String url = "https://apps2.selfservice.example/selfsvc/modules/apps/api/check_verification.jsp?" + query;

        showProgress(true);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                null,
                response -> {
                    // The screen may be gone (rotated or left) before the answer comes; its
                    // window can show no dialog then.
                    if (isFinishing() || isDestroyed()) return;
                    // Uses the same result scheme as resendCode, but the number comes from the
                    // top-level verifyCodeResult field.
                    int result = 9;
                    if (response == null) {
                        result = 8;
                    } else {
                        try {
                            JSONObject authResult = new JSONObject(response.getString("authResult"));
                            if (authResult.get("isSuccess").toString().equals("true")) {
                               result = Integer.parseInt(response.get("verifyCodeResult").toString());
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }

                    // Only 1, 8 and 18 have a branch; any other result, such as 9, shows nothing
                    // and only hides the spinner.
                    switch(result) {
                        case 1:
                            //alert
                            AlertDialog.Builder builder = new AlertDialog.Builder(VerifyCodeActivity.this, R.style.MyAlertDialogStyle);
                            builder.setTitle(R.string.alert_user_verified1);
                            builder.setMessage(R.string.alert_user_verified1_msg);
                            // Navigation waits for the OK button. change_password passes the
                            // username, the email and the code still in txtCode to
                            // ChangePasswordActivity. list_accounts opens ListAccountActivity with
                            // NEXT set to dashboard. With any other value the dialog closes and
                            // this screen stays.
                            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                                //we check the next activity

                                if (nextActivity.equals("change_password")) {
                                    Intent i = new Intent(VerifyCodeActivity.this, ChangePasswordActivity.class);
                                    i.putExtra("USERNAME", username);
                                    i.putExtra("EMAIL", email);
                                    i.putExtra("VERIFIED_CODE", txtCode.getText().toString());
                                    startActivity(i);
                                    // finish removes this screen so that going back does not
                                    // return to code entry.
                                    finish();
                                } else if(nextActivity.equals("list_accounts")) {
                                    Intent i = new Intent(VerifyCodeActivity.this, ListAccountActivity.class);
                                    i.putExtra("NEXT", "dashboard");
                                    startActivity(i);
                                    finish();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        case 8:
                            Toast.makeText(VerifyCodeActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                            break;
                        case 18:
                            // Result 18 clears the field so a fresh code can be typed, then shows
                            // alertCodeNotValid.
                            txtCode.setText("");
                            Toast.makeText(VerifyCodeActivity.this, getString(R.string.alertCodeNotValid), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    showProgress(false);
                },
                error -> {
                    if (error.networkResponse != null) {
                        Toast.makeText(VerifyCodeActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(VerifyCodeActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }
                    showProgress(false);
                }) {

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                // Unlike resendCode, this request sends only the web token and no X-API-Key.
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Together with getBody, this makes Volley send the form body instead of the null
                // JSON body given to the constructor.
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // body was built when the request was created, so later edits to txtCode do not
                // change what a retry sends.
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonRequest;
    }
}
