/*
 * Shows one account's number, nickname and address, and lets the user rename it, remove it, or
 * register or cancel EB for it. onCreate reads the user and the account from intent extras, fills
 * the views and wires each button to queue a Volley POST through SingletonRequest. Each request
 * factory first hides the action buttons behind the progress bar, and its response handler turns
 * the reply into a status code, shows a toast and puts the buttons back. After a successful change
 * the handler queues getAccount, which reloads the account list into SplashActivity.mAccounts and
 * replaces mAccount with the fresh record. All requests send the token from mUser, skip the Volley
 * cache and share one retry policy.
 */
package com.ralmevex.selfservice;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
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
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountActivity extends AppCompatActivity {

    private Button btnUpdate;
    private Button btnRemove;
    private TextView urAccountNo;
    private EditText urAccountNickname;
    private ProgressBar progressBar2;
    /**
     * Set once in onCreate from the appsUser extra and read by every request, including the token
     * header, so it stays null when that extra is absent.
     */
    private DsUser mUser = null;
    /**
     * Starts as the record passed in the accountInfo extra, and getAccount replaces it with the
     * server's fresh copy after each successful change. The EB flags read from it decide which EB
     * button is hidden or shown again.
     */
    private DsAccountInfo mAccount = null;
    private Button btnRegisterEb;
    private Button btnCancelEb;
    /**
     * Label that is made visible only after the server confirms the account was removed.
     */
    private TextView txtRemoved;

    /**
     * Intent extra keys; each extra must carry a JSON string that GsonParser can map onto DsUser
     * or DsAccountInfo.
     */
    private static final String APPS_USER = "appsUser";
    private static final String ACCOUNT_INFO = "accountInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.btn_edit_acc);
        setContentView(R.layout.activity_edit_account);

        // A missing extra leaves the field null rather than failing, and the update and remove
        // listeners check mUser for null before queueing.
        if (getIntent().getStringExtra(APPS_USER) != null)
            mUser = GsonParser.getGsonParser().fromJson(getIntent().getStringExtra(APPS_USER), DsUser.class);
        if (getIntent().getStringExtra(ACCOUNT_INFO) != null)
            mAccount = GsonParser.getGsonParser().fromJson(getIntent().getStringExtra(ACCOUNT_INFO), DsAccountInfo.class);

        urAccountNo = findViewById(R.id.lblAccountNo);
        urAccountNickname = findViewById(R.id.urAccountNickname);
        TextView urAddress = findViewById(R.id.lblAddress);
        // The views are filled only when an account arrived, so with no extra the labels keep
        // whatever text the layout gives them.
        if (mAccount != null) {
            urAccountNo.setText(mAccount.getAccountNo());
            urAccountNickname.setText(mAccount.getAccNickname());
            urAddress.setText(mAccount.getAddress());
        }

        txtRemoved = findViewById(R.id.txtRemoved);

        progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setVisibility(View.GONE);
        btnUpdate = findViewById(R.id.btnUpdate);
        btnRemove = findViewById(R.id.btnRemove);
        btnRegisterEb = findViewById(R.id.btnRegEb);
        btnCancelEb = findViewById(R.id.btnCancelEb);

        // An empty nickname is replaced with the account number before sending, so the field shows
        // the number and the update request carries it as the nickname. For example, a blank field
        // on account 1234 sends nickname=1234.
        btnUpdate.setOnClickListener(view -> {
            if (urAccountNickname.getText().toString().isEmpty())
                urAccountNickname.setText(urAccountNo.getText().toString());

            if (mUser != null) {
                SingletonRequest.getInstance(this).addToRequestQueue(editAccount(mUser, urAccountNo.getText().toString(), urAccountNickname.getText().toString()));
            }
        });

        // Removal goes through a confirmation dialog, and only OK queues the request. Cancel's
        // empty listener just lets the dialog close.
        btnRemove.setOnClickListener(view -> {
            if (urAccountNickname.getText().toString().isEmpty()) {
                urAccountNickname.setText(urAccountNo.getText().toString());
            }
            if (mUser != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                alertDialog.setTitle(R.string.confirm_remove_title);
                alertDialog.setMessage(R.string.confirm_remove_msg);
                // The account number is read from the label when OK is pressed, and the request
                // factory runs at that moment, so the spinner appears only after confirmation.
                alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> SingletonRequest.getInstance(this).addToRequestQueue(removeAccount(mUser, urAccountNo.getText().toString())));
                alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> {
                });
                alertDialog.create().show();
            }
        });

        // At most one EB button is made visible here. When both flags are true, register wins and
        // cancel stays as the layout left it.
        if (mAccount.isCanRegisterEB()) {
            btnRegisterEb.setVisibility(View.VISIBLE);
        } else if (mAccount.isCanCancelEB()){
            btnCancelEb.setVisibility(View.VISIBLE);
        }

        // Both EB requests take the account number and ownership from mAccount at click time, so
        // after a getAccount refresh they use the updated record.
        btnRegisterEb.setOnClickListener(view -> SingletonRequest.getInstance(this).addToRequestQueue(subscribeEb(mUser, mAccount.getAccountNo(), mAccount.getOwnership())));
        btnCancelEb.setOnClickListener(view -> SingletonRequest.getInstance(this).addToRequestQueue(cancelEb(mUser, mAccount.getAccountNo())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes this screen instead of using the default menu handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds, but does not queue, the nickname update request, and hides the action buttons as a
     * side effect. Calling it without queueing the result would leave the spinner showing with no
     * handler to clear it.
     */
    private JsonObjectRequest editAccount(final DsUser user, final String acc_no, final String nickname) {
        String url = "https://apps2.utility-portal.example/selfsvc/modules/accounts/api/add_account.jsp";
        String query = "";
        try {
            // The nickname is run through URLEncoder with UTF-8 before the builder adds it. If
            // that throws, the catch logs to Sentry and the URL is sent without any query.
            query = new Uri.Builder()
                    .appendQueryParameter("userid", user.getUserId().toString())
                    .appendQueryParameter("icno", user.getIcno())
                    .appendQueryParameter("acc_no", acc_no)
                    .appendQueryParameter("nickname", URLEncoder.encode(nickname, "UTF-8"))
                    .appendQueryParameter("mode", "update")
                    .build().getQuery();
            url = url + "?" + query;
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }

        // Only the EB buttons the current account's flags allow are hidden, matching what the
        // handlers later show again.
        progressBar2.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        if (mAccount.isCanRegisterEB()) {
            btnRegisterEb.setVisibility(View.GONE);
        }
        if (mAccount.isCanCancelEB()) {
            btnCancelEb.setVisibility(View.GONE);
        }

        // The request body is null, and every parameter travels in the URL query even though the
        // method is POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    JSONObject jAuthResult = null, jCrudAccount = null;
                    // 1 = success, 8 = no response, 9 = error
                    int status = 8;
                    String message = "";

                    if (response != null) {
                        try {
                            // Using getString and then new JSONObject accepts the field either as
                            // a nested object or as a JSON-encoded string, because org.json
                            // returns an object's JSON text from getString.
                            jAuthResult = new JSONObject(response.getString("authResult"));
                            // Comparing the toString form lets isSuccess arrive either as the
                            // boolean true or as the string "true".
                            if (jAuthResult.get("isSuccess").toString().equals("true")) {
                                jCrudAccount = new JSONObject(response.getString("crudAccount"));

                                // The operation's own result code becomes the status. A code other
                                // than 1, 8 or 9 matches no branch below, so no toast appears,
                                // although the UI is still restored. For example, result 2 ends
                                // silently with the buttons back.
                                status = Integer.parseInt(jCrudAccount.get("result").toString());
                                message = jCrudAccount.get("notifyMessage").toString();
                            }
                            else {
                                status = 9;
                                message = jAuthResult.get("message").toString();
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                            status = 9;
                            message = getString(R.string.common_error);
                        }
                    }
                    // A null response keeps the default status 8, which shows the network alert. A
                    // missing or mistyped field falls to status 9 with the generic error text.
                    if (status == 9) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        // A successful update reloads the account list, so
                        // SplashActivity.mAccounts and mAccount pick up the new nickname.
                        SingletonRequest.getInstance(this).addToRequestQueue(getAccount());
                        Toast.makeText(EditAccountActivity.this, getString(R.string.edit_account_success), Toast.LENGTH_LONG).show();
                    } else if (status == 8) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                    }

                    // The UI is restored for every outcome, using the flags of mAccount at that
                    // moment, which a finished getAccount may already have replaced.
                    progressBar2.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);
                    if (mAccount.isCanRegisterEB()) {
                        btnRegisterEb.setVisibility(View.VISIBLE);
                    }
                    if (mAccount.isCanCancelEB()) {
                        btnCancelEb.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    // An HTTP error shows the status code appended to the alert text. Errors with
                    // no network response that are not timeouts, such as a missing connection,
                    // show no toast but still restore the buttons.
                    if (error.networkResponse != null) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }

                    progressBar2.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);
                    if (mAccount.isCanRegisterEB()) {
                        btnRegisterEb.setVisibility(View.VISIBLE);
                    }
                    if (mAccount.isCanCancelEB()) {
                        btnCancelEb.setVisibility(View.VISIBLE);
                    }
                }) {
            // The token is taken from mUser rather than the user argument; every caller in this
            // class passes mUser, so they are the same object.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        // Each call goes to the network, and its reply is not stored in Volley's cache.
        jsonObjectRequest.setShouldCache(false);

        // The timeout and retry count come from CsGeneral. With the default backoff multiplier of
        // 1, Volley doubles the timeout on each retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    /**
     * Builds the removal request and hides the action buttons as a side effect, in the same way as
     * editAccount. Only the user id and account number are sent.
     */
    private JsonObjectRequest removeAccount(final DsUser user, final String acc_no) {
        String url = "https://apps2.utility-portal.example/selfsvc/modules/accounts/api/remove_account.jsp";
        String query = new Uri.Builder()
                .appendQueryParameter("userid", user.getUserId().toString())
                .appendQueryParameter("acc_no", acc_no)
                .build().getQuery();
        url = url + "?" + query;

        progressBar2.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        if (mAccount.isCanRegisterEB()) {
            btnRegisterEb.setVisibility(View.GONE);
        }
        if (mAccount.isCanCancelEB()) {
            btnCancelEb.setVisibility(View.GONE);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    JSONObject jAuthResult = null, jCrudAccount = null;
                    int status = 8;
                    String message = "";

                    // The reply is decoded exactly as in editAccount, with the same 1, 8 and 9
                    // status meanings.
                    if (response != null) {
                        try {
                            jAuthResult = new JSONObject(response.getString("authResult"));
                            if (jAuthResult.get("isSuccess").toString().equals("true")) {
                                jCrudAccount = new JSONObject(response.getString("crudAccount"));
                                status = Integer.parseInt(jCrudAccount.get("result").toString());
                                message = jCrudAccount.get("notifyMessage").toString();
                            }
                            else {
                                status = 9;
                                message = jAuthResult.get("message").toString();
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                            status = 9;
                            message = getString(R.string.common_error);
                        }
                    }
                    // On error the message comes from the server, or it is the generic error text
                    // when the reply could not be parsed.
                    if (status == 9) {
                        Toast.makeText(EditAccountActivity.this, message, Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        SingletonRequest.getInstance(this).addToRequestQueue(getAccount());
                        Toast.makeText(EditAccountActivity.this, getString(R.string.remove_account_success), Toast.LENGTH_LONG).show();
                        // The removed label appears only on status 1, alongside the list refresh
                        // queued just above.
                        txtRemoved.setVisibility(View.VISIBLE);
                    } else if (status == 8) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                    }

                    // After any response, success or not, the update, remove and EB buttons are
                    // not shown again and the nickname field is disabled. Only the error listener
                    // below brings the buttons back.
                    progressBar2.setVisibility(View.GONE);
                    urAccountNickname.setEnabled(false);
                },
                error -> {
                    if (error.networkResponse != null) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }

                    progressBar2.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);
                    // On a failed request the buttons the request hid come back.
                    if (mAccount.isCanRegisterEB()) {
                        btnRegisterEb.setVisibility(View.VISIBLE);
                    }
                    if (mAccount.isCanCancelEB()) {
                        btnCancelEb.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    /**
     * Reloads the user's accounts without touching the spinner or buttons, so the other response
     * handlers can queue it after a successful change. It reads mUser directly instead of taking a
     * parameter.
     */
    private JsonObjectRequest getAccount() {
        String url = "https://apps2.utility-portal.example/selfsvc/modules/accounts/api/get_accounts.jsp";
        String query = new Uri.Builder()
                .appendQueryParameter("userid", mUser.getUserId().toString())
                .appendQueryParameter("icno", mUser.getIcno())
                .appendQueryParameter("findlinked", "N")
                .build().getQuery();
        url = url + "?" + query;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    JSONObject jAuthResult = null, jLinkedAccounts = null;
                    JSONArray jResult = null;
                    // Here the default is the failure code, unlike the other handlers, and only a
                    // fully parsed list moves it to 1. No toast is shown for any non-success
                    // outcome.
                    int status = 9;
                    List<DsAccountInfo> result = new ArrayList<>();

                    // A null response is marked 8 but, like a failure, leaves the shared list and
                    // mAccount unchanged.
                    if (response == null) {
                        status = 8;
                    } else {
                        try {
                            jAuthResult = new JSONObject(response.getString("authResult"));
                            if (jAuthResult.get("isSuccess").toString().equals("true")) {
                                jLinkedAccounts = new JSONObject(response.getString("linkedAccounts"));
                                // accountList is read through getString and re-parsed, so it may
                                // arrive either as an array or as its JSON text. Any missing field
                                // in any entry aborts the whole list through the catch.
                                jResult = new JSONArray(jLinkedAccounts.getString("accountList"));
                                for (int i = 0; i < jResult.length(); i++) {
                                    DsAccountInfo account = new DsAccountInfo();
                                    account.setAccountNo(jResult.getJSONObject(i).getString("accountNo"));
                                    account.setAccNickname(jResult.getJSONObject(i).getString("accNickname"));
                                    account.setAccountStatus(jResult.getJSONObject(i).getString("accountStatus"));
                                    account.setOwnership(jResult.getJSONObject(i).getString("ownership"));
                                    account.setAddress(jResult.getJSONObject(i).getString("address"));
                                    account.setIsEB(jResult.getJSONObject(i).getString("isEB"));
                                    account.setCanRegisterEB(jResult.getJSONObject(i).getBoolean("canRegisterEB"));
                                    account.setCanCancelEB(jResult.getJSONObject(i).getBoolean("canCancelEB"));
                                    result.add(account);
                                }
                                // Status becomes 1 only after every entry is parsed, so a partly
                                // parsed list is never published.
                                status = 1;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }
                    if (status == 1) {
                        // The static list in SplashActivity is replaced wholesale, so other
                        // screens that read it see the refreshed accounts.
                        SplashActivity.mAccounts = result;
                        for (DsAccountInfo account : result) {
                            // The record with the same account number replaces mAccount, and the
                            // EB flags decide which button to show. This code only shows buttons
                            // and never hides them. The loop stops at a match that can register or
                            // cancel, and otherwise it keeps scanning.
                            if (mAccount.getAccountNo().equals(account.getAccountNo())) {
                                mAccount = account;
                                if (account.isCanRegisterEB()) {
                                    btnRegisterEb.setVisibility(View.VISIBLE);
                                    break;
                                } else if (account.isCanCancelEB()) {
                                    btnCancelEb.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        }
                    }
                },
                error -> {
                    // Errors only produce a toast here, because this request never hid any UI.
                    if (error.networkResponse != null) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token belongs to the same mUser whose userid and icno the query carries.
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    /**
     * Builds the EB registration request and hides the action buttons as a side effect. The
     * parameter names differ in case from the other endpoints (userId, icNo, accountNo), and the
     * user's name and email are added.
     */
    private JsonObjectRequest subscribeEb(final DsUser user, final String acc_no, final String ownership) {
        String url = "https://apps2.utility-portal.example/selfsvc/modules/accounts/api/register_eb.jsp";
        // getEncodedQuery returns the percent-encoded form that the builder produced.
        String query = new Uri.Builder()
                .appendQueryParameter("userId", user.getUserId().toString())
                .appendQueryParameter("username", user.getUserName())
                .appendQueryParameter("icNo", user.getIcno())
                .appendQueryParameter("accountNo", acc_no)
                .appendQueryParameter("ownership", ownership)
                .appendQueryParameter("email", user.getEmail())
                .build().getEncodedQuery();
        url = url + "?" + query;

        // The register button was visible only if mAccount allows registering, and it is hidden
        // here along with the others.
        progressBar2.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        if (mAccount.isCanRegisterEB()) {
            btnRegisterEb.setVisibility(View.GONE);
        }
        if (mAccount.isCanCancelEB()) {
            btnCancelEb.setVisibility(View.GONE);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    JSONObject jAuthResult = null;
                    int status = 8;

                    if (response != null) {
                        try {
                            jAuthResult = new JSONObject(response.getString("authResult"));
                            if (jAuthResult.get("isSuccess").toString().equals("true")) {
                                // Success needs both a successful auth result and a positive
                                // setRegisterEbResult. For example, 0 or -1 gives status 9 and the
                                // failed-registration toast.
                                if (response.getInt("setRegisterEbResult") > 0) {
                                    status = 1;
                                }
                                else {
                                    status = 9;
                                }
                            }
                            else {
                                status = 9;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                            status = 9;
                        }
                    }
                    // Only a null response reaches the final branch, because every non-null path
                    // sets 1 or 9.
                    if (status == 9) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.reg_eb_failed), Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        SingletonRequest.getInstance(this).addToRequestQueue(getAccount());
                        Toast.makeText(EditAccountActivity.this, getString(R.string.reg_eb_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                    }

                    // Only update and remove come back here. The EB buttons stay hidden until the
                    // queued getAccount shows whichever one the refreshed flags allow. For
                    // example, after a successful registration the refreshed record allows
                    // cancelling, so the cancel button appears.
                    progressBar2.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);
                },
                error -> {
                    if (error.networkResponse != null) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }

                    progressBar2.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);
                    // On a request error nothing was refreshed, so the buttons return according to
                    // mAccount's current flags.
                    if (mAccount.isCanRegisterEB()) {
                        btnRegisterEb.setVisibility(View.VISIBLE);
                    }
                    if (mAccount.isCanCancelEB()) {
                        btnCancelEb.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    /**
     * Builds the EB cancellation request and hides the action buttons as a side effect. Only the
     * user id, account number and user name are sent.
     */
    private JsonObjectRequest cancelEb(final DsUser user, final String acc_no) {
        String url = "https://apps2.utility-portal.example/selfsvc/modules/accounts/api/cancel_eb.jsp";
        String query = new Uri.Builder()
                .appendQueryParameter("userId", user.getUserId().toString())
                .appendQueryParameter("accountNo", acc_no)
                .appendQueryParameter("username", user.getUserName())
                .build().getQuery();
        url = url + "?" + query;

        progressBar2.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        if (mAccount.isCanRegisterEB()) {
            btnRegisterEb.setVisibility(View.GONE);
        }
        if (mAccount.isCanCancelEB()) {
            btnCancelEb.setVisibility(View.GONE);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    JSONObject jAuthResult = null;
                    int status = 8;

                    if (response != null) {
                        try {
                            jAuthResult = new JSONObject(response.getString("authResult"));
                            if (jAuthResult.get("isSuccess").toString().equals("true")) {
                                // Mirrors the registration check with setCancelEbResult: any
                                // positive value is success, and zero or less counts as a failure.
                                if (response.getInt("setCancelEbResult") > 0) {
                                    status = 1;
                                }
                                else {
                                    status = 9;
                                }
                            }
                            else {
                                status = 9;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                            status = 9;
                        }
                    }
                    if (status == 9) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.cancel_eb_failed), Toast.LENGTH_LONG).show();
                    } else if (status == 1) {
                        SingletonRequest.getInstance(this).addToRequestQueue(getAccount());
                        Toast.makeText(EditAccountActivity.this, getString(R.string.cancel_eb_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                    }

                    // As with registration, the EB buttons are left for the queued getAccount to
                    // show again, based on the refreshed flags. A failed reply leaves both EB
                    // buttons hidden.
                    progressBar2.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);
                },
                error -> {
                    if (error.networkResponse != null) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(EditAccountActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }

                    // Request errors restore the EB buttons from mAccount, because no refresh was
                    // queued on this path.
                    progressBar2.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);
                    if (mAccount.isCanRegisterEB()) {
                        btnRegisterEb.setVisibility(View.VISIBLE);
                    }
                    if (mAccount.isCanCancelEB()) {
                        btnCancelEb.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

}
