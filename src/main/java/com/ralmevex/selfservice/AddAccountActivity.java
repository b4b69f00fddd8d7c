/*
 * Lets a registered user link a utility account to their profile. The account number is typed in
 * or read by the barcode scanner activity, checked locally, then sent in a POST to the add-account
 * service. The user arrives as JSON in the RegisteredUser intent extra and is kept in mUser, whose
 * id, IC number and token both requests reuse. When the server reports success, the returned
 * address is shown and a second request reloads the user's account list into
 * SplashActivity.mAccounts. While the add request is in flight the progress bar replaces the Add
 * button, and both callbacks swap them back.
 */
package com.ralmevex.selfservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.CheckCamera;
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

public class AddAccountActivity extends AppCompatActivity {

    private Button btnAdd;
    private EditText urAccountNo,urAccountNickname;
     private TextView urAddress;
    /**
     * Null when the intent had no RegisteredUser extra; in that case the Add button still
     * validates input but sends nothing.
     */
    private DsUser mUser;
    private ProgressBar progressBar2;

    private static final String REGISTERED_USER = "RegisteredUser";

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. Result code 100 is the value BarcodeReaderActivity sets after a successful scan,
     * with the account number in the ACCOUNTNO extra.
     */
    private final ActivityResultLauncher<Intent> startForResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == 100 && result.getData() != null) {
                    //from intent get the account scanned, and set to account no field
                    urAccountNo.setText(result.getData().getStringExtra("ACCOUNTNO"));
                }

            });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.btn_add_acc);
        setContentView(R.layout.activity_add_account);

        if (getIntent().getStringExtra(REGISTERED_USER) != null){
            mUser = GsonParser.getGsonParser().fromJson(getIntent().getStringExtra(REGISTERED_USER), DsUser.class);
        }

        // Decides below whether the scan icon on the account field stays and is made touchable.
        Boolean hasCamera = CheckCamera.CameraExist(AddAccountActivity.this);

        btnAdd = findViewById(R.id.btnAdd);
        // The listener reads urAccountNo and urAccountNickname, which are assigned further down;
        // this works because clicks can only arrive after onCreate has returned.
        btnAdd.setOnClickListener(view -> {

              //call Add Account API
            if (urAccountNo.getText().toString().isEmpty()){
                Toast.makeText(AddAccountActivity.this, getString(R.string.acc_empty), Toast.LENGTH_SHORT).show();
                urAccountNo.setError(getString(R.string.acc_empty));
            } else {
                // Any number shorter than 14 characters is rejected, so a 13-digit entry shows
                // acc_no_invalid; longer input passes this check unchanged.
                if (urAccountNo.getText().toString().length()<14){
                    Toast.makeText(AddAccountActivity.this, getString(R.string.acc_no_invalid), Toast.LENGTH_SHORT).show();
                    urAccountNo.setError(getString(R.string.acc_no_invalid));
                } else {
                    // An empty nickname is filled with the account number, so both the field on
                    // screen and the request carry it.
                    if (urAccountNickname.getText().toString().isEmpty()){
                        urAccountNickname.setText(urAccountNo.getText().toString());
                    }
                    if (mUser != null) {
                        SingletonRequest.getInstance(AddAccountActivity.this).addToRequestQueue(
                                addAccount(mUser, urAccountNo.getText().toString(), urAccountNickname.getText().toString()));
                    }
                }
            }

        });

        urAccountNo = findViewById(R.id.urAccountNo);
        urAccountNickname = findViewById(R.id.urAccountNickname);
        urAddress = findViewById(R.id.lblAddress);

        progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setVisibility(View.GONE);

        if (hasCamera) {

            //touching the icon at the end of the account number field opens the scanner to read the account no
            urAccountNo.setOnTouchListener(
                    (v, event) -> {
                        // Only the finger-up event is checked, and only when it lands within the
                        // width of the end compound drawable (index 2) from the right edge.
                        // Returning true there consumes the touch so the field does not also take
                        // it as a tap, while false leaves normal editing as it is.
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            //show camera
                            if (event.getRawX() >= (urAccountNo.getRight() - (urAccountNo.getCompoundDrawables()[2].getBounds().width()))) {
                                Intent barcodeReader = new Intent(AddAccountActivity.this, BarcodeReaderActivity.class);

                                startForResult.launch(barcodeReader);
                                return true;
                            }
                        }
                        return false;
                    }

            );

        } else {
            // Without a camera the scan icon is removed, so the field offers no scanner that
            // cannot be opened.
            urAccountNo.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && data != null) {
            urAccountNo.setText(data.getStringExtra("ACCOUNTNO"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /** Webservice to add account **/
    private JsonObjectRequest addAccount(DsUser mUser,String acc_no, String acc_Nickname) {

        // If encoding fails below, the request goes to this URL with no query string at all.
        String wsUrl = "https://selfservice.water-utility.example/selfsvc/modules/accounts/api/add_account.jsp";

        try {

            // The nickname is URL-encoded here, and getQuery() undoes the builder's own encoding,
            // so "My Home" goes out encoded once, as "My+Home".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("userid", mUser.getUserId().toString())
                    .appendQueryParameter("icno", mUser.getIcno())
                    .appendQueryParameter("acc_no", acc_no)
                    .appendQueryParameter("nickname", URLEncoder.encode(acc_Nickname, "UTF-8"));

            String query = builder.build().getQuery();

            wsUrl = "https://selfservice.water-utility.example/selfsvc/modules/accounts/api/add_account.jsp?" + query;

        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }

        // The button is hidden as soon as the request is built, so a second add cannot be sent
        // until one of the callbacks restores it.
        progressBar2.setVisibility(View.VISIBLE);
        btnAdd.setVisibility(View.GONE);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, wsUrl, null,
                response -> {
                    String lcMessage="";
                    // Starts at 9 (error), so any path that does not set a code ends as an error.
                    int liCodeRet = 9;
                    DsAccountInfo account = new DsAccountInfo();

                    if (response == null) {
                        //"Network Error: Unable to connect. Please check connection or try again later."
                        liCodeRet = 8;
                    } else {
                        try {
                            // Reading each part with getString and re-parsing it works whether the
                            // server sends authResult as an object or as JSON text.
                            JSONObject jObj1 = new JSONObject(response.getString("authResult"));
                            // isSuccess is compared as text, so both a boolean true and the string
                            // "true" pass.
                            if (jObj1.get("isSuccess").toString().equals("true")) {

                                JSONObject jObj2 = new JSONObject(response.getString("crudAccount"));
                                // The server's result becomes the outcome code; a value other than
                                // 1, 8 or 9, say 2, shows no toast but still hides the progress
                                // bar below.
                                liCodeRet = Integer.parseInt(jObj2.get("result").toString());

                                lcMessage = jObj2.get("notifyMessage").toString();

                                // Only on result 1 is accountInfo read; a missing address there
                                // throws and turns the whole response into an error showing
                                // common_error.
                                if (liCodeRet == 1) {

                                    JSONObject objAccount = new JSONObject(jObj2.getString("accountInfo"));
                                    account.setAddress(objAccount.getString("address"));
                                }
                            } else
                            {
                                // When authorization fails, the server's own message is shown as
                                // it stands in the code 9 toast.
                                lcMessage = jObj1.get("message").toString();
                                liCodeRet = 9;
                            }
                        } catch (JSONException e) {
                            //"User Response Error: The user authorization response is invalid. Please check connection or try again later."
                            liCodeRet = 9;
                            Sentry.captureException(e);
                            lcMessage = AddAccountActivity.this.getString(R.string.common_error);
                        }
                    }

                    /**
                     * 1 = success
                     * 8 = not connected
                     * 9 = error
                     **/

                    if (liCodeRet==9) {
                        Toast.makeText(AddAccountActivity.this,lcMessage,Toast.LENGTH_LONG).show();
                    }
                    // Success shows the new address and queues getAccount so the stored account
                    // list includes the account just added.
                    if (liCodeRet == 1) {
                        urAddress.setText(account.getAddress());
                        //call get_account and resave the Account List info
                        SingletonRequest.getInstance(AddAccountActivity.this).addToRequestQueue(getAccount());

                        Toast.makeText(AddAccountActivity.this,
                                AddAccountActivity.this.getString(R.string.add_account_success),
                                Toast.LENGTH_LONG).show();
                    }
                    if (liCodeRet==8){
                        Toast.makeText(AddAccountActivity.this,
                                AddAccountActivity.this.getString(R.string.alertNetwork0),
                                Toast.LENGTH_LONG).show();
                    }

                    // Runs for every outcome code, so the button always comes back after a
                    // response.
                    progressBar2.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.VISIBLE);

                },
                error -> {
                    // A server reply with an error status shows alertNetwork1 with the HTTP code
                    // appended, e.g. a 500 reply ends in 500; a timeout shows alertTimeout.
                    if(error.networkResponse!=null) {
                        Toast.makeText(AddAccountActivity.this,
                                AddAccountActivity.this.getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(AddAccountActivity.this,
                                AddAccountActivity.this.getString(R.string.alertTimeout),
                                Toast.LENGTH_SHORT).show();
                    }
                    progressBar2.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.VISIBLE);
                }
        ) {
            // The token from mUser authenticates the call; the parameters travel in the query
            // string built above, and the request body is empty.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token",  mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };

        // Caching is off so every add reaches the server; timeout and retry count come from
        // CsGeneral with Volley's default backoff multiplier.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    /**
     * Fetches the user's own accounts, with findlinked set to N, and on success replaces
     * SplashActivity.mAccounts as a whole.
     */
    private JsonObjectRequest getAccount() {

        String wsUrl = "https://selfservice.water-utility.example/selfsvc/modules/accounts/api/get_accounts.jsp?";

        // Add QueryString Parameters.
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("userid", mUser.getUserId().toString())
                .appendQueryParameter("icno", mUser.getIcno())
                .appendQueryParameter("findlinked", "N");

        // getQuery() returns the decoded query, so the values are appended to the URL in their
        // plain form.
        String query = builder.build().getQuery();

        // Create URL String.
        wsUrl += query ;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, wsUrl, null,
                response -> {
                    int liCodeRet = 9;
                    List<DsAccountInfo> mAccounts = new ArrayList<>();

                    if (response == null) {
                        //"Network Error: Unable to connect. Please check connection or try again later."
                        liCodeRet = 8;
                    } else {
                        try {
                            JSONObject jObj1 = new JSONObject(response.getString("authResult"));
                            if (jObj1.get("isSuccess").toString().equals("true")) {

                                // As with authResult, getString followed by re-parsing accepts
                                // linkedAccounts and accountList whether they arrive as JSON
                                // values or as JSON text.
                                JSONObject jObj2 = new JSONObject(response.getString("linkedAccounts"));


                                JSONArray objAcc = new JSONArray(jObj2.getString("accountList"));

                                // Each entry must carry all five fields; one missing field throws
                                // before code 1 is set, which leaves the previous list in place.
                                // An empty accountList still succeeds and stores an empty list.
                                for (int i = 0; i < objAcc.length(); i++) {
                                    DsAccountInfo loDsAccountInfo = new DsAccountInfo();
                                    loDsAccountInfo.setAccountNo(objAcc.getJSONObject(i).getString("accountNo"));
                                    loDsAccountInfo.setAccNickname(objAcc.getJSONObject(i).getString("accNickname"));
                                    loDsAccountInfo.setAccountStatus(objAcc.getJSONObject(i).getString("accountStatus"));
                                    loDsAccountInfo.setOwnership(objAcc.getJSONObject(i).getString("ownership"));
                                    loDsAccountInfo.setAddress(objAcc.getJSONObject(i).getString("address"));
                                    mAccounts.add(loDsAccountInfo);

                                }
                                liCodeRet = 1;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }

                    /**
                     * 1 = success
                     * 8 = not connected
                     * 9 = error
                     **/

                    if (liCodeRet == 1) {
                        //resave the Account List info
                        SplashActivity.mAccounts = mAccounts;
                    }


                },
                error -> {
                    // Errors here only toast; the progress bar and button are not touched, since
                    // addAccount's response callback already restored them before queuing this
                    // call.
                    if(error.networkResponse!=null) {
                        Toast.makeText(AddAccountActivity.this,
                                AddAccountActivity.this.getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(AddAccountActivity.this,
                                AddAccountActivity.this.getString(R.string.alertTimeout),
                                Toast.LENGTH_SHORT).show();
                    }

                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();


                // The token belongs to the same mUser whose userid and icno the query carries.
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }
}
