/*
 * Shows the billing dashboard for one selected account: the user's bill details, current charges
 * and two tabs of bill and payment history. Each resume re-reads the user and account list from
 * static fields on SplashActivity, keeps or replaces the static mCurrentAccount, and queues a
 * Volley POST built by getAccount. The response handler parses dashboard details, bill list and
 * payment list, fills the text views, and either creates or updates the two child tab fragments.
 * The pay button sends the loaded user, details and first bill as JSON to CheckoutActivity. The
 * account label opens account selection, or sends guests to login.
 */
package com.ralmevex.selfservice.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.CheckoutActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SelectAccountActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.adapter.BillPaymentAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsBillInfo;
import com.ralmevex.selfservice.ds.DsDashboardDetails;
import com.ralmevex.selfservice.ds.DsPaymentInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.General;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BillsFragment extends Fragment {

    private BillPaymentAdapter adapter;
    private DsDashboardDetails mDashboardDetails;
    private List<DsBillInfo> mBillInfo;

    /**
     * Static, so every instance of this fragment shares them; they hold whatever SplashActivity
     * exposes and are refreshed in onCreate and onResume.
     */
    private static DsUser mUser;
    private static List<DsAccountInfo> mAccounts;
    /**
     * Public static, so the chosen account outlives this fragment instance; onResume keeps it only
     * while findAccount still finds it in the current list.
     */
    public static DsAccountInfo mCurrentAccount;
    /**
     * Intent extra key under which the current account number is passed to SelectAccountActivity.
     */
    private final String SELECTED_ACCOUNT = "SelectedAccount";

    private TextView mTxtCustName, mTxtAccountNo, mTxtAccountAddr, mTxtCurrentCharges
            , mTxtOutstanding, mTxtTotalPayable, mTxtAmountDue, mTxtAccount;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;

    /**
     * Registered as a field initializer, so registration happens before the fragment is created,
     * which androidx requires. The result callback is empty, so the checkout result is ignored
     * here; fresh data comes from the request that onResume queues on return.
     */
    final ActivityResultLauncher<Intent> checkoutLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            , result -> {
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = SplashActivity.mUser;
        mAccounts = SplashActivity.mAccounts;
        // Built once per fragment instance with the child fragment manager; it stays empty until
        // the first successful response adds the two tabs.
        adapter = new BillPaymentAdapter(getChildFragmentManager());
    }

    @Override
    public void onResume() {
        // When the splash screen's user is gone, the app restarts at SplashActivity and finishes
        // this activity; the rest of onResume still runs after this block.
        if(SplashActivity.mUser == null){
            if(getActivity() != null && isAdded()){
                startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
            }
        }

        super.onResume();
        // Re-read on every resume, so changes to SplashActivity.mAccounts made while away show up
        // here.
        mAccounts = SplashActivity.mAccounts;

        if(mAccounts != null) {
            if (mAccounts.size() > 0) {
                // The previous selection is kept only if an account with the same number and
                // nickname is still listed; otherwise the first account becomes current.
                if (findAccount(mCurrentAccount)) {
                    SpannableString spanAcc = new SpannableString(mCurrentAccount.getAccNickname());
                    spanAcc.setSpan(new UnderlineSpan(), 0, spanAcc.length(), 0);
                    mTxtAccount.setText(spanAcc);
                } else {
                    // Example: no prior selection and the first account has number "A1" with a
                    // null nickname, so its nickname becomes "A1" and the label shows an
                    // underlined "A1".
                    mCurrentAccount = mAccounts.get(0);
                    // Fall back to the account number when no nickname is set
                    if (mCurrentAccount.getAccNickname() == null)
                        mCurrentAccount.setAccNickname(mCurrentAccount.getAccountNo());

                    SpannableString spanAcc = new SpannableString(mCurrentAccount.getAccNickname());
                    spanAcc.setSpan(new UnderlineSpan(), 0, spanAcc.length(), 0);
                    mTxtAccount.setText(spanAcc);
                }

                // The billing request is queued only for a user with an id; without one the label
                // is set but nothing is fetched.
                if(mUser != null) {
                    if (mUser.getUserId() != null) {
                        SingletonRequest.getInstance(getActivity()).addToRequestQueue(getAccount(mCurrentAccount.getAccountNo()));
                    }
                }
            } else {
                mTxtAccount.setText(getString(R.string.no_account));
            }
        }else{
            mTxtAccount.setText(getString(R.string.no_account));
        }

    }

    /**
     * Matching needs an equal account number and nickname; Objects.equals lets two null nicknames
     * match. Listed accounts must have a non-null number. A null selection or null list gives
     * false.
     */
    private boolean findAccount(DsAccountInfo selected){
        if(selected == null)
            return false;
        if(mAccounts == null)
            return false;

        if(mAccounts.size() > 0){
            for(DsAccountInfo acc:mAccounts){
                if(acc.getAccountNo().equals(selected.getAccountNo())
                        && Objects.equals(acc.getAccNickname(), selected.getAccNickname())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives no view when the fragment isn't attached to an activity.
        if(!isAdded()){
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_bills, container, false);
        progressBar = view.findViewById(R.id.pb_bills);

        Button btnPayBills = view.findViewById(R.id.btn_pay_bills);
        btnPayBills.setOnClickListener((View v) -> {
            if (isAdded()) {
                // Status "X" is treated as inactive: a dialog is shown and the return ends the
                // click handling before any checkout check.
                if(mCurrentAccount != null && mCurrentAccount.getAccountStatus().equals("X")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                    builder.setTitle("Account status is inactive");
                    builder.setMessage("Unable to proceed to payment as current account status is inactive.");
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    return;
                }
            }

            if (isAdded()) {
                // Checkout needs loaded details, a non-null amount due and at least one bill.
                // mBillInfo is assigned together with mDashboardDetails, so it is set whenever
                // details are. A null amount due does nothing.
                if (mDashboardDetails != null) {
                    if (mDashboardDetails.getAmountDue() != null) {
                        if (mBillInfo.size() > 0) {
                            Intent newIntent = new Intent(getActivity(), CheckoutActivity.class);
                            // The objects travel as JSON strings under the keys USER, DETAILS and
                            // BILL; only the first bill in the list is sent.
                            newIntent.putExtra("USER", GsonParser.getGsonParser().toJson(mUser));
                            newIntent.putExtra("DETAILS", GsonParser.getGsonParser().toJson(mDashboardDetails));
                            newIntent.putExtra("BILL", GsonParser.getGsonParser().toJson(mBillInfo.get(0)));
                            checkoutLauncher.launch(newIntent);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                            builder.setTitle(R.string.unable_to_proceed_title);
                            builder.setMessage(R.string.no_bill_info);

                            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                // Do nothing but close the dialog
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "Unable to get billing data. Please try to re-login.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        mTxtAccount = view.findViewById(R.id.txt_acc_no_bills);
        mTxtCustName = view.findViewById(R.id.txt_cust_name);
        mTxtAccountNo = view.findViewById(R.id.txt_cust_acc);
        mTxtAccountAddr = view.findViewById(R.id.txt_cust_addr);
        mTxtCurrentCharges = view.findViewById(R.id.txt_current_charge);
        mTxtOutstanding = view.findViewById(R.id.txt_outstading_charge);
        mTxtTotalPayable = view.findViewById(R.id.txt_total_payable);
        mTxtAmountDue = view.findViewById(R.id.txt_amount_due);

        tabLayout = view.findViewById(R.id.tab_bill_history);
        viewPager = view.findViewById(R.id.view_pager_bill);

        mTxtAccount.setOnClickListener((View v) -> {
            // A user with no id counts as a guest, who is sent to LoginActivity and has this
            // activity finished instead of picking an account.
            if(mUser.getUserId() != null) {
                if (mCurrentAccount != null) {
                    if(isAdded()) {
                        Intent in = new Intent(getActivity(), SelectAccountActivity.class);
                        in.putExtra(SELECTED_ACCOUNT, mCurrentAccount.getAccountNo());
                        startActivity(in);
                    }
                }
            }else{
                Toast.makeText(getActivity(), "Please login or sign up if you are not registered user."
                        , Toast.LENGTH_LONG).show();
                if (getActivity() != null) {
                    if (isAdded()) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Visibility changes at once, and alpha animates over the system short animation time, which
     * is 0 when detached. The end listener applies the same visibility again once the fade ends.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = 0;
        if(isAdded()) {
            shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        ViewPropertyAnimator viewPropertyAnimator = progressBar.animate();
        viewPropertyAnimator.setDuration(shortAnimTime);
        viewPropertyAnimator.alpha(show ? 1 : 0);
        viewPropertyAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds the request but does not queue it, yet shows the progress bar right away; the caller
     * adds it to SingletonRequest's queue.
     */
    private JsonObjectRequest getAccount(final String acc_no){

        String url = "https://selfservice.example/selfsvc/modules/billing/api/get_billing_details_more.jsp?";
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("user_id", mUser.getUserId().toString())
                .appendQueryParameter("acc_no", acc_no)
                .appendQueryParameter("ic_no", mUser.getIcno());

        // The URL already ends in "?", so only the encoded query is appended. Example: user id 42,
        // acc_no "A1", ic_no "X" gives ...jsp?user_id=42&acc_no=A1&ic_no=X. The POST body is null.
        url += builder.build().getQuery();
        showProgress(true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,null,
                new Response.Listener<JSONObject>(){

                    @Override
                    public void onResponse(JSONObject response) {

                        // If the fragment is no longer active the handler stops here, before the
                        // progress bar is hidden.
                        if (!General.checkFragmentActive(BillsFragment.this)) { return; }

                        // 9 is the default and means a parse failure, 8 means a null response, and
                        // 1 means success; only 1 fills the screen.
                        int responseStatus = 9;
                        DsDashboardDetails data = null;
                        List<DsBillInfo> billInfoList = new ArrayList<>();
                        List<DsPaymentInfo> paymentInfoList = new ArrayList<>();
                        if(response == null){
                            responseStatus = 8;
                        }else {
                            try {
                                // authResult and dashboardDetail are read as strings and parsed
                                // again as JSON. isSuccess is compared by text, so a boolean true
                                // or the string "true" both pass.
                                JSONObject auth = new JSONObject(response.getString("authResult"));
                                String message;
                                if(auth.get("isSuccess").toString().equals("true")) {
                                    JSONObject details = new JSONObject(response.getString("dashboardDetail"));
                                    data = GsonParser.getGsonParser().fromJson(details.toString(), DsDashboardDetails.class);
                                    // Nested so that success needs billDetails and then
                                    // paymentDetails. If either is missing, the status stays 9 and
                                    // the error text is shown even though the details parsed.
                                    try {
                                        Type listType = new TypeToken<ArrayList<DsBillInfo>>(){}.getType();
                                        billInfoList = GsonParser.getGsonParser().fromJson(details.getString("billDetails"), listType);
                                        try {
                                            Type paymentListType = new TypeToken<ArrayList<DsPaymentInfo>>(){}.getType();
                                            paymentInfoList = GsonParser.getGsonParser().fromJson(details.getString("paymentDetails"), paymentListType);
                                            responseStatus = 1;
                                        }catch (JSONException e) { Sentry.captureException(e); }
                                    }catch (JSONException e) { Sentry.captureException(e); }
                                }else{
                                    // A failed auth shows the server's message; the status stays
                                    // 9, so prepareIfError also runs.
                                    message = auth.getString("message");
                                    if(isAdded()) {
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                Sentry.captureException(e);
                                responseStatus = 9;
                            }
                        }

                        if(responseStatus == 1){
                            // this is when get data successfully
                            if(data != null){
                                mDashboardDetails = data;
                                mBillInfo = billInfoList;

                                prepareCustomerInfo(data);
                                prepareCurrentBill(data);

                                // The first success adds Bills at position 0 and Payments at
                                // position 1. Later successes cast those positions back and update
                                // them through setVariables, so this order must hold. If the
                                // fragment isn't added here, the adapter stays empty and the next
                                // success tries again.
                                if (adapter.getCount() == 0) {
                                    if(isAdded()) {
                                        BillListFragment billHistory = BillListFragment.newInstance(billInfoList, acc_no, data.getOwnership(), getActivity());
                                        PaymentListFragment paymentHistory = PaymentListFragment.newInstance(paymentInfoList, acc_no, getActivity());
                                        adapter.addFragment(billHistory, "Bills");
                                        adapter.addFragment(paymentHistory, "Payments");
                                    }
                                } else {
                                    BillListFragment billHistory = (BillListFragment) adapter.getItem(0);
                                    billHistory.setVariables(billInfoList, data.getOwnership());
                                    PaymentListFragment paymentHistory = (PaymentListFragment) adapter.getItem(1);
                                    paymentHistory.setVariables(paymentInfoList);
                                }
                                // The adapter is set again and the tabs relinked on every success
                                // so the pager reflects the added or updated fragments.
                                viewPager.setAdapter(adapter);
                                tabLayout.setupWithViewPager(viewPager);

                            }else{
                                prepareIfError();
                            }

                        }else {
                            prepareIfError();
                        }

                        showProgress(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // An HTTP failure shows the status code after the alertNetwork1 text. This path
                // does not call prepareIfError, so earlier values stay on screen.
                if(error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.alertNetwork1) + statusCode, Toast.LENGTH_SHORT).show();
                    }
                }
                if ( error instanceof TimeoutError) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }
                }

                showProgress(false);

            }
        }) {

            // Request headers
            @Override
            public Map<String,String> getHeaders() {
                // Volley calls this when it sends the request, so the token comes from mUser at
                // that moment; X-Web-Token carries it.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
            
        };

        // Caching is off so each resume gets fresh data. Timeout and retry count come from
        // CsGeneral with Volley's default backoff multiplier.
        request.setShouldCache(false);
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        CsGeneral.VOLLEY_TIME_OUT,
                        CsGeneral.VOLLEY_RETRY,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Only the three customer fields get the error text; the charge fields keep whatever they
     * showed before.
     */
    private void prepareIfError() {
        mTxtCustName.setText(R.string.data_error);
        mTxtAccountNo.setText(R.string.data_error);
        mTxtAccountAddr.setText(R.string.data_error);
    }

    private void prepareCurrentBill(DsDashboardDetails data) {
        // RoundingMode.UP rounds away from zero to two decimals: 12.341 shows as "RM12.35". Only
        // amount due has a null fallback ("RM0.00"); the other three must be non-null.
        mTxtCurrentCharges.setText("RM" + data.getLastCurrentCharge().setScale(2, RoundingMode.UP).toString());
        mTxtOutstanding.setText("RM" + data.getLastArrears().setScale(2, RoundingMode.UP).toString());
        mTxtTotalPayable.setText("RM" + data.getLastPayable().setScale(2, RoundingMode.UP).toString());
        mTxtAmountDue.setText("RM" + (data.getAmountDue() != null ? data.getAmountDue().setScale(2, RoundingMode.UP).toString() : "0.00"));
    }

    /**
     * Fills the customer name, account number and address straight from the parsed details.
     */
    private void prepareCustomerInfo(DsDashboardDetails data) {
        mTxtCustName.setText(data.getAccCustomerName());
        //-----------------------------Account No----------------------------------------------------
        mTxtAccountNo.setText(data.getAccNo());
        //-----------------------------Address---------------------------------
        mTxtAccountAddr.setText(data.getAddress());

    }

}
