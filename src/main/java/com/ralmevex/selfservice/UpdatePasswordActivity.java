/*
 * Starts a password change by asking the server to e-mail a verification code to the signed-in
 * user. The request is sent as soon as the screen opens, using the username and e-mail from
 * SplashActivity.mUser. Building the headers stores a new random number on that shared user and
 * derives the API key from it. The response picks one of two paths: on success a dialog leads on
 * to VerifyCodeActivity, and every other outcome closes the screen after any message.
 */
package com.ralmevex.selfservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.FirstSvcToken;
import com.ralmevex.selfservice.utils.RandomNumber;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened from My profile to change the signed-in user's password. ChangePasswordActivity needs a
 * code the server has sent by email, so this asks for one for the signed-in user (as LoginActivity
 * does for an unverified device) and hands over to VerifyCodeActivity with NEXT "change_password",
 * which then opens ChangePasswordActivity.
 */
public class UpdatePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);

        DsUser user = SplashActivity.mUser;
        // The request goes out as soon as the screen opens; the layout is all the user sees while
        // it runs.
        SingletonRequest.getInstance(this).addToRequestQueue(sendVerificationCode(user.getUserName(), user.getEmail()));
    }

    private JsonObjectRequest sendVerificationCode(final String username, final String email) {
        // Uri.Builder percent-encodes both values; the POST carries no body, so these query
        // parameters are all the server receives.
        String query = new Uri.Builder()
                .appendQueryParameter("email", email)
                .appendQueryParameter("username", username)
                .build().getEncodedQuery();
        String url = "https://apps2.selfservice.example/selfsvc/modules/apps/api/renew_verification.jsp?" + query;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    // 1 = code sent, 8 = no response, 9 = failed
                    int result = 9;
                    // A null response counts as no answer (8), which later shows the network
                    // alert.
                    if (response == null) {
                        result = 8;
                    } else {
                        try {
                            JSONObject authResult = new JSONObject(response.getString("authResult"));
                            if (authResult.get("isSuccess").toString().equals("true")) {
                                // On success the outcome code comes from the nested
                                // "userRegistration" object's "result" field; only 1 continues to
                                // verification.
                                result = Integer.parseInt(new JSONObject(response.getString("userRegistration")).get("result").toString());
                            } else {
                                // A refusal shows the server's message and leaves result at 9, so
                                // the screen just closes.
                                Toast.makeText(this, authResult.get("message").toString(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }
                    if (result == 1) {
                        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                                .setTitle(R.string.confirm_code_send)
                                .setMessage(String.format(getString(R.string.confirm_code_send_msg), email))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    // VerifyCodeActivity gets the username and e-mail to check the
                                    // code against, and NEXT "change_password" tells it what to
                                    // open after a correct code.
                                    Intent i = new Intent(this, VerifyCodeActivity.class);
                                    i.putExtra("USERNAME", username);
                                    i.putExtra("EMAIL", email);
                                    i.putExtra("NEXT", "change_password");
                                    startActivity(i);
                                    // The dialog cannot be cancelled, so OK is the only way on,
                                    // and this screen closes behind the next one.
                                    finish();
                                }).create().show();
                    } else {
                        if (result == 8) {
                            Toast.makeText(this, getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                        }
                        // Every outcome other than 1 closes the screen, so the user lands back on
                        // the screen that opened it.
                        finish();
                    }
                },
                error -> {
                    if (error.networkResponse != null) {
                        Toast.makeText(this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }
                    // Network errors also close the screen after showing the status code or the
                    // timeout message.
                    finish();
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The random number is stored on the shared user and also mixed into the API key
                // with the user's uid, so the stored code and the key sent here belong together.
                String random = RandomNumber.generateRandomNumber().toString();
                SplashActivity.mUser.setVerificationCode(random);
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("X-API-Key", FirstSvcToken.generateUidToken(SplashActivity.mUser.getUserUid(), random));
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        // Uncached, with the app-wide timeout and retry count from CsGeneral.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }
}
