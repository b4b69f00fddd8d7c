/*
 * Shows the signed-in user's linked accounts in a vertical list and lets them open
 * AddAccountActivity. The user comes from the shared SplashActivity.mUser, and the list is one
 * ArrayList handed to AccountDataAdapter, so the activity fills or clears that list in place and
 * then tells the adapter to redraw. Every onResume clears the list and queues a fresh POST, so
 * accounts added on another screen appear on return. The Up arrow goes to MainActivity when the
 * screen was started with NEXT set to dashboard; otherwise it just closes.
 */
package com.ralmevex.selfservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.adapter.AccountDataAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAccountActivity extends AppCompatActivity {
    private String mNext;
    private DsUser mUser;
    private ProgressBar pbList;
    private List<DsAccountInfo> accList;
    private AccountDataAdapter adapter;
    /**
     * Extra key under which the user is passed to AddAccountActivity as a Gson JSON string.
     */
    private static final String REGISTERED_USER = "RegisteredUser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_account);
        Intent intent = getIntent();
        // Falls back to an empty string when NEXT is absent, so the equals check in
        // onOptionsItemSelected never runs on null.
        mNext = intent.getStringExtra("NEXT")!=null?intent.getStringExtra("NEXT"):"";
        mUser = SplashActivity.mUser;

        pbList = findViewById(R.id.pb_account_list);

        Button btnAddAccount = findViewById(R.id.btn_add_account_2);
        RecyclerView rvAddedAccount = findViewById(R.id.fbu_list);

        btnAddAccount.setOnClickListener((view) -> {
            Intent addAccount = new Intent(ListAccountActivity.this, AddAccountActivity.class);
            // The user is serialised to JSON text with the shared Gson parser rather than passed
            // as an object.
            addAccount.putExtra(REGISTERED_USER,GsonParser.getGsonParser().toJson(mUser));
            startActivity(addAccount);
        });

        accList = new ArrayList<>();
        // The adapter holds this same list instance; later clear and add calls change what it
        // shows once notifyDataSetChanged runs.
        adapter = new AccountDataAdapter(ListAccountActivity.this,accList,mUser);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvAddedAccount.getContext(),
                lm.getOrientation());

        rvAddedAccount.setHasFixedSize(true);
        rvAddedAccount.setLayoutManager(lm);

        for (int i = 0; i < rvAddedAccount.getItemDecorationCount(); i++) {
            rvAddedAccount.removeItemDecorationAt(i);
        }
        rvAddedAccount.addItemDecoration(dividerItemDecoration, 0);
        rvAddedAccount.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // With NEXT set to dashboard, Up starts MainActivity before finishing so the user
            // lands on the dashboard; any other value just finishes.
            if (mNext.equals("dashboard")) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                finish(); // close this activity and return to previous activity (if there is any)
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Clearing first makes the old rows vanish while the fresh list loads; the request is
        // queued only when a user with an id is present, since the URL is built from
        // mUser.getUserId().
        clearData();
        if(accList!=null && mUser!=null && mUser.getUserId()!=null) {
            SingletonRequest.getInstance(this).addToRequestQueue(getAccount());
        }
    }

    private void clearData() {
        if (accList != null) {
            accList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the progress bar and builds the request; the caller queues it.
     */
    private JsonObjectRequest getAccount(){
        pbList.setVisibility(View.VISIBLE);
        // userid, icno and findlinked=N go in the query string; the POST itself carries no body.
        String url = "https://apps2.utility-portal.example/selfsvc/modules/accounts/api/get_accounts.jsp?" +
                new Uri.Builder()
                        .appendQueryParameter("userid", mUser.getUserId().toString())
                        .appendQueryParameter("icno", mUser.getIcno())
                        .appendQueryParameter("findlinked","N")
                        .build().getQuery();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    // 9 stays for failed or unsuccessful replies, 8 marks a null response, and 1
                    // is set only after every account entry has parsed.
                    int result = 9;
                    if (response == null) {
                        result = 8;
                    } else {
                        try {
                            JSONObject authResult = new JSONObject(
                                    response.getString("authResult"));
                            if (authResult.get("isSuccess").toString().equals("true")) {
                                // Cleared again because repeated resumes can queue more than one
                                // request; each successful reply starts from an empty list, so
                                // rows are not doubled and the last reply wins.
                                if (accList != null) {
                                    accList.clear();
                                } else {
                                    accList = new ArrayList<>();
                                }
                                // linkedAccounts is a JSON string holding accountList, itself a
                                // string parsed as an array; each element must have all eight keys
                                // with the right types, or getString or getBoolean throws and
                                // parsing stops at that entry.
                                JSONObject linkedAccount = new JSONObject(
                                        response.getString("linkedAccounts"));
                                JSONArray acc = new JSONArray(
                                        linkedAccount.getString("accountList"));
                                for (int i = 0; i < acc.length(); i++) {
                                    DsAccountInfo accountInfo = new DsAccountInfo();
                                    accountInfo.setAccountNo(acc.getJSONObject(i).getString("accountNo"));
                                    accountInfo.setAccNickname(acc.getJSONObject(i).getString("accNickname"));
                                    accountInfo.setAccountStatus(acc.getJSONObject(i).getString("accountStatus"));
                                    accountInfo.setOwnership(acc.getJSONObject(i).getString("ownership"));
                                    accountInfo.setAddress(acc.getJSONObject(i).getString("address"));
                                    accountInfo.setIsEB(acc.getJSONObject(i).getString("isEB"));
                                    accountInfo.setCanRegisterEB(acc.getJSONObject(i).getBoolean("canRegisterEB"));
                                    accountInfo.setCanCancelEB(acc.getJSONObject(i).getBoolean("canCancelEB"));
                                    accList.add(accountInfo);
                                }
                                result=1;
                            }
                        } catch (JSONException e) {
                            // If parsing fails partway, the entries already added stay in the
                            // list and are shown, but result stays 9.
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // The adapter is told to redraw here only on full success; on an unsuccessful
                    // authResult the list stays as clearData left it, empty.
                    if (result == 1) {
                        adapter.notifyDataSetChanged();
                    }

                    pbList.setVisibility(View.GONE);
                }, error -> {
                    // Shows the HTTP status when the server replied and a separate toast for a
                    // timeout; on every error the progress bar is hidden and the list stays empty.
                    if (error.networkResponse != null) {
                        Toast.makeText(ListAccountActivity.this,
                                getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(ListAccountActivity.this,
                                getString(R.string.alertTimeout),
                                Toast.LENGTH_SHORT).show();
                    }
                    pbList.setVisibility(View.GONE);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Authenticated with the user's own token, unlike the reset screen, which sends
                // the public token plus a derived API key.
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };

        // Caching is off so each resume fetches current data; timeout and retry count come from
        // CsGeneral.
        request.setShouldCache(false);
        // Set the RetryPolicy
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT.intValue(), CsGeneral.VOLLEY_RETRY.intValue(), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }
}
