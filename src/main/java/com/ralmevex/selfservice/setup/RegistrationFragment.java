/*
 * Runs the account step of a stepper-based sign-up flow. It checks seven form fields, posts them
 * as a form to a registration endpoint, stores the returned user in the local database and tells
 * the host activity about the user. It can also load an existing user by id so the form is
 * prefilled. mTempUser and isRegistered are shared by the request builders, their handlers and the
 * database task. Once isRegistered is true, validation is skipped and later submissions send the
 * user id instead of a password.
 */
package com.ralmevex.selfservice.setup;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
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

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stepper step whose Next action waits for a server reply. The host activity must implement
 * OnFragmentInteractionListener, which receives the user once it is known or verified.
 */
public class RegistrationFragment extends Fragment implements BlockingStep {

    /**
     * Seeded from the fragment arguments, then replaced by the server's user after a successful
     * lookup or registration, and again by the database read in TaskUpdateDb. Its public token and
     * uid feed the request headers.
     */
    private DsUser mTempUser;
    /**
     * Set once a server user comes back with a verification code. After that, verifyStep passes at
     * once and the password fields stay hidden.
     */
    private Boolean isRegistered = false;
    /**
     * Argument key holding the user as JSON; onCreate parses it with GsonParser.
     */
    private static final String TEMP_USER = "TempUser";
    /**
     * Bundle key under which the success message is passed to AlertDialogFragment.
     */
    final private String MSG_TXT = "AlertMessage";
    /**
     * Set in onAttach and cleared in onDetach; the response handlers call it only after checking
     * isAdded().
     */
    private OnFragmentInteractionListener mListener;

    private ProgressBar simpleProgressBar;
    private EditText editTextUsername, editTextEmail, editTextPassword, editTextConfirmPassword, editTextIcNo, editTextName, editTextPhone;
    private TextView lblPassword, lblConfirmPassword;
    /**
     * Anchored at both ends, so find() must match the whole string: a local part, '@', a domain, a
     * dot, then 2 to 6 letters.
     */
    final private static Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    /**
     * Letters and digits only, with at least one letter and one digit. Because of
     * CASE_INSENSITIVE, lowercase letters also satisfy the [A-Z] lookahead.
     */
    final private static Pattern VALID_PASSWORD =
            Pattern.compile("^(?=.*[A-Z])(?=.*[0-9])[A-Z0-9]+$", Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(), so the whole string must be one or more digits.
     */
    final private static Pattern VALID_NUMBER_ONLY =
            Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);

    public RegistrationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTempUser stays null, and onCreateView reads it without a check, so
        // callers must supply TEMP_USER.
        if (getArguments() != null) {
            mTempUser = GsonParser.getGsonParser().fromJson(getArguments().getString(TEMP_USER), DsUser.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns no view when the fragment is not attached to an activity.
        if (!isAdded()) return null;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registration, container, false);

        editTextUsername = view.findViewById(R.id.urUsername);
        editTextEmail = view.findViewById(R.id.urEmail);
        editTextPassword = view.findViewById(R.id.urPassword);
        editTextConfirmPassword = view.findViewById(R.id.urConfirmPassword);
        editTextIcNo = view.findViewById(R.id.urIcNo);
        editTextName = view.findViewById(R.id.urName);
        editTextPhone = view.findViewById(R.id.urPhone);

        lblPassword = view.findViewById(R.id.lblPassword);
        lblConfirmPassword = view.findViewById(R.id.lblConfirmPassword);

        simpleProgressBar=view.findViewById(R.id.progresBar1); // initiate the progress bar
        simpleProgressBar.setVisibility(View.GONE); // hide the progress bar

        FragmentActivity activity = getActivity();
        // A known user id means the user exists on the server, so the form is filled from a lookup
        // instead of being left blank.
        if (mTempUser.getUserId() != null) {
            if (!(activity == null) && isAdded()) {
                SingletonRequest.getInstance(activity).addToRequestQueue(getUserRequest());
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so the handlers can use mListener without a type check.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the listener is not called after detach; the response handlers call it only
        // while the fragment is added.
        mListener = null;
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {

        // A user who is already registered can move on without the fields being checked again.
        if (isRegistered)
            return null;

        // Each failed rule adds one message line. For an empty username and an email "a@b" the
        // result has two lines. onError later matches these exact texts, so keep both places in
        // step.
        String errorMsg="";

        //Validate each edittext before continuing to next step

        if (editTextUsername != null) {
            // Fields are null until onCreateView has run, and each such check is then skipped. A
            // username passes with length 5 or more and no space, so "abcde" passes and "abcd"
            // fails.
            if (editTextUsername.getText() == null || editTextUsername.getText().toString().equals("")) {
                errorMsg += "Username cannot be empty" + System.lineSeparator();
            } else if (!(editTextUsername.getText().toString().length() >= 5)) {
                errorMsg += "Username must be more than 5 characters" + System.lineSeparator();
            } else {
                if (!validateWhiteSpaceInText(editTextUsername.getText().toString()))
                    errorMsg += "Must not contain whitespace or blank" + System.lineSeparator();
            }

        }


        if (editTextEmail != null) {
            if (editTextEmail.getText() == null || editTextEmail.getText().toString().equals("")) {
                errorMsg += "Email cannot be empty" + System.lineSeparator();
            } else {
                if (!validateEmail(editTextEmail.getText().toString()))
                    errorMsg += "Email address is not valid" + System.lineSeparator();
            }

        }

        if (editTextPassword != null) {
            if (editTextPassword.getText() == null || editTextPassword.getText().toString().equals("")) {
                errorMsg += "Password cannot be empty" + System.lineSeparator();
            } else {
                // "abc12345" passes. "abcdefgh" fails because it has no digit, and "abc1234" fails
                // because it has only 7 characters. The confirmation is compared only once the
                // password itself passes.
                if (!validatePassword(editTextPassword.getText().toString()) || !(editTextPassword.getText().toString().length() >= 8))
                    errorMsg += "Password must contains a mix of alphabets and numbers only with minimum 8 characters" + System.lineSeparator();

                else if (editTextConfirmPassword != null && !editTextConfirmPassword.getText().toString().equals(editTextPassword.getText().toString()))
                    errorMsg += "Password not match. Please confirm password." + System.lineSeparator();
            }

        }

        // Name only has to be non-empty, with no format check.
        if (editTextName != null && (editTextName.getText() == null || editTextName.getText().toString().equals("")))
            errorMsg += "Name cannot be empty" + System.lineSeparator();

        // After the empty check, the value must be exactly 12 digits: "900101" is all digits but
        // has only 6, so it fails with the second message.
        if (editTextIcNo != null) {
            if (editTextIcNo.getText() == null || editTextIcNo.getText().toString().equals("")) {
                errorMsg += "MyKad/IC No cannot be empty" + System.lineSeparator();
            } else if (validateNumber(editTextIcNo.getText().toString()) || !(editTextIcNo.getText().toString().length() == 12))
                errorMsg += "MyKad/IC No cannot be empty and must contains 12 digit numbers" + System.lineSeparator();

        }

        // Here validateNumber returns true when the value is not all digits. "0123456789" passes;
        // "60123456" fails because it does not start with "01", and "01-234" fails because of the
        // dash.
        if (editTextPhone != null) {
            if (editTextPhone.getText() == null || editTextPhone.getText().toString().equals("")) {
                errorMsg += "Phone no cannot be empty" + System.lineSeparator();
            } else {
                if (validateNumber(editTextPhone.getText().toString()) || !(validatePhone(editTextPhone.getText().toString())))
                    errorMsg += "Phone must contains numbers only (ex: 0123456789)" + System.lineSeparator();
            }

        }

        // Returning null lets the step pass; a non-null error lists every failed rule.
        if (!errorMsg.isEmpty()) {
            return new VerificationError(errorMsg);
        } else {
            return null;
        }

    }

    @Override
    public void onSelected() {
        //update UI when selected
    }

    @Override
    public void onError(@NonNull VerificationError error) {
        //handle error inside of the fragment, e.g. show error on EditText

        if (error.getErrorMessage().contains("Username cannot be empty")) {
            // Each field's checks are an if/else chain, so a field shows only the first of its
            // messages found in the text.
            editTextUsername.setError("Username cannot be empty");
        } else if (error.getErrorMessage().contains("Username must be more than 5 characters")) {
            editTextUsername.setError("Username must be more than 5 characters");
        } else if (error.getErrorMessage().contains("Must not contain whitespace or blank")) {
            editTextUsername.setError("Must not contain whitespace or blank");
        }

        // Email gets one error at most: empty first, then invalid format.
        if (error.getErrorMessage().contains("Email cannot be empty")) {
            editTextEmail.setError("Email cannot be empty");
        } else if (error.getErrorMessage().contains("Email address is not valid")) {
            editTextEmail.setError("Email address is not valid");
        }

        // The empty message is a prefix of the length message, so match it with its line end
        if (error.getErrorMessage().contains("MyKad/IC No cannot be empty" + System.lineSeparator())) {
            editTextIcNo.setError("MyKad/IC No cannot be empty");
        } else if (error.getErrorMessage().contains("MyKad/IC No cannot be empty and must contains 12 digit numbers")) {
            editTextIcNo.setError("MyKad/IC No cannot be empty and must contains 12 digit numbers");
        }

        if (error.getErrorMessage().contains("Name cannot be empty"))
            editTextName.setError("Name cannot be empty");

        // The mismatch message is checked separately below because it belongs to the confirmation
        // field.
        if (error.getErrorMessage().contains("Password cannot be empty")) {
            editTextPassword.setError("Password cannot be empty");
        } else if (error.getErrorMessage().contains("Password must contains a mix of alphabets and numbers only with minimum 8 characters")) {
            editTextPassword.setError("Password must contains a mix of alphabets and numbers only with minimum 8 characters");
        }

        // verifyStep only adds this message once the password rules pass, so it never comes with a
        // password format error.
        if (error.getErrorMessage().contains("Password not match. Please confirm password.")) {
            editTextConfirmPassword.setError("Password not match. Please confirm password.");

        }

        // Phone errors follow the same order as verifyStep: empty first, then format.
        if (error.getErrorMessage().contains("Phone no cannot be empty")) {
            editTextPhone.setError("Phone no cannot be empty");
        } else if (error.getErrorMessage().contains("Phone must contains numbers only (ex: 0123456789)")) {
            editTextPhone.setError("Phone must contains numbers only (ex: 0123456789)");
        }

    }


    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
                    // Complete needs no extra work here, so the stepper finishes at once.
                    callback.complete();
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
            // Going back needs no server call or check.
            callback.goToPrevStep();
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
            // The step advances only after the registration request succeeds
                        executeRegisterTask(callback);
    }

    /** Utility functions **/

    // Returns true if the input is a valid email.
    private static boolean validateEmail(String emailStr) {
        // The pattern is anchored, so find() here needs a full match.
        final Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    // Returns true if the input contains no space
    private static boolean validateWhiteSpaceInText(String data) {
        // Only the space character counts; tabs and other whitespace are not checked.
        return !(data.contains(" "));
    }

    // Returns true if the input is a valid password. return true of false
    private static boolean validatePassword(String pwd) {
        // As with the email pattern, anchors make find() require that every character is a letter
        // or digit.
        final Matcher matcher = VALID_PASSWORD.matcher(pwd);
        return matcher.find();
    }

    // Returns true if the input does not consist of numbers only
    private static boolean validateNumber(String num) {
        // Returns the inverse of "all digits": "123" gives false and "12a" gives true. Callers
        // treat true as a failure.
        final Matcher numberMatcher = VALID_NUMBER_ONLY.matcher(num);
        return !numberMatcher.matches();
    }

    // Returns true if the input is a valid phone number start with 01 otherwise return false.
    private static boolean validatePhone(String phone) {

        // Checks only the prefix; length and digits are checked by the caller.
        if (phone.startsWith("01")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Builds a POST request that fetches the user by mTempUser's id and prefills and locks the
     * form. The caller must have checked that the id is non-null.
     */
    private JsonObjectRequest getUserRequest() {
        // Formulate the request and handle the response.
        String url = new Uri.Builder()
                .appendQueryParameter("userid", mTempUser.getUserId().toString())
                .build().getQuery();

        // The id goes in the query string, encoded by Uri.Builder; for id 42 the query is
        // "userid=42". The request has no body.
        url = "https://apps2.water-utility.example/selfsvc/modules/apps/api/get_user.jsp?" + url;

        //show progress bar
        simpleProgressBar.setVisibility(View.VISIBLE);

        // The bar shown just above is hidden at the end of both the success and the error handler.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, url, null,
                response -> {

                    DsUser mInfo = new DsUser();
                    // 9 means a parse failure or a reply without success, 8 means no response, and
                    // 1 means success. Only 1 changes the form.
                    int result = 9;

                    if (response != null) {
                    try {
                        // get json object
                        JSONObject authResult = new JSONObject(response.getString("authResult"));
                        // The flag is compared as text, so both a JSON boolean true and the string
                        // "true" count as success.
                        if (authResult.get("isSuccess").toString().equals("true")) {
                        Type userType = new TypeToken<DsUser>(){}.getType();
                        mInfo = GsonParser.getGsonParser().fromJson(response.getString("user"), userType);

                        result = 1;
                        }
                    } catch (JSONException e) {
                        result = 9;
                        Sentry.captureException(e);
                    }

                    } else {
                    // A missing response body is kept apart from parse errors, but this handler
                    // treats both the same and only hides the bar.
                    result = 8;
                    }


                    // The isAdded() check keeps view and listener access off a detached fragment.
                    // mTempUser is replaced so later headers use the server's token and uid.
                    if (result == 1 && isAdded()) {
                        mTempUser = mInfo;
                        // Fields are filled and locked only when the server user has a username.
                        // Username and passwords are disabled so they cannot be changed for an
                        // existing account.
                        if (!(mInfo.getUserName() == null)) {
                            editTextUsername.setText(mInfo.getUserName());
                            editTextUsername.setEnabled(false);
                            editTextPassword.setEnabled(false);
                            editTextConfirmPassword.setEnabled(false);
                            editTextEmail.setText(mInfo.getEmail());
                            editTextPhone.setText(mInfo.getPhone());
                            editTextIcNo.setText(mInfo.getIcno());
                            editTextName.setText(mInfo.getName());

                            // A verification code marks an account that is fully registered; the
                            // password inputs are then hidden and the listener gets the user.
                            if (mInfo.getVerificationCode() != null) {
                                isRegistered = true;
                            }

                            if (isRegistered) {
                                lblPassword.setVisibility(View.GONE);
                                lblConfirmPassword.setVisibility(View.GONE);
                                editTextPassword.setVisibility(View.GONE);
                                editTextConfirmPassword.setVisibility(View.GONE);
                                mListener.onSetUser(mInfo);
                            }
                        }

                    }



                    // Runs on every branch, so the bar never stays visible after a reply.
                    simpleProgressBar.setVisibility(View.GONE); // hide the progress bar
                },
                error -> {
                    // An HTTP error shows its status code. A timeout has no network response, so
                    // it gets its own message below.
                    if (error.networkResponse != null && !(getActivity() == null) && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError && !(getActivity() == null) && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }

                    simpleProgressBar.setVisibility(View.GONE); // hide the progress bar
                }) {
            // The token is read from mTempUser when the headers are built, not when the request
            // object is made.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Web-Token", mTempUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };

        // Caching is off so each lookup reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // Timeout and retry count come from CsGeneral; the backoff multiplier is Volley's default.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    private void executeRegisterTask(@NonNull StepperLayout.OnNextClickedCallback callback) {
        // Does nothing when detached, so a Next click while detached sends nothing and does not
        // advance.
        FragmentActivity activity = getActivity();
        if (!(activity == null) && isAdded()) {
            SingletonRequest.getInstance(activity).addToRequestQueue(setNewUserRequest(callback));
        }
    }

    private JsonObjectRequest setNewUserRequest(@NonNull StepperLayout.OnNextClickedCallback callback) {
        // Made once per request object, so every header build for this request uses the same code
        // with the user's uid.
        String code = RandomNumber.generateRandomNumber().toString();
        // Formulate the request and handle the response.
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("username", editTextUsername.getText().toString())
                .appendQueryParameter("email", editTextEmail.getText().toString())
                .appendQueryParameter("icno", editTextIcNo.getText().toString())
                .appendQueryParameter("name", editTextName.getText().toString())
                .appendQueryParameter("phone", editTextPhone.getText().toString());
        // An already registered user is identified by id and sends no password; a new user sends
        // the password instead.
        if (isRegistered) {
            builder.appendQueryParameter("userid", mTempUser.getUserId().toString());
        } else {
            builder.appendQueryParameter("password", editTextPassword.getText().toString());
        }

        // These parameters travel in the form-encoded body built by getBody below, not in the URL,
        // encoded as the builder encoded them.
        final String params = builder.build().getEncodedQuery();

        // Unlike the lookup, this URL has no query; all fields go in the body.
        String url = "https://apps2.water-utility.example/selfsvc/modules/apps/api/store_new_user.jsp";

        //show progress bar
        simpleProgressBar.setVisibility(View.VISIBLE);

        // The JSON body argument is null because getBody and getBodyContentType below supply the
        // form body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, url, null,
                response -> {
                    DsUser mInfo = null;
                    int result = 9;

                    if (response != null) {
                    try {
                        //get json object
                        JSONObject respObj = new JSONObject(response.getString("userRegistration"));
                        // Server codes handled below: 1 success, 2 username taken, 6 email taken.
                        // Any other value matches no branch, and only the bar is hidden.
                        result = Integer.parseInt(respObj.get("result").toString());
                        if (result == 1) {
                            JSONObject userResp = new JSONObject(response.getString("user"));
                            mInfo = GsonParser.getGsonParser().fromJson(userResp.toString(), DsUser.class);
                            // Starts the database save before the UI is updated. The save runs on
                            // its own thread and later replaces mTempUser again.
                            executeUpdateDbTask(mInfo);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 9;
                    }
                    } else {
                    result = 8;
                    }


                    // 9 covers JSON that could not be read, including a result that is missing or
                    // not a JSON object.
                    if (result == 9) {
                        if (!(getActivity() == null) && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                        }
                    } else if (result == 1 && isAdded()) {
                        // Same fill-and-lock steps as the lookup handler, but here a verification
                        // code in the new user also sets isRegistered and notifies the listener.
                        mTempUser = mInfo;
                        if (!(mInfo.getUserName() == null)) {
                            editTextUsername.setText(mInfo.getUserName());
                            editTextUsername.setEnabled(false);
                            editTextPassword.setEnabled(false);
                            editTextConfirmPassword.setEnabled(false);
                            editTextEmail.setText(mInfo.getEmail());
                            editTextPhone.setText(mInfo.getPhone());
                            editTextIcNo.setText(mInfo.getIcno());
                            editTextName.setText(mInfo.getName());

                            // Because mTempUser was just set to mInfo, this reads the new server
                            // user.
                            if (mTempUser.getVerificationCode() != null) {
                                isRegistered = true;
                            }

                            if (isRegistered) {
                                lblPassword.setVisibility(View.GONE);
                                lblConfirmPassword.setVisibility(View.GONE);
                                editTextPassword.setVisibility(View.GONE);
                                editTextConfirmPassword.setVisibility(View.GONE);
                                mListener.onSetUser(mTempUser);
                            }
                        }
                        // The success alert appears only while the account still has no
                        // verification code.
                        if (!isRegistered) {
                            AlertDialogFragment alert = new AlertDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString(MSG_TXT, getString(R.string.alert_add_user_success));

                            alert.setArguments(bundle);
                            alert.show(getParentFragmentManager(), "alert_new_user");
                        }



                        // A verified user goes to the listener and the stepper does not move. An
                        // unverified user, or one with no flag (then set to false), moves to the
                        // next step.
                        if (mInfo.getVerified() != null) {
                            if (mInfo.getVerified()) {
                                mListener.onUserVerified(mInfo);
                            } else {
                                callback.goToNextStep();
                            }
                        } else {
                            // Fills in the missing flag on the parsed object before advancing.
                            mInfo.setVerified(false);
                            callback.goToNextStep();
                        }


                    } else if (result == 8) {
                        if (!(getActivity() == null) && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                        }
                    } else if (result == 2) {
                        if (!(getActivity() == null) && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.alertUsernameExist), Toast.LENGTH_LONG).show();
                        }
                        // The field error and focus are set without the isAdded() check used for
                        // the toast.
                        editTextUsername.setError("Specified username already exists.");
                        editTextUsername.requestFocus();
                    } else if (result == 6) {
                        if (!(getActivity() == null) && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.alertEmailExisted), Toast.LENGTH_LONG).show();
                        }
                        editTextEmail.setError("Email address is already registered");
                        editTextEmail.requestFocus();
                    }


                    // Hidden on every result code, including ones no branch matches.
                    simpleProgressBar.setVisibility(View.GONE); // hide the progress bar
                },
                error -> {
                    // Network errors show a toast and hide the bar, but callback is never called,
                    // so the stepper stays on this step.
                    if (error.networkResponse != null && !(getActivity() == null) && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError && !(getActivity() == null) && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }

                    simpleProgressBar.setVisibility(View.GONE); // hide the progress bar

                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Built from mTempUser's uid and the code made when the request was created.
                String token = FirstSvcToken.generateUidToken(mTempUser.getUserUid(), code);

                headers.put("X-Web-Token", mTempUser.getPublicToken());
                headers.put("X-API-Key", token);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }

            @Override
            public byte[] getBody() {
                // Sends the encoded form text from the builder as UTF-8 bytes, e.g.
                // "username=amy&email=a%40b.com&...".
                return params == null ? null : params.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                // Tells Volley the body is form data rather than the JSON type JsonObjectRequest
                // would use.
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return jsonObjectRequest;
    }

    private void executeUpdateDbTask(DsUser mUser) {
        FragmentActivity activity = getActivity();
        if (!(activity == null) && isAdded()) {
            // The future completes with 1 when the insert succeeds. Any exception skips thenAccept
            // and goes to exceptionally.
            new TaskUpdateDb(mUser, activity).executeAsync().thenAccept(result -> {
                if (result == 1) {
                    System.out.println("Update database successful");
                } else if (result == 9) {
                    Toast.makeText(getActivity(), getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                } else if (result == 8) {
                    Toast.makeText(getActivity(), getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                }
            }).exceptionally(e -> {
                // Returning null ends the chain, so a failed save is only reported to Sentry and
                // the user sees nothing.
                Sentry.captureException(e);
                return null;
            });
        }
    }

    /**
     * Inner, non-static class so doInBackground can write the fragment's mTempUser. The database
     * handle is taken once when the task is made.
     */
    public class TaskUpdateDb {
        private final DsUser mInfo;
        private final AppDatabase db;

        public TaskUpdateDb(DsUser mUser, Activity activity) {
            mInfo = mUser;
            db = Db.getInstance(activity);
        }

        /**
         * Returns at once; the caller receives the outcome through the future, not a return value.
         */
        public CompletableFuture<Integer> executeAsync() {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            // A new single-thread executor is created for each run, and shut down after it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Database work runs off the main thread. The future is completed on this worker
            // thread, so callbacks chained with thenAccept run there too.
            executor.execute(() -> {
                try {
                    doInBackground();
                    future.complete(1);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                } finally {
                    // The database is closed after each run, whether it succeeded or failed.
                    Db.CloseDb();
                }
            });
            // shutdown() lets the queued task finish and then lets the thread end, so no executor
            // is left running.
            executor.shutdown();
            return future;
        }

        private void doInBackground() {
            // Saves the user returned by the registration reply.
            db.userDao().insert(mInfo);
            // Reads the user back from the database and puts it in mTempUser, which replaces the
            // object the UI handler set.
            mTempUser = db.userDao().getUser();
        }
    }

}
