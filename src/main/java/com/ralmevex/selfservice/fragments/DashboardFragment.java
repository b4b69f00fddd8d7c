/*
 * Shows the chosen account's billing summary: the amount due, the address, the View and Pay
 * buttons, and a bar chart of past bills. onCreate and onResume take the user and account list
 * that SplashActivity shares, and settle on a current account. onResume, and the chart toggle,
 * queue the Volley request built by getAccount. Its success handler stores the dashboard details
 * and bill list in fields, then prepareAmountDue and prepareChart fill the screen; a failed or
 * rejected load goes to prepareIfError. showProgress swaps the content for a spinner while a
 * request runs and brings it back when the request ends.
 */
package com.ralmevex.selfservice.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.BillViewerActivity;
import com.ralmevex.selfservice.CheckoutActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SelectAccountActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsBillInfo;
import com.ralmevex.selfservice.ds.DsDashboardDetails;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.General;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.LabelFormatter;
import com.ralmevex.selfservice.utils.SingletonRequest;
import com.ralmevex.selfservice.utils.XYMarkerView;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment implements OnChartValueSelectedListener {
    /**
     * Copy of the user held by SplashActivity; getAccount reads its id, ic_no and token, so it
     * must be set before any request is built.
     */
    private static DsUser mUser;
    /**
     * Copy of the shared account list, read again on every onResume so that a replaced list is
     * picked up.
     */
    private static List<DsAccountInfo> mAccounts;
    /**
     * The selection is public static, so it outlives this fragment instance; onResume reuses it
     * only while findAccount still finds it in mAccounts.
     */
    public static DsAccountInfo mCurrentAccount;
    /**
     * Extra key under which the current account number goes to SelectAccountActivity.
     */
    private final String SELECTED_ACCOUNT = "SelectedAccount";
    private TextView mTxtAmountDue, mTxtAccount, mTxtAddress;
    private Button mBtnView, mBtnPay;
    /**
     * Last bill date as yyyy-MM-dd text, and its bill number, from the latest successful load;
     * both are null when the account has no bill.
     */
    private static String mLastBill, mLastBillNo;
    /**
     * Payable amount of the first bill in the list, or null when there are no bills.
     */
    private static BigDecimal mLastAmount;
    /**
     * Bills from the last successful load; entry 0 is sent to checkout and used as the last bill.
     */
    private List<DsBillInfo> mBillInfo;
    /**
     * Stays null until a load succeeds; Pay shows a toast instead of proceeding while it is null.
     */
    private DsDashboardDetails mDashboardDetails;
    private BarChart mChart;
    private ProgressBar mProgressBar1;
    private ToggleButton mToggle;

    /**
     * Extra keys read by BillViewerActivity.
     */
    private static final String ACCOUNT_NO = "ACCOUNT_NO";
    private static final String BILL_DATE = "BILL_DATE";
    private static final String BILL_NO = "BILL_NO";
    private static final String BILL_AMOUNT = "BILL_AMOUNT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the user once per fragment creation, while the account list is read again in
        // onResume.
        mUser = SplashActivity.mUser;
        mAccounts = SplashActivity.mAccounts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mTxtAccount = v.findViewById(R.id.txt_acc_no_dashboard);
        // Raises the account text above its overlapping siblings in drawing order, and the address
        // text likewise.
        mTxtAccount.bringToFront();
        mTxtAddress = v.findViewById(R.id.txt_address);
        mTxtAddress.bringToFront();
        mTxtAmountDue = v.findViewById(R.id.txt_last_amount);
        mChart = v.findViewById(R.id.chart_monthly_bill);
        mBtnView = v.findViewById(R.id.btn_view_bill);
        mBtnPay = v.findViewById(R.id.btn_pay);
        mProgressBar1 = v.findViewById(R.id.pb_chart);
        mToggle = v.findViewById(R.id.tb_chart);

        // Tapping the account name opens the account picker with the current account number passed
        // in; it does nothing before onResume has chosen an account.
        mTxtAccount.setOnClickListener(view -> {
            if(mCurrentAccount != null) {
                if(isAdded()) {
                    Intent i = new Intent(getActivity(), SelectAccountActivity.class);
                    i.putExtra(SELECTED_ACCOUNT, mCurrentAccount.getAccountNo());
                    startActivity(i);
                }
            }
        });

        mBtnView.setOnClickListener(view -> {
            // Activated holds canViewCurrentBill from the last load, so only allowed accounts
            // reach the bill viewer; all others get the not-authorized dialog.
            if(mBtnView.isActivated()) {
                if(getActivity() != null && isAdded()) {
                    Intent i = new Intent(getActivity(), BillViewerActivity.class);
                    i.putExtra(ACCOUNT_NO, mCurrentAccount.getAccountNo());
                    i.putExtra(BILL_DATE, mLastBill == null ? "" : mLastBill);
                    i.putExtra(BILL_NO, mLastBillNo == null ? "" : mLastBillNo);
                    // The amount is rounded up to cents, e.g. 12.341 becomes "12.35"; with no
                    // bill, "0.00" is sent.
                    i.putExtra(BILL_AMOUNT, mLastAmount != null ? mLastAmount.setScale(2, RoundingMode.UP).toString() : "0.00");
                    startActivity(i);
                }
            }
            else {
                if(getActivity() != null && isAdded()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                    b.setTitle(R.string.not_authorized);
                    b.setMessage(R.string.not_authorized_msg);
                    b.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
                    b.create().show();
                }
            }
        });

        mBtnPay.setOnClickListener(view -> {
            if(isAdded()) {
                if(mDashboardDetails != null) {
                    // An account with status "X" stops here with a dialog, before the amount or
                    // bill checks run.
                    if(mCurrentAccount.getAccountStatus().equals("X")) {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                        b.setTitle("Account status is inactive");
                        b.setMessage("Unable to proceed to payment as current account status is inactive.");
                        b.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
                        b.create().show();
                        return;
                    }

                    // With no amount due, the tap does nothing.
                    if(mDashboardDetails.getAmountDue() != null) {
                        // Checkout needs at least one bill; the user, the details and the first
                        // bill are turned into JSON with the shared Gson parser and passed as
                        // extras.
                        if(mBillInfo.size() > 0) {
                            if(getActivity() != null && isAdded()) {
                                Intent i = new Intent(getActivity(), CheckoutActivity.class);
                                i.putExtra("USER", GsonParser.getGsonParser().toJson(mUser));
                                i.putExtra("DETAILS", GsonParser.getGsonParser().toJson(mDashboardDetails));
                                i.putExtra("BILL", GsonParser.getGsonParser().toJson(mBillInfo.get(0)));
                                checkoutLauncher.launch(i);
                            }
                        }
                        else {
                            if(getActivity() != null && isAdded()) {
                                AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                                b.setTitle(R.string.unable_to_proceed_title);
                                b.setMessage(R.string.no_bill_info);
                                b.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
                                b.create().show();
                            }
                        }
                    }
                }
                else {
                    if(isAdded()) {
                        Toast.makeText(getActivity(), "Unable to get dashboard data.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Flipping the toggle reloads the whole account, because populateData reads the toggle to
        // choose between charge and consumption, and the marker takes the toggle's text.
        mToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if(getActivity() != null && isAdded()) {
                if(mCurrentAccount != null) {
                    SingletonRequest.getInstance(getActivity()).addToRequestQueue(getAccount(mCurrentAccount.getAccountNo()));
                }
            }
        });
        return v;
    }

    // Launches the checkout screen; its result is not used
    final ActivityResultLauncher<Intent> checkoutLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {});

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads the dashboard, either for the account that is still selected or for
        // the fallback account.
        mAccounts = SplashActivity.mAccounts;
        FragmentActivity activity = getActivity();
        if(mAccounts != null && activity != null && isAdded()) {
            if(mAccounts.size() > 0) {
                // Check if current account is still in the selected account list.
                if(findAccount(mCurrentAccount)) {
                    // Underlines the whole nickname, with the span running from 0 to its length.
                    SpannableString content = new SpannableString(mCurrentAccount.getAccNickname());
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    mTxtAccount.setText(content);
                    SingletonRequest.getInstance(getActivity()).addToRequestQueue(getAccount(mCurrentAccount.getAccountNo()));
                } else {
                    // When no account was selected before, or the old one is no longer in the
                    // list, the first account becomes current.
                    mCurrentAccount = mAccounts.get(0);

                    // Check for account nickname
                    if(mCurrentAccount.getAccNickname() == null) mCurrentAccount.setAccNickname(mCurrentAccount.getAccountNo());
                    SpannableString content = new SpannableString(mCurrentAccount.getAccNickname());
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    mTxtAccount.setText(content);
                    SingletonRequest.getInstance(getActivity()).addToRequestQueue(getAccount(mCurrentAccount.getAccountNo()));
                }
            }
            else {
                // An empty list shows the no-account text and queues no request, so the spinner
                // never starts.
                mTxtAccount.setText(getString(R.string.no_account));
            }
        }
        else {
            mTxtAccount.setText(getString(R.string.no_account));
        }
    }

    /**
     * Matches on both account number and nickname, with the nicknames compared null-safely. A
     * renamed account therefore counts as not found, and onResume falls back to the first account.
     * It returns false for a null selection or a null or empty list.
     */
    private boolean findAccount(DsAccountInfo lastSelected) {
        if(lastSelected == null) return false;
        if(mAccounts == null) return false;
        if(mAccounts.size()> 0) {
            for(DsAccountInfo account : mAccounts) {
                if(account.getAccountNo().equals(lastSelected.getAccountNo())) {
                    if(Objects.equals(account.getAccNickname(), lastSelected.getAccNickname())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With show true, hides View, Pay, the chart and the amount, and shows the spinner; false does
     * the reverse. Visibility is set at once and again when each fade ends, so the final state
     * holds even if an animation is cut short. Duration stays 0 when the fragment is detached, so
     * resources are read only while it is attached.
     */
    private void showProgress(final boolean show) {
        int duration = 0;
        if(isAdded()) duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mBtnView.setVisibility(show ? View.GONE : View.VISIBLE);
        mBtnView.animate().setDuration(duration).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mBtnView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // Pay comes back only if the last load allowed it (canPay in prepareAmountDue; none after
        // prepareIfError, which disables View).
        final int payShown = !show && mDashboardDetails != null && mBtnView.isEnabled() && mDashboardDetails.getCanPay() ? View.VISIBLE : View.GONE;
        mBtnPay.setVisibility(payShown);
        mBtnPay.animate().setDuration(duration).alpha(show? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mBtnPay.setVisibility(payShown);
            }
        });

        mChart.setVisibility(show ? View.GONE : View.VISIBLE);
        mChart.animate().setDuration(duration).alpha(show? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mChart.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mTxtAmountDue.setVisibility(show ? View.GONE : View.VISIBLE);
        mTxtAmountDue.animate().setDuration(duration).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTxtAmountDue.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The spinner always takes the opposite state to the content.
        mProgressBar1.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressBar1.animate().setDuration(duration).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressBar1.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds a POST whose parameters travel in the query string, with a null body. It calls
     * showProgress(true) as soon as it builds the request, before the request is queued, and only
     * the response or error handler hides the spinner again, so every caller must queue what it
     * returns.
     */
    private JsonObjectRequest getAccount(final String account) {
        // Uri.Builder joins the three parameters, and only its query part is appended after "?".
        String url = "https://apps.waterutility.example/selfsvc/modules/billing/api/get_billing_details.jsp?"
                + new Uri.Builder()
                .appendQueryParameter("user_id", mUser.getUserId().toString())
                .appendQueryParameter("acc_no", account)
                .appendQueryParameter("ic_no", mUser.getIcno())
                .build().getQuery()
                ;

        Log.i("iWater", url);

        showProgress(true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url,
                null,
                response -> {
                    // Drops the response when General.checkFragmentActive reports false, so no
                    // views or fields are touched.
                    if(!General.checkFragmentActive(this)) return;

                    // Only status 1 counts as success; any other value, including this starting
                    // one, ends in prepareIfError.
                    int status = 9;
                    DsDashboardDetails dashboardDetail = null;
                    List<DsBillInfo> bills = new ArrayList<>();
                    if(response == null) {
                        status = 8;
                    }
                    else {
                        try {
                            // authResult arrives as a JSON string and is parsed a second time;
                            // isSuccess is compared as text, so a boolean true and the string
                            // "true" both pass.
                            JSONObject jsonAuth = new JSONObject(response.getString("authResult"));
                            if (jsonAuth.get("isSuccess").toString().equals("true")) {
                                // Get common details
                                JSONObject jsonDashboard = new JSONObject(response.getString("dashboardDetail"));
                                dashboardDetail = GsonParser.getGsonParser().fromJson(jsonDashboard.toString(), DsDashboardDetails.class);

                                // Get the billDetails
                                Type listType = new TypeToken<ArrayList<DsBillInfo>>(){}.getType();
                                // Gson needs the TypeToken to keep the element type DsBillInfo for
                                // the generic list.
                                bills = GsonParser.getGsonParser().fromJson(jsonDashboard.getString("billDetails"), listType);

                                status = 1;
                            } else {
                                // A rejected login shows the server's message and leaves status
                                // unset, so the error view follows.
                                if(getActivity() != null && isAdded())
                                    Toast.makeText(getActivity(), jsonAuth.getString("message"),
                                            Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e) {
                            // A parse failure leaves status below 1, so even details parsed before
                            // the exception are discarded.
                            e.printStackTrace();
                        }
                    }

                    if(status == 1) {
                        // Success
                        if(dashboardDetail != null) {
                            // Fields are replaced only on success; a failed load keeps the
                            // previous details and bills.
                            mDashboardDetails = dashboardDetail;
                            mBillInfo = bills;
                            prepareAmountDue(dashboardDetail);
                            // Kept as yyyy-MM-dd text because it is handed to the bill viewer as
                            // an extra. An account with no bill yet has no last bill date.
                            mLastBill = dashboardDetail.getLastBill() == null ? null : (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(dashboardDetail.getLastBill());

                            // The first bill is taken as the latest: its number and payable amount
                            // feed the View button.
                            if(mBillInfo.size() > 0) {
                                mLastBillNo = mBillInfo.get(0).getBillNo();
                                mLastAmount = mBillInfo.get(0).getPayableAmount();
                            } else {
                                mLastBillNo = null;
                                mLastAmount = null;
                            }

                            // The chart draws the same list, so bar 0 is the bill used for Pay and
                            // View.
                            prepareChart(dashboardDetail, bills);
                        }
                        else {
                            prepareIfError();
                        }
                    }
                    else {
                        prepareIfError();
                    }

                    showProgress(false);
                },
                error -> {
                    // When the server answered, the toast appends its HTTP status code to the
                    // network alert text.
                    if (error.networkResponse != null && getActivity() != null && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                Toast.LENGTH_SHORT).show();
                    }

                    if (error instanceof TimeoutError) {
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.alertTimeout),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The error path skips prepareIfError, so the previous account's figures stay
                    // visible, and Pay comes back only if the stored details allow it.
                    showProgress(false);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        // Caching is off, so each resume or toggle fetches fresh figures; timeout and retry count
        // come from CsGeneral.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    private void prepareChart(DsDashboardDetails dashboardDetail, List<DsBillInfo> bills) {
        // One short month label per bill, in list order, so label i names bar i; a list holding
        // two Januarys shows the same label twice.
        String[] months = new String[bills.size()];
        for(int i = 0; i < bills.size(); i++) {
            months[i] = (new SimpleDateFormat("MMM")).format(bills.get(i).getBillDate());
        }

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        mChart.getDescription().setEnabled(false);
        // Set to the bill count, so values are drawn for every bar.
        mChart.setMaxVisibleValueCount(bills.size());
        mChart.setPinchZoom(false);
        mChart.setScaleEnabled(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setDrawGridBackground(false);
        // This later call overrides the true set above, so values are drawn inside the bars.
        mChart.setDrawValueAboveBar(false);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.getLegend().setEnabled(false);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getXAxis().setDrawGridLines(false);
        // Night mode gets white axis labels and day mode dark gray; an undefined mode keeps the
        // library default.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                mChart.getXAxis().setTextColor(Color.WHITE);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                mChart.getXAxis().setTextColor(Color.DKGRAY);
                break;
        }
        mChart.setDrawBorders(false);
        mChart.setExtraOffsets(30, 70, 30, 50);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 keeps the axis to whole indexes, one label per bar, since the bars
        // sit at x = 0, 1, 2 and so on.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(bills.size());
        xAxis.setValueFormatter(new LabelFormatter(months));

        if(getActivity() != null && isAdded()) {
            // The marker is rebuilt on each load with the toggle's current text, so it follows the
            // selected mode.
            XYMarkerView mv = new XYMarkerView(getActivity(), mToggle.getText().toString());
            mv.setChartView(mChart);
            mChart.setMarker(mv);
        }

        mChart.animateY(1000);

        // An empty list clears the chart data instead of leaving the old bars.
        if(bills.size() > 0) {
            mChart.setData(populateData(dashboardDetail, bills));
        }
        else {
            mChart.setData(null);
        }
        mChart.setFitBars(true);
        mChart.invalidate();
    }

    /**
     * Bars sit at x = index. With the toggle off, the height is the current charge rounded up to
     * cents, e.g. 45.671 gives 45.68; with it on, it is the consumption cut to a whole number,
     * e.g. 17.9 gives 17. The data set is labelled with the account number.
     */
    private BarData populateData(DsDashboardDetails dashboardDetail, List<DsBillInfo> bills) {
        ArrayList<BarEntry> values = new ArrayList<>();

        if(!mToggle.isChecked()) {
            for (int i = 0; i < bills.size(); i++) {
                values.add(new BarEntry(i, bills.get(i).getCurrentCharge().setScale(2, RoundingMode.UP).floatValue()));
            }
        }
        else {
            for (int i = 0; i < bills.size(); i++) {
                values.add(new BarEntry(i, bills.get(i).getConsumption().intValue()));
            }
        }
        BarDataSet set1 = new BarDataSet(values, dashboardDetail.getAccNo());
        set1.setColor(Color.rgb(176, 196, 222));
        BarData data = new BarData(set1);
        // At unit spacing, a width of 0.9 leaves a 0.1 gap between neighbouring bars.
        data.setBarWidth(0.9f);
        return data;
    }

    /**
     * Re-enables View, because prepareIfError may have disabled it, and sets its activated state
     * from canViewCurrentBill to choose between the viewer and the dialog.
     */
    private void prepareAmountDue(DsDashboardDetails dashboardDetails) {
        // Amount due is rounded up to cents, so 10.001 shows as 10.01. With no amount, "0.00" shows.
        mTxtAmountDue.setText(String.format(getString(R.string.amount_due), dashboardDetails.getAmountDue() != null ? dashboardDetails.getAmountDue().setScale(2, RoundingMode.UP).toString() : "0.00"));
        // Pay visibility follows canPay; showProgress(false) then applies the same rule.
        mBtnPay.setVisibility(dashboardDetails.getCanPay() ? View.VISIBLE : View.GONE);
        mBtnView.setEnabled(true);
        mBtnView.setActivated(dashboardDetails.getCanViewCurrentBill());
        mTxtAddress.setText(dashboardDetails.getAddress());
    }

    /**
     * View is left activated but disabled, so it cannot be tapped, and the disabled state also
     * keeps showProgress from showing Pay again.
     */
    private void prepareIfError() {
        mTxtAmountDue.setText(R.string.no_dashboard_data);
        mBtnPay.setVisibility(View.GONE);
        mBtnView.setActivated(true);
        mBtnView.setEnabled(false);
        mTxtAddress.setText(R.string.no_dashboard_data);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
}
