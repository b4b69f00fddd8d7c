/*
 * Shows the signed-in user's accounts in a list fetched from the server, so that one can be picked
 * as the current account for the dashboard and bills screens. onCreate builds the list and its
 * adapter around the shared accList. Both onCreate and onResume queue the request that getAccount
 * builds, but only when SplashActivity.mUser has a user id. The response handler refills accList
 * in place and notifies the adapter, while showProgress swaps the add button for a spinner during
 * the call. A tapped row arrives in onItemSelected, which stores the choice in static fields of
 * the two fragments and closes the screen.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import com.ralmevex.selfservice.adapter.SelectableAccountAdapter;
import com.ralmevex.selfservice.adapter.SelectableViewHolder;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.SelectableAccount;
import com.ralmevex.selfservice.fragments.BillsFragment;
import com.ralmevex.selfservice.fragments.DashboardFragment;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the view holder's selection callback, so a chosen row ends up in onItemSelected.
 */
public class SelectAccountActivity extends AppCompatActivity implements SelectableViewHolder.OnItemSelectedListener {

    /**
     * These are intent extra keys: REGISTERED_USER carries the user as JSON to AddAccountActivity,
     * and SELECTED_ACCOUNT is read from the intent that opened this screen.
     */
    private static final String REGISTERED_USER = "RegisteredUser";
    private static final String SELECTED_ACCOUNT = "SelectedAccount";
    private SelectableAccountAdapter adapter;
    /**
     * The adapter shares this list. It is cleared and refilled in place rather than replaced, so
     * after onCreate the adapter keeps seeing the same list object.
     */
    private List<SelectableAccount> accList;
    /**
     * Holds the account number that was current when the screen opened, so the row with an equal
     * number starts selected. It is null when the extra is absent, and then no row matches,
     * because equals(null) is false.
     */
    private String selectedAccount;
    private ProgressBar pbSelectAccount;
    private Button btnAddAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_account);

        // Get previous selected account
        Intent intent = getIntent();
        selectedAccount = intent.getStringExtra(SELECTED_ACCOUNT);

        RecyclerView recyclerView = findViewById(R.id.account_list);
        pbSelectAccount = findViewById(R.id.pb_select_account);

        btnAddAccount = findViewById(R.id.btn_add_account_0);
        btnAddAccount.setOnClickListener(view -> {
            Intent addAccount = new Intent(SelectAccountActivity.this, AddAccountActivity.class);

            // Pass the user profile as Gson to Add Account intent
            addAccount.putExtra(REGISTERED_USER, GsonParser.getGsonParser().toJson(SplashActivity.mUser));

            startActivity(addAccount);
        });

        accList = new ArrayList<>();

        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                lm.getOrientation());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(lm);
        for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
            recyclerView.removeItemDecorationAt(i);
        }
        recyclerView.addItemDecoration(mDividerItemDecoration, 0);

        // The adapter starts with the empty accList, and rows appear only after a response fills
        // it and notifies the adapter.
        adapter = new SelectableAccountAdapter(this, accList, false);
        recyclerView.setAdapter(adapter);

        // Load the accounts only for a known user
        if (SplashActivity.mUser != null && SplashActivity.mUser.getUserId() != null) {
            // getAccount only builds the request; adding it to the shared queue is what sends it.
            SingletonRequest.getInstance(this).addToRequestQueue(getAccount());
        }
    }

    /**
     * The fade changes only alpha, so visibility is set both before it and again when each fade
     * ends. With show=true the button ends GONE and the spinner VISIBLE; with false it is the
     * reverse.
     */
    private void showProgress(final boolean show) {
        // Fade the add button out and the progress spinner in, or the reverse
        int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        btnAddAccount.setVisibility(show ? View.GONE : View.VISIBLE);
        btnAddAccount.animate().setDuration(mShortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                btnAddAccount.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        pbSelectAccount.setVisibility(show ? View.VISIBLE : View.GONE);
        pbSelectAccount.animate().setDuration(mShortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pbSelectAccount.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds, but does not send, a POST to the accounts endpoint, with all parameters in the query
     * string and a null body. It calls showProgress(true) as a side effect, so the request must be
     * sent afterwards, because only its response or error handler hides the spinner again.
     */
    private JsonObjectRequest getAccount() {

        // userid falls back to "0" when the id is null, but both callers check the id first, so
        // they never reach the fallback.
        String query = new Uri.Builder()
                .appendQueryParameter("userid", SplashActivity.mUser.getUserId() != null ?
                        SplashActivity.mUser.getUserId().toString() : "0")
                .appendQueryParameter("icno", SplashActivity.mUser.getIcno())
                .appendQueryParameter("findlinked", "N")
                .build()
                .getQuery();

        String url = "https://apps.example/selfsvc/modules/accounts/api/get_accounts.jsp?" +
                query;

        showProgress(true);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    // loaded becomes true only when isSuccess reads "true" and every entry parses.
                    // Only then does the notify after the try run.
                    boolean loaded = false;

                    if (response == null) {
                        // No response
                    } else {
                        try {
                            // authResult is read as a string and parsed again as an object, and a
                            // missing key throws into the catch. isSuccess is compared as text, so
                            // both a boolean true and the string "true" pass.
                            JSONObject auth = new JSONObject(response.getString("authResult"));
                            if (auth.get("isSuccess").toString().equals("true")) {

                                // When isSuccess is not "true", this block is skipped, the list
                                // stays as it was and the adapter is not notified.
                                if (accList != null) {
                                    accList.clear();
                                } else {
                                    accList = new ArrayList<>();
                                }

                                // linkedAccounts and its accountList are each read as strings and
                                // parsed again, one level at a time.
                                JSONObject accountlist = new JSONObject(response.getString("linkedAccounts"));
                                JSONArray jAccount = new JSONArray(accountlist.getString("accountList"));

                                // All five fields must be present in each entry. A missing one
                                // throws JSONException, which stops the loop with the rows read so
                                // far, and those are shown.
                                for (int i = 0; i < jAccount.length(); i++) {
                                    DsAccountInfo acc = new DsAccountInfo();
                                    acc.setAccountNo(jAccount.getJSONObject(i).getString("accountNo"));
                                    acc.setAccNickname(jAccount.getJSONObject(i).getString("accNickname"));
                                    acc.setAccountStatus(jAccount.getJSONObject(i).getString("accountStatus"));
                                    acc.setOwnership(jAccount.getJSONObject(i).getString("ownership"));
                                    acc.setAddress(jAccount.getJSONObject(i).getString("address"));

                                    SelectableAccount selectable = new SelectableAccount(acc, false);
                                    // Preselects the row whose number equals selectedAccount. For
                                    // example, with "123" only the entry with accountNo "123"
                                    // starts selected, and a repeated number would select every
                                    // copy.
                                    if (selectable.getAccountNo().equals(selectedAccount)) {
                                        selectable.setSelected(true);
                                    }

                                    accList.add(selectable);
                                }

                                loaded = true;
                            }
                        } catch (JSONException e) {
                            // The exception goes to Sentry, and loaded stays false, so this notify
                            // is the only one for this response.
                            io.sentry.Sentry.captureException(e);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // After a fully successful parse the adapter is told here.
                    if (loaded) {
                        adapter.notifyDataSetChanged();
                    }

                    // Runs after every reply, including a null one and a failed parse, so the
                    // spinner is hidden once the server has answered.
                    showProgress(false);
                },
                error -> {
                    // The two checks are independent. The status toast needs a server response and
                    // the timeout toast needs a TimeoutError, so any other error without a
                    // response shows no toast at all.
                    if (error.networkResponse != null)
                        Toast.makeText(SelectAccountActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                Toast.LENGTH_SHORT).show();

                    if (error instanceof TimeoutError)
                        Toast.makeText(SelectAccountActivity.this, getString(R.string.alertTimeout),
                                Toast.LENGTH_SHORT).show();

                    showProgress(false);
                })
        {
            /**
             * Passing headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders when it sends the request, so the user token current at
                // that moment goes in X-Web-Token.
                Map<String, String> params = new HashMap<>();
                // Token
                params.put("X-Web-Token", SplashActivity.mUser.getUserToken());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };
        // Caching is off, so every reload reaches the server. The timeout and retry count come
        // from CsGeneral, with Volley's default backoff multiplier.
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjReq;
    }

    @Override
    public void onItemSelected(SelectableAccount item) {
        // The choice is handed over by setting static fields on both fragments before finishing,
        // and nothing is returned as an activity result.
        DashboardFragment.mCurrentAccount = item;
        BillsFragment.mCurrentAccount = item;
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing first leaves the list empty while the reload is in flight. It stays empty if
        // the request fails or isSuccess is not "true".
        clearData();

        // accList is set in onCreate, so this reload runs on every resume, including the return
        // from AddAccountActivity, for a known user as in onCreate.
        if(accList!=null && SplashActivity.mUser != null && SplashActivity.mUser.getUserId() != null) SingletonRequest.getInstance(this).addToRequestQueue(getAccount());
    }

    /**
     * Clears the shared list and notifies at once, so the adapter learns right away that the rows
     * are gone. Before accList exists it does nothing.
     */
    private void clearData(){
        if(accList!=null) {
            accList.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
