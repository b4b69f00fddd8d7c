/*
 * Runs one blocking step of a stepper, where the user types the code sent after registration and
 * the app posts it to a verification endpoint. The user starts from a JSON argument, and the host
 * activity replaces it each time the step is selected. The host must implement
 * OnFragmentInteractionListener, which supplies that user and receives it once the code is
 * accepted. Next checks the input length and then queues the check request, and the stepper
 * advances only from that request's response, when the server reports 1. A 15-minute countdown in
 * the shared resendTimer field locks the resend button; it starts when the step is selected and
 * again after each successful renewal. Both requests go uncached through the SingletonRequest
 * queue with the user's token header and the CsGeneral retry policy.
 */
package com.ralmevex.selfservice.setup;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.fragments.AlertDialogFragment;
import com.ralmevex.selfservice.utils.FirstSvcToken;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.RandomNumber;
import com.ralmevex.selfservice.utils.SingletonRequest;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import io.sentry.Sentry;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing BlockingStep lets onNextClicked hold the stepper while the server answers;
 * verifyStep always returns null, so any blocking rests on onNextClicked not calling its callback.
 */
public class VerificationCodeFragment extends Fragment implements BlockingStep  {

    /**
     * Argument key whose value is the user serialized as JSON, read back with GsonParser in
     * onCreate.
     */
    private static final String REGISTERED_USER = "RegisteredUser";
    /**
     * Countdown label format taking two zero-padded arguments, minutes then seconds; resendText1
     * is the label shown once the countdown ends.
     */
    private String resendText0;
    private String resendText1;
    /**
     * Argument key under which AlertDialogFragment receives its message text.
     */
    private final String MSG_TXT = "AlertMessage";
    /**
     * Countdown length in milliseconds: 900000 / 60000 = 15 minutes.
     */
    private final Integer TIME_TO_WAIT = 900000; // 15 MINUTES
    /**
     * Holds the running countdown so each new start can cancel it first and onDestroy can stop it.
     */
    private CountDownTimer resendTimer;

    // UI
    private EditText txtCode;
    private ProgressBar simpleProgressBar;
    private Button btnResend;

    /**
     * Set in onAttach and cleared in onDetach; it supplies the current user and is told when
     * verification succeeds.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Its username, uid, email and token feed both requests; it is null until the arguments,
     * setUser or onSelected provide it.
     */
    private DsUser mUser;

    public VerificationCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an argument holding the JSON user sets mUser here; without one the field waits for
        // setUser or onSelected.
        if (getArguments() != null) {
            if (getArguments().getString(REGISTERED_USER) != null){
                Gson gson = GsonParser.getGsonParser();
                mUser = gson.fromJson(getArguments().getString(REGISTERED_USER), DsUser.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_verification_code, container, false);

        // layout
        simpleProgressBar=view.findViewById(R.id.progresBar2); // initiate the progress bar
        simpleProgressBar.setVisibility(View.GONE);  // Hide it
        txtCode = view.findViewById(R.id.txtCode);
        txtCode.requestFocus();
        resendText0 =  getString(R.string.resendCode0);
        resendText1 = getString(R.string.resendCode1);
        btnResend = view.findViewById(R.id.btnResend);
        // Each tap builds and queues a new renew request; the activity and isAdded check skips it
        // once the fragment has left its host.
        btnResend.setOnClickListener(view1 -> {

            FragmentActivity activity = getActivity();
            if (activity != null && isAdded()) {
                SingletonRequest.getInstance(activity).addToRequestQueue(resendCode());
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the listener fails here at attach time rather than later at the first
        // mListener call.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The resend countdown ends with the step.
        if (resendTimer != null) resendTimer.cancel();
    }

    //EVENTOS DEL STEPPER
    @Override
    public VerificationError verifyStep() {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    /**
     * The callback is not called here but passed to checkVerification, which advances only on a
     * success response. Empty input or fewer than five characters shows a toast and returns,
     * leaving the step in place; for example, "1234" has length 4 and is rejected.
     */
    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {

            //validate charactheres
            if (TextUtils.isEmpty(txtCode.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.alertEmpty), Toast.LENGTH_SHORT).show();
                return;
            } else{
                if (txtCode.getText().toString().length()<5){
                    Toast.makeText(getActivity(), getString(R.string.alertLength), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            btnResend.setEnabled(true);
            // The request goes to the app-wide queue; checkVerification itself shows the progress
            // bar.
            SingletonRequest.getInstance(activity).addToRequestQueue(checkVerification(callback));
        }
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Going back needs no check or request.
        callback.goToPrevStep();
    }

    /**
     * Runs each time the stepper shows this step: it refreshes mUser from the host and locks
     * resend behind a fresh 15-minute countdown.
     */
    @Override
    public void onSelected() {
        if (getActivity() != null && isAdded()) {

            mUser = mListener.onGetUser();
            btnResend.setEnabled(false); // DISABLE
            //Initiate Contador
            if (resendTimer != null) resendTimer.cancel();
            // Ticks every 1000 ms and rewrites the button label; on finish the label becomes
            // resendText1 and the button is enabled again.
            resendTimer = new CountDownTimer(TIME_TO_WAIT, 1000) {
                @Override
                public void onTick(long millis) {
                    long Min = (millis / 60000);
                    // Seconds left after whole minutes: with millis 899500, Min is 14 and Sec is
                    // (899500 - 840000) / 1000 = 59, shown as "14" and "59".
                    long Sec = ((millis - (60 * Min * 1000)) / 1000);
                    btnResend.setText(String.format(resendText0, String.format("%02d", Min), String.format("%02d", Sec)));
                }
                @Override
                public void onFinish() {
                    btnResend.setText(resendText1);
                    btnResend.setEnabled(true);
                }
            }.start();
        }
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    /**
     * Sets the user directly; onSelected later overwrites it with the host's user.
     */
    public void setUser(DsUser mUser) {
        this.mUser = mUser;
    }

    /**
     * Builds but does not queue the POST that checks the typed code; the callback is kept so the
     * response handler can advance the stepper.
     */
    private JsonObjectRequest checkVerification(final StepperLayout.OnNextClickedCallback callback)  {
        // The URL already ends with "?", so the query is appended directly. The code travels in
        // the POST's form body (getBody below), not in the URL.
        String url = "https://apps2.selfservice.example/selfsvc/modules/apps/api/check_verification.jsp?";

        Uri.Builder uri = new Uri.Builder()
                .appendQueryParameter("username", mUser.getUserName())
                .appendQueryParameter("uuid", mUser.getUserUid());
        // getQuery gives the decoded form of username and uuid, which is appended after the
        // question mark.
        url = url + uri.build().getQuery();
        // The code is form-encoded as code=value and read from the field when the request is
        // built, not when it is sent.
        final String body = new Uri.Builder().appendQueryParameter("code", txtCode.getText().toString())
                .build().getEncodedQuery();
        // Both listeners hide the bar again on every path.
        simpleProgressBar.setVisibility(View.VISIBLE);  // To show progress bar

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    String result;
                    // Result code: 9 is the default, kept when authentication fails or parsing
                    // throws; 8 means a null response; otherwise it is the server's
                    // verifyCodeResult.
                    Integer code = 9;
                    if (response == null) {

                        //nO RESPONSE
                        code = 8;

                    } else {
                        try {
                            // API Result
                            JSONObject authResult = new JSONObject(response.getString("authResult"));
                            // authResult arrives as a JSON string nested in the response and is
                            // parsed again; only an isSuccess of true lets verifyCodeResult be
                            // read.
                            String isAuthenticated =  authResult.get("isSuccess").toString();
                            if (isAuthenticated.equals("true")){
                                result = response.get("verifyCodeResult").toString();
                                code = Integer.parseInt(result);
                            }

                        } catch (JSONException e) {
                            // A parse failure is sent to Sentry and leaves code at 9.
                            Sentry.captureException(e);
                        }

                    }
                    // 1 means the code was accepted. Confirm, hand the verified user to the host,
                    // then advance the stepper, while the fragment is still in its activity.
                    if (code==1 && isAdded()){
                        DialogFragment newFragment = new AlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(MSG_TXT, getString(R.string.alert_verify_code_success));
                        newFragment.setArguments(bundle);
                        newFragment.show(getParentFragmentManager(), "alert_new_user");
                        mListener.onUserIsVerified(mUser);
                        //Proceed to next Step
                        callback.goToNextStep();
                    } else {
                        // Only 8 and 18 produce a message; any other code that is not 1, including
                        // 9, just hides the progress bar.
                        if (code==8){
                            FragmentActivity activity = getActivity();
                            if (activity != null && isAdded()) {
                                Toast.makeText(getActivity(), getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                            }
                        } else if (code==18){
                            // Code 18 marks a rejected code, so the field is cleared for a fresh
                            // entry.
                            txtCode.setText("");
                            FragmentActivity activity = getActivity();
                            if (activity != null && isAdded()) {
                                Toast.makeText(getActivity(), getString(R.string.alertCodeNotValid), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    simpleProgressBar.setVisibility(View.GONE);
                }, error -> {
                    // An HTTP error status is appended to the network message, and a timeout gets
                    // its own message.
                    if (error.networkResponse != null) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (error instanceof com.android.volley.TimeoutError) {
                        //mostar alerta de timeout
                        FragmentActivity activity = getActivity();
                        if (activity != null && isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                        }
                    }
                    simpleProgressBar.setVisibility(View.GONE);
                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The user's token goes in X-Web-Token, so mUser must be non-null when Volley
                // builds the headers.
                params.put("X-Web-Token", mUser.getUserToken());
                params.put("Content-Type","application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            // Supplies the form body built above in place of the JSON body, which is null here.
            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };

        // Caching is off so that each check and each renewal reaches the server.
        request.setShouldCache(false);

        //Set the timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    /**
     * Builds a POST asking the server to issue a new code for the user's email and username; on
     * success the handler restarts the resend countdown.
     */
    private JsonObjectRequest resendCode()  {
        String url = "https://apps2.selfservice.example/selfsvc/modules/apps/api/renew_verification.jsp?";

        Uri.Builder uri = new Uri.Builder()
                .appendQueryParameter("email", mUser.getEmail())
                .appendQueryParameter("username", mUser.getUserName());
        // Unlike the check request, the encoded query is appended here, so reserved characters in
        // the email are sent percent-encoded.
        url = url + uri.build().getEncodedQuery();

        simpleProgressBar.setVisibility(View.VISIBLE);  // To show progress bar
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    String result;
                    // Same code scheme as checkVerification, except that the value comes from
                    // userRegistration.result.
                    Integer code = 9;

                    if (response == null) {
                        //nO RESPONSE
                        code = 8;
                    } else {
                        try {

                            // API Result
                            JSONObject authResult = new JSONObject(response.getString("authResult"));
                            String isAuthenticated =  authResult.get("isSuccess").toString();
                            if (isAuthenticated.equals("true")){
                                // REGISTRATION REULT
                                JSONObject userRegistration = new JSONObject(response.getString("userRegistration"));
                                result = userRegistration.get("result").toString();
                                code = Integer.parseInt(result);
                            }

                        } catch (JSONException e) {
                            // A parse failure only prints the trace and leaves code at 9, which
                            // leads to the resend-failed message.
                            e.printStackTrace();
                        }

                    }

                    // 1 means the new code was issued. Resend stays disabled until the countdown
                    // finishes. Once the fragment has left its activity nothing is shown.
                    if (code==1 && isAdded()){
                        DialogFragment newFragment = new AlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(MSG_TXT, getString(R.string.alert_resend));
                        newFragment.setArguments(bundle);
                        newFragment.show(getParentFragmentManager(), "alert_new_user");

                        //Initiate Contador
                        btnResend.setEnabled(false); // DISABLE
                        // Cancelling first keeps a single timer driving the button label.
                        if (resendTimer != null) resendTimer.cancel();
                        resendTimer = new CountDownTimer(TIME_TO_WAIT, 1000) {
                            @Override
                            public void onTick(long millis) {
                                long Min = (millis / 60000);
                                long Sec = ((millis - (60 * Min * 1000)) / 1000);
                                btnResend.setText(String.format(resendText0, String.format("%02d", Min), String.format("%02d", Sec)));
                            }
                            @Override
                            public void onFinish() {
                                btnResend.setText(resendText1);
                                btnResend.setEnabled(true);

                            }
                        }.start();

                    } else {
                       // Any code other than 1 or 8, including 9, clears the typed code and
                       // reports that resending failed.
                       if (code==8){
                            FragmentActivity activity = getActivity();
                            if (activity != null && isAdded()) {
                                Toast.makeText(getActivity(), getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            txtCode.setText("");
                            FragmentActivity activity = getActivity();
                            if (activity != null && isAdded()) {
                                Toast.makeText(getActivity(), getString(R.string.alert_resend_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    simpleProgressBar.setVisibility(View.GONE);
                }, error -> {
                    if (error.networkResponse != null) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (error instanceof com.android.volley.TimeoutError) {
                        //mostar alerta de timeout
                        FragmentActivity activity = getActivity();
                        if (activity != null && isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                        }
                    }
                    simpleProgressBar.setVisibility(View.GONE);
                } ){
            // Each time the headers are built, a new random code is created and stored on mUser,
            // and FirstSvcToken combines it with the uid into the X-API-Key value.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // NEW CODE
                String resetCode = RandomNumber.generateRandomNumber().toString();
                String apiKEY = FirstSvcToken.generateUidToken(mUser.getUserUid(), resetCode);
                mUser.setVerificationCode(resetCode);

                params.put("X-Web-Token", mUser.getUserToken());
                params.put("X-API-Key", apiKEY);
                params.put("Content-Type","application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        request.setShouldCache(false);

        //Set the timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }
}
