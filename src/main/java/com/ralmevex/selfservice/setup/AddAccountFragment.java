/*
 * One step of a stepper flow. It lists the accounts linked to a verified user and opens
 * AddAccountActivity so more can be added. The host activity must implement
 * OnFragmentInteractionListener. Each time the step is selected, onSelected takes the user from
 * the host, builds a fresh list, adapter and divider on the RecyclerView, and queues a POST for
 * the accounts. onResume reloads that list when the user comes back to the screen. The response
 * handler fills accList, the same list the adapter displays, and then notifies the adapter. Next
 * shows a dialog and advances. Back only shows a dialog. Verification always passes.
 */
package com.ralmevex.selfservice.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.AddAccountActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.adapter.AccountDataAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.fragments.AlertDialogFragment;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class AddAccountFragment extends Fragment implements BlockingStep {

    /**
     * Argument key that carries each dialog's message text into AlertDialogFragment.
     */
    private static final String MSG_TXT = "AlertMessage";
    /**
     * Key for the Gson-serialised DsUser. It is used both for this fragment's arguments and for
     * the extra sent to AddAccountActivity.
     */
    private static final String REGISTERED_USER = "RegisteredUser";
    private OnFragmentInteractionListener mListener;
    /**
     * Set from the arguments in onCreate, then replaced by the host's user in onSelected.
     * getAccount and its headers read it, so it must be non-null before a request is built.
     */
    private DsUser mUser;
    private RecyclerView mList;

    private AccountDataAdapter adapter;
    /**
     * Stays null until onSelected runs for a verified user. onResume uses that null to skip
     * loading before the step has been set up.
     */
    private List<DsAccountInfo> accList;

    //define view objects
    ProgressBar progressBar1;

    public AddAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getString(REGISTERED_USER) != null) {
            // The argument holds a JSON string that is parsed back into a DsUser.
            mUser = GsonParser.getGsonParser().fromJson(getArguments().getString(REGISTERED_USER), DsUser.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must clear array as it will accumulate from last resume
        clearData();
        FragmentActivity activity = this.getActivity();
        // A non-null accList means onSelected has already created the adapter and configured
        // mList. A resume before the step is selected therefore does nothing.
        if (accList != null && activity != null && isAdded()) {
            SingletonRequest.getInstance(activity).addToRequestQueue(getAccount());
        }
    }

    private void clearData() {
        if (accList != null) {
            accList.clear();
            // The adapter is assigned together with accList in onSelected, so it exists whenever
            // the list does.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_account, container, false);

        //assign view objects
        progressBar1 = view.findViewById(R.id.progressBar3);
        // Hidden until getAccount starts a request.
        progressBar1.setVisibility(View.GONE);
        Button btnAddAccount = view.findViewById(R.id.btn_add_account_1);
        mList = view.findViewById(R.id.main_list);

        //define a dialog to inform
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(MSG_TXT, getString(R.string.alert_user_verified));
        dialog.setArguments(args);
        // Shown every time the view is created, not only the first time the step appears.
        dialog.show(getParentFragmentManager(), "alert_new_user");

        // The current user goes to AddAccountActivity as JSON under the same key this fragment
        // reads from its arguments.
        btnAddAccount.setOnClickListener(v -> {
            if (getActivity() != null && isAdded()) {
                Intent intent = new Intent(getActivity(), AddAccountActivity.class);
                intent.putExtra(REGISTERED_USER, GsonParser.getGsonParser().toJson(mUser));
                startActivity(intent);
            }
        });
        return view;
    }

    private JsonObjectRequest getAccount() {
        // The spinner appears when the request is built, which happens just before it is queued.
        progressBar1.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest;
        // Uri.Builder percent-encodes the values. For example, userid 42 and icno "A B" become the
        // query userid=42&icno=A%20B.
        String url = "https://apps2.waterutility.example/selfsvc/modules/accounts/api/get_accounts.jsp?" + new Uri.Builder()
                .appendQueryParameter("userid", mUser.getUserId().toString())
                .appendQueryParameter("icno", mUser.getIcno())
                .build()
                .getQuery();

        // The body is null, so userid and icno reach the server only through the query string.
        jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, null,
                        response -> {
                            Boolean isSuccessFind = false;
                            if (response == null) {
                                isSuccessFind = false;
                            } else {
                                try {
                                    // authResult arrives as a string that holds JSON, so it is
                                    // parsed a second time. linkedAccounts and accountList are
                                    // handled the same way. Because isSuccess is compared through
                                    // toString, both a boolean true and the string "true" count as
                                    // success.
                                    JSONObject jsonObj = new JSONObject(response.getString("authResult"));
                                    if (jsonObj.get("isSuccess").toString().equals("true")) {
                                        // The existing list is cleared in place instead of being
                                        // replaced, because the adapter holds this same reference.
                                        if (accList != null) {
                                            accList.clear();
                                        } else {
                                            accList = new ArrayList<>();
                                        }
                                        DsAccountInfo account;
                                        //loop the object and store into ArrayList
                                        JSONObject acc = new JSONObject(response.getString("linkedAccounts"));
                                        JSONArray arr = new JSONArray(acc.getString("accountList"));
                                        // A missing field in any entry ends the loop with a
                                        // JSONException, and isSuccessFind stays false; the rows
                                        // read so far are still shown.
                                        for (int i = 0; i < arr.length(); i++) {
                                            account = new DsAccountInfo();
                                            account.setAccountNo(arr.getJSONObject(i).getString("accountNo"));
                                            account.setAccNickname(arr.getJSONObject(i).getString("accNickname"));
                                            account.setAccountStatus(arr.getJSONObject(i).getString("accountStatus"));
                                            account.setOwnership(arr.getJSONObject(i).getString("ownership"));
                                            account.setAddress(arr.getJSONObject(i).getString("address"));
                                            accList.add(account);
                                        }
                                        isSuccessFind = true;
                                    }
                                } catch (JSONException e) {
                                    Sentry.captureException(e);
                                    // Notifies the adapter so any rows added before the failure
                                    // still appear.
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            // After a full successful parse the adapter is told here.
                            if (isSuccessFind) {
                                adapter.notifyDataSetChanged();
                            }
                            // The spinner is hidden on every response, whether parsing succeeded
                            // or not.
                            progressBar1.setVisibility(View.GONE);
                        },
                        error -> {
                            // HTTP failures show the alert text followed by the status code, for
                            // example the text plus 500.
                            if (error.networkResponse != null) {
                                if (getActivity() != null && isAdded()) {
                                    Toast.makeText(getActivity(), getString(R.string.alertNetwork1) + error.networkResponse.statusCode,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            // A timeout carries no networkResponse, so only this toast appears for
                            // it.
                            if (error instanceof TimeoutError) {
                                if (getActivity() != null && isAdded()) {
                                    Toast.makeText(getActivity(), getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                                }
                            }

                            progressBar1.setVisibility(View.GONE);
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("X-Web-Token", mUser.getUserToken());
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("charset", "utf-8");
                        return params;
                    }
                };

        //disable caching
        jsonObjectRequest.setShouldCache(false);
        // The timeout and retry count come from CsGeneral, and retries use Volley's default
        // backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onSelected() {
        // The user is read from the host again each time the step is selected, not kept from
        // onCreate.
        mUser = mListener.onGetUser();
        FragmentActivity activity = this.getActivity();
        // With a missing or unverified user nothing is set up. The list stays empty and onResume
        // later skips reloading.
        if (mUser != null && activity != null && isAdded() && mUser.getVerified()) {
            // A new list and adapter are built on every selection, so rows from an earlier visit
            // are dropped.
            accList = new ArrayList<>();
            adapter = new AccountDataAdapter(activity, accList, mUser);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mList.getContext(),
                    linearLayoutManager.getOrientation());

            mList.setHasFixedSize(true);
            mList.setLayoutManager(linearLayoutManager);

            // Clear recyclerview decorator if any to avoid accumulative of decorator across pages
            while (mList.getItemDecorationCount() > 0) {
                mList.removeItemDecorationAt(0);
            }

            // Index 0 places the divider first; after the loop above, it is the only decoration.
            mList.addItemDecoration(dividerItemDecoration, 0);
            mList.setAdapter(adapter);

            SingletonRequest.getInstance(activity).addToRequestQueue(getAccount());
        }
    }

    @Override
    public VerificationError verifyStep() {
        // Returning null marks the step as always valid, so the stepper never blocks here and
        // onError is not reached from this step.
        return null;
    }

    @Override
    public void onError(@NonNull VerificationError error) {

    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        // getString and getParentFragmentManager need the fragment to be attached, hence the
        // isAdded check.
        if (isAdded()) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString(MSG_TXT, getString(R.string.able_to_manage));
            dialog.setArguments(args);
            dialog.show(getParentFragmentManager(), "alert_new_user");
        }
        // Advances whether or not the dialog was shown.
        callback.goToNextStep();
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // goBack is never called on the callback, so Back shows the dialog and stays on this step.
        if (isAdded()) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString(MSG_TXT, getString(R.string.alert_already_registered));
            dialog.setArguments(args);
            dialog.show(getParentFragmentManager(), "alert_new_user");
        }
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

    }
}
