/*
 * Runs a card payment screen that either takes new card details or shows a saved card, then hands
 * the payment to the eGHL SDK. Setup in onCreate and onPostCreate builds a shared parameter
 * Bundle, and when a stored token qualifies it looks up the saved card and locks it into the form.
 * Pressing pay first registers the payment with the app backend. It then validates the form and
 * asks the gateway for an SOP token, sending full card data for a new card or the stored token for
 * a saved one. The token callback launches the SDK payment, and onActivityResult reports the
 * result to the backend and opens a result screen.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eghl.sdk.EGHL;
import com.eghl.sdk.Luhn;
import com.eghl.sdk.Utils;
import com.eghl.sdk.params.PaymentParams;
import com.eghl.sdk.payment.CardPageCallBack;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsBillInfo;
import com.ralmevex.selfservice.ds.DsDashboardDetails;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.ds.DsWaterPayment;
import com.ralmevex.selfservice.utils.Generator;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the card payment page.
 * */
public class CardPageActivity extends AppCompatActivity implements View.OnClickListener, CardPageCallBack {

    /**
     * Shared request parameters, first set in loadCardFragment and then changed by each step. The
     * card lookup writes card fields and token, setPayment writes PaymentID, onClick writes
     * OrderNo and the token success callback writes Amount. Hash and query builders read it, so
     * each key must be set before the method that reads it runs.
     */
    private Bundle bundle;

    /**
     * Query parameters copied from bundle, in this order, into the saved-card lookup URL built by
     * buildSOPCardParams.
     */
    private static final String[] SOP_KEYS = {
            "CustEmail",
            "CustPhone",
            "ServiceID",
            "sdk",
            "Token",
            "TokenType",
    };

    /**
     * Keys whose bundle values are joined, after the password and before the timestamp, to form
     * the SOPCard hash; reordering them changes the hash.
     */
    private static final String[] SOP_HASH_KEYS = {
            "ServiceID",
            "CustEmail",
            "CustPhone",
            "Token",
    };

    /**
     * Join order for the new-card SOPTR hash; here the password is read from bundle as the first
     * key.
     */
    private static final String[] SOPTR_HASH_KEYS = {
            "Password",
            "ServiceID",
            "PaymentID",
            "CustIP",
    };

    /**
     * Query parameters for the new-card token request; buildSOPTRParams writes the card fields
     * into bundle from the form just before these are read.
     */
    private static final String[] SOPTR_KEYS = {
            "PaymentID",
            "ServiceID",
            "CardHolder",
            "CardNo",
            "CardExp",
            "CardCVV2",
            "CustIP",
    };

    /**
     * Query parameters for the saved-card token request, which sends the stored token with expiry
     * and CVV instead of card number and holder name.
     */
    private static final String[] SOPTR2_KEYS = {
            "PaymentID",
            "ServiceID",
            "CardExp",
            "CardCVV2",
            "CustIP",
            "CustEmail",
            "CustPhone",
            "Token",
            "TokenType",
    };

    /**
     * Join order for the SOPTR2 hash used by the saved-card token request.
     */
    private static final String[] SOPTR2_HASH_KEYS = {
            "Password",
            "ServiceID",
            "PaymentID",
            "CustEmail",
            "CustPhone",
            "Token",
            "CustIP",
    };

    /**
     * SDK entry point, used only to launch the payment once an SOP token has been obtained.
     */
    private EGHL eghl;

    /**
     * Points at this activity; the network handlers report through it, so the CardPageCallBack
     * methods at the end of the class receive each outcome.
     */
    private CardPageCallBack cardPageCallBack;

    /**
     * Builder behind the current parameter Bundle; onFetchSOPTokenSuccess replaces it with a fresh
     * builder for the final payment.
     */
    private PaymentParams.Builder params;

    /**
     * Deserialized from JSON intent extras in onCreate; user, account details and bill feed both
     * the request parameters and the payment record.
     */
    private DsUser mUser;
    private DsDashboardDetails mDetails;
    private DsBillInfo mBillInfo;

    /**
     * Raw intent values. mAmount is a decimal string that is parsed in onClick and passed
     * unchanged to the SDK, and mToken with mTokenType identify a stored card.
     */
    private String mIpAddress;
    private String mAmount;
    private String mToken;
    private String mTokenType;
    /**
     * Set from the backend reply in setPayment; it is still null when initCardView builds the
     * first bundle.
     */
    private String mPaymentId;

    private Button buttonMakePayment;

    private CheckBox checkBoxCustomerConsent;

    private ProgressBar pbMakePayment;
    private ProgressDialog progress;

    /**
     * Brand icons that cardTypeUpdate draws at the right edge of the card number field.
     */
    private Drawable imgMastercard;
    private Drawable imgVisa;
    private TextView txtRemoveCard;

    // Card Form
    private EditText txtCardHolder;
    private EditText txtCardNo;
    private EditText txtCardExp;
    private EditText txtCVV;

    /**
     * Brand flags that every cardTypeUpdate call recomputes from the first digit; validation
     * rejects a new card unless one of them is set.
     */
    private boolean mastercard;
    private boolean visa;

    /**
     * Set to true in loadCardFragment; while it is false, CardFormatWatcher skips the Luhn check
     * for two fixed numbers.
     */
    private boolean isProduction;
    /**
     * True when a saved card is in use. It hides the consent box, locks the preloaded fields,
     * skips card number validation and selects the SOPTR2 token request. A failed card lookup
     * resets it to false.
     */
    private boolean isRecurring;

    /**
     * Extras are read only when an intent exists, and the Gson calls expect the USER, BILL and
     * DETAILS extras to hold JSON for their classes. The form is filled later, in onPostCreate,
     * after views and listeners are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_page);
        Intent intent = getIntent();
        if (intent != null) {
            mUser = GsonParser.getGsonParser().fromJson(intent.getStringExtra("USER"), DsUser.class);
            mIpAddress = intent.getStringExtra("IP_ADDRESS");
            mAmount = intent.getStringExtra("AMOUNT");
            Log.i("iWATERCO", "Amount in CardPageActivity - " + mAmount);
            mBillInfo = GsonParser.getGsonParser().fromJson(intent.getStringExtra("BILL"), DsBillInfo.class);
            mDetails = GsonParser.getGsonParser().fromJson(intent.getStringExtra("DETAILS"), DsDashboardDetails.class);
            mToken = intent.getStringExtra("TOKEN");
            mTokenType = intent.getStringExtra("TOKEN_TYPE");
        }

        // initiate callback listener
        cardPageCallBack = this;

        // Views must be bound before listeners can be attached to them.
        initView();
        setupListener();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Card setup runs here so that initView has already bound the views it touches.
        initCardView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the form views, loads the brand icons, creates the progress dialog and underlines the
     * remove-card label.
     */
    private void initView() {
        // initiate EGHL SDK
        eghl = EGHL.getInstance();

        // initiate card type icons and remove-card link
        imgMastercard = ResourcesCompat.getDrawable(getResources(), R.drawable.mastercard, null);
        imgVisa = ResourcesCompat.getDrawable(getResources(), R.drawable.visa, null);
        txtRemoveCard = findViewById(R.id.txtRemoveCard);

        // initiate card form
        txtCardHolder = findViewById(R.id.cardHolderNameEditText);
        txtCardNo = findViewById(R.id.cardNumberEditText);
        txtCardExp = findViewById(R.id.cardExpEditText);
        txtCVV = findViewById(R.id.cardCVVEditText);

        buttonMakePayment = findViewById(R.id.buttonMakePayment);

        checkBoxCustomerConsent = findViewById(R.id.checkBoxCustomerConsent);

        pbMakePayment = findViewById(R.id.pbMakePayment);
        progress = new ProgressDialog(this);

        // Passing "0" matches no brand, so the field starts with no icon and both brand flags
        // cleared.
        cardTypeUpdate("0");

        // The underline spans the whole label so it reads as a link.
        SpannableString spanRemoveCard = new SpannableString(getString(R.string.remove_card));
        spanRemoveCard.setSpan(new UnderlineSpan(), 0, getString(R.string.remove_card).length(), 0);
        txtRemoveCard.setText(spanRemoveCard);
    }

    private void setupListener() {
        buttonMakePayment.setOnClickListener(this);
        txtRemoveCard.setOnClickListener(this);

        txtCardHolder.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s: an empty holder name shows the error at once, and
                // any text clears it.
                if (txtCardHolder.getText().toString().equals("")) {
                    txtCardHolder.setError(getString(R.string.eghl_cardholder_error));
                } else {
                    txtCardHolder.setError(null);
                }
            }
        });

        // Card number grouping and brand detection run on every edit. The expiry field has its own
        // formatter, which draws a slash without changing the stored text.
        txtCardNo.addTextChangedListener(new CardFormatWatcher());

        txtCardExp.addTextChangedListener(new ExpiryDateTextWatcher());
    }

    /**
     * Builds the first parameter Bundle from the signed-in user, the IP and any stored token. A
     * null token or token type becomes an empty string, so the saved-card test in loadCardFragment
     * can read its length.
     */
    @SuppressWarnings("ConstantConditions")
    private void initCardView() {
        PaymentParams.Builder params = new PaymentParams.Builder();
        params.setServiceId("YOUR_SERVICE_ID")
                .setPassword("YOUR_SERVICE_PASSWORD")
                .setCustPhone(mUser.getPhone())
                .setCustEmail(mUser.getEmail())
                .setCustIp(mIpAddress)
                .setToken((mToken != null) ? mToken : "")
                .setTokenType((mTokenType != null) ? mTokenType : "")
                .setDebugPaymentURL(false)
                .setPaymentId(mPaymentId);

        this.params = params;
        Bundle sopParams = this.params.build();
        loadCardFragment(sopParams);
    }

    /**
     * Checks every field and sets an error on each one that fails instead of stopping at the
     * first, so the user sees all problems at once. An expired card returns false even if every
     * other check passes.
     */
    private boolean isValidCardFormInput() {
        boolean inputStatus = true;
        String fieldCardHolder = txtCardHolder.getText().toString();
        String fieldCardNo = txtCardNo.getText().toString();
        String fieldCardCVV = txtCVV.getText().toString();
        String fieldCardExp = txtCardExp.getText().toString();

        if (fieldCardHolder.isEmpty()) {
            txtCardHolder.setError(getString(R.string.eghl_cardholder_error));
            inputStatus = false;
        }

        // Expects 19 characters (sixteen digits plus the three dashes CardFormatWatcher inserts),
        // no error left by the Luhn check, and a recognised brand. Saved cards skip this because
        // the field shows a masked number.
        if (!isRecurring && (txtCardNo.getError() != null || fieldCardNo.isEmpty() || fieldCardNo.length() < 19 ||
                !(mastercard || visa))) {
            txtCardNo.setError(getString(R.string.eghl_card_no_error));
            inputStatus = false;
        }

        // The expiry field stores only MMyy digits, because the slash is drawn by a span, so four
        // characters are required.
        if (fieldCardExp.isEmpty() || fieldCardExp.length() < 4) {
            txtCardExp.setError(getString(R.string.invalid_expiration_date));
            inputStatus = false;
        }

        if (fieldCardCVV.isEmpty() || fieldCardCVV.length() < 3) {
            txtCVV.setError(getString(R.string.eghl_card_cvv_error));
            inputStatus = false;
        }

        // Runs last so that an expired date replaces the generic expiry message set above.
        if (isExpired()) {
            txtCardExp.setError(getString(R.string.card_expired));
            return false;
        }

        return inputStatus;
    }

    /**
     * Judges only a complete four-character MMyy value. Shorter text returns false here and is
     * caught by the length check in the caller. A month outside 1 to 12, or a value that does not
     * parse, counts as expired.
     */
    private boolean isExpired() {
        if (txtCardExp.getText().length() == 4) {
            int mMonth = Integer.parseInt(txtCardExp.getText().toString().substring(0, 2));

            if (mMonth <= 12 && mMonth > 0) {
                String expiryDateStr = txtCardExp.getText().toString();
                // Non-lenient parsing rejects values such as month 13 instead of rolling them into
                // the next year.
                SimpleDateFormat format = new SimpleDateFormat("MMyy", Locale.UK);
                format.setLenient(false);
                Date expiryDate = null;
                try {
                    expiryDate = format.parse(expiryDateStr);
                } catch (ParseException e) {
                    Sentry.captureException(e);
                }
                if (expiryDate == null) {
                    return true;
                } else {
                    Date currentDate = new Date();
                    // The parsed date is the first day of the expiry month, which is already
                    // before now during that month. The equality test therefore keeps a card valid
                    // through its last month, while any earlier month counts as expired.
                    return !format.format(currentDate).equals(expiryDateStr) && Objects.requireNonNull(expiryDate).before(currentDate);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the Bundle for every later step and chooses between new-card and saved-card mode.
     * requireNonNull throws if CustIP, TokenType, Token, CustEmail or CustPhone is missing;
     * initCardView covers the token fields by passing empty strings.
     */
    private void loadCardFragment(final Bundle sopParams) {
        bundle = sopParams;
        // Pre-check the fields
        if (Objects.requireNonNull(sopParams.getString("CustIP")).isEmpty()) {
            bundle.putString("CustIP", bundle.getString("PaymentID"));
        }

        isProduction = true;
        // Saved-card mode needs token type OCP in any letter case, a non-empty token, and at least
        // one of email or phone. For example, type ocp with a token, a set email and an empty
        // phone qualifies.
        isRecurring = (Objects.requireNonNull(bundle.getString("TokenType")).equalsIgnoreCase("OCP") &&
                Objects.requireNonNull(bundle.getString("Token")).length() > 0) && (Objects.requireNonNull(bundle.getString("CustEmail")).length() > 0 ||
                Objects.requireNonNull(bundle.getString("CustPhone")).length() > 0);
        if (isRecurring) {
            // The dialog blocks the screen until checkSOPCardValidity dismisses it in one of its
            // handlers.
            progress.setTitle("Loading");
            progress.setMessage("Fetching card information...");
            progress.setCancelable(false);
            progress.show();

            // For saved cards, consent is ticked and hidden; onFetchSOPTokenSuccess passes the
            // checkbox state to the SDK.
            checkBoxCustomerConsent.setChecked(true);
            checkBoxCustomerConsent.setVisibility(View.GONE);
            SingletonRequest.getInstance(CardPageActivity.this).addToRequestQueue(checkSOPCardValidity());
        } else {
            // With no saved card there is nothing to remove, so the link is hidden.
            txtRemoveCard.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a Volley error class to a short message, and anything unmatched keeps the generic text.
     * NoConnectionError is tested before NetworkError, its superclass in Volley, so lost
     * connectivity reads as a connection error. Auth and server errors include the HTTP status,
     * for example 500 : Server Error.
     */
    private String translateVolleyError(VolleyError error) {
        String errMsg = "Something's went wrong.";
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            errMsg = "Network connection error";
        } else if (error instanceof AuthFailureError) {
            errMsg = error.networkResponse.statusCode + " : Auth error";
        } else if (error instanceof ServerError) {
            errMsg = error.networkResponse.statusCode + " : Server Error";
        } else if (error instanceof NetworkError) {
            errMsg = (error.networkResponse != null ? error.networkResponse.statusCode + " : " : "") + "Network Error";
        } else if (error instanceof ParseError) {
            errMsg = (error.networkResponse != null ? error.networkResponse.statusCode + " : " : "") + "Parsing error";
        }

        return errMsg;
    }

    /**
     * Shows the saved card returned by the lookup and locks the holder, number and expiry fields,
     * leaving the CVV editable. Setting text fires the field watchers; because isRecurring is set,
     * the number watcher skips its Luhn check on the masked value.
     */
    private void putPreloadCardInfo() {
        txtCardHolder.setText(bundle.getString("CardHolder"));
        txtCardHolder.setEnabled(false);

        String cardNo = bundle.getString("CardNo");
        if (Objects.requireNonNull(cardNo).length() > 0) {
            // Groups the number as 4-4-4-rest, so 1234567890123456 becomes 1234-5678-9012-3456;
            // fewer than twelve characters would make substring throw.
            String displayCardNo = String.format("%s-%s-%s-%s", cardNo.substring(0, 4), cardNo.substring(4, 8),
                    cardNo.substring(8, 12), cardNo.substring(12));
            txtCardNo.setText(displayCardNo);
            // CardType is the leading digit that checkSOPCardValidity mapped from the gateway
            // letter, and it drives the brand icon and flags.
            cardTypeUpdate(bundle.getString("CardType"));
        }
        txtCardNo.setEnabled(false);

        String cardExp = bundle.getString("CardExp");
        // The gateway value has six characters with the month last: 202612 is shown as 1226, the
        // MMyy form that the expiry watcher and isExpired expect.
        if (Objects.requireNonNull(cardExp).length() == 6) {
            txtCardExp.setText(String.format("%s%s", cardExp.substring(4), cardExp.substring(2, 4)));
        }

        // Focus is cleared before the fields become unfocusable, so no locked field keeps the
        // cursor.
        txtCardHolder.clearFocus();
        txtCardNo.clearFocus();
        txtCardExp.clearFocus();

        txtCardHolder.setFocusable(false);
        txtCardNo.setFocusable(false);
        txtCardExp.setFocusable(false);
    }

    /**
     * Called after setPayment succeeds, so PaymentID is already in bundle. Failures report through
     * the callback and bring back the pay button; a valid form queues the token request that
     * matches the current mode.
     */
    private void fetchSOPToken() {
        if (bundle == null) {
            cardPageCallBack.onFetchSOPTokenError("Invalid Bundle.");
            showProgress(false);
        } else if (!isValidCardFormInput()) {
            cardPageCallBack.onFetchSOPTokenError("Invalid card form");
            showProgress(false);
        } else {
            if (!isRecurring) {
                SingletonRequest.getInstance(CardPageActivity.this).addToRequestQueue(fetchSOPTRToken());
            } else {
                SingletonRequest.getInstance(CardPageActivity.this).addToRequestQueue(fetchSOPTR2Token());
            }
        }
    }

    /**
     * Builds the saved-card lookup URL. The timestamp in seconds is both sent as DateTime and
     * folded into the hash, so both come from one value.
     */
    private String buildSOPCardParams(String url) {
        String currentTimeSec = Long.toString(System.currentTimeMillis() / 1000);
        String hash = getSOPCardHash(currentTimeSec);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String key : SOP_KEYS) {
            builder.appendQueryParameter(key, bundle.getString(key));
        }
        builder.appendQueryParameter("TransactionType", "SOPCard");
        builder.appendQueryParameter("DateTime", currentTimeSec);
        // The sdk value is taken from the version_code resource.
        builder.appendQueryParameter("sdk", getString(R.string.version_code));
        builder.appendQueryParameter("HashValue", hash);

        return builder.build().toString();
    }

    /**
     * Copies the form into bundle, then appends SOPTR_KEYS in order. The hash is computed before
     * the card fields are written, which does not change it, because SOPTR_HASH_KEYS holds no card
     * field.
     */
    private String buildSOPTRParams(String url) {
        String hash = getSOPTRHash();
        Uri.Builder builder = Uri.parse(url).buildUpon();
        bundle.putString("CardHolder", txtCardHolder.getText().toString());
        // Display dashes are removed, so 1234-5678-9012-3456 is sent as sixteen digits.
        bundle.putString("CardNo", txtCardNo.getText().toString().replaceAll(String.valueOf('-'), ""));
        // Expands MMyy to MMyyyy by inserting 20, so 1226 becomes 122026; validation has already
        // ensured at least four characters.
        bundle.putString("CardExp", txtCardExp.getText().toString().substring(0, 2) + "20" + txtCardExp.getText().toString().substring(2));
        bundle.putString("CardCVV2", txtCVV.getText().toString());
        for (String key : SOPTR_KEYS) {
            builder.appendQueryParameter(key, bundle.getString(key));
        }
        builder.appendQueryParameter("TransactionType", "SOPTR");
        builder.appendQueryParameter("sdk", getString(R.string.version_code));
        builder.appendQueryParameter("HashValue", hash);

        return builder.build().toString();
    }

    /**
     * Saved-card variant: only expiry and CVV come from the form, while the token, email and phone
     * come from the lookup and the initial bundle.
     */
    private String buildSOPTR2Params(String url) {
        String hash = getSOPTR2Hash();
        Uri.Builder builder = Uri.parse(url).buildUpon();

        bundle.putString("CardExp", txtCardExp.getText().toString().substring(0, 2) + "20" + txtCardExp.getText().toString().substring(2));
        bundle.putString("CardCVV2", txtCVV.getText().toString());
        for (String key : SOPTR2_KEYS) {
            builder.appendQueryParameter(key, bundle.getString(key));
        }
        builder.appendQueryParameter("TransactionType", "SOPTR2");
        builder.appendQueryParameter("sdk", getString(R.string.version_code));
        builder.appendQueryParameter("HashValue", hash);

        return builder.build().toString();
    }

    /**
     * Joins the password, the SOP_HASH_KEYS values in order and the timestamp with no separators,
     * then hashes the string with the SDK's Utils.getHash.
     */
    private String getSOPCardHash(String timestamp) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(bundle.getString("Password"));
        for (String key : SOP_HASH_KEYS) {
            buffer.append(bundle.getString(key));
        }
        buffer.append(timestamp);

        return Utils.getHash(buffer.toString());
    }

    /**
     * Same join-then-hash scheme as getSOPCardHash, in SOPTR_HASH_KEYS order and without a
     * timestamp.
     */
    private String getSOPTRHash() {
        StringBuilder buffer = new StringBuilder();
        for (String key : SOPTR_HASH_KEYS) {
            buffer.append(bundle.getString(key));
        }

        return Utils.getHash(buffer.toString());
    }

    /**
     * Same join-then-hash scheme, in SOPTR2_HASH_KEYS order.
     */
    private String getSOPTR2Hash() {
        StringBuilder buffer = new StringBuilder();
        for (String key : SOPTR2_HASH_KEYS) {
            buffer.append(bundle.getString(key));
        }

        return Utils.getHash(buffer.toString());
    }

    /**
     * Keeps the card number in dash-separated groups of four, updates the brand icon and checks a
     * complete number. Deleting or inserting inside afterTextChanged changes the Editable, which
     * calls this watcher again on the edited text.
     */
    private class CardFormatWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable charSequence) {
            int length = charSequence.length();
            // The brand comes from the first character. An empty field passes "0", so
            // cardTypeUpdate never takes a substring of an empty string.
            switch (length) {
                case 0:
                    cardTypeUpdate("0");
                    break;
                case 1:
                    cardTypeUpdate(charSequence.toString());
                    break;
                default:
                    cardTypeUpdate(String.valueOf(charSequence.charAt(0)));
            }
            // The first pass removes misplaced dashes. A dash stays only at index 4, 9 or 14,
            // where (i + 1) % 5 is zero, and only if it is not the last character; in 1234- the
            // trailing dash is removed.
            int i = 0;
            while (i < charSequence.length()) {
                if ('-' == charSequence.charAt(i)) {
                    if ((i + 1) % 5 == 0 && (i + 1) != charSequence.length()) {
                        i++;
                        continue;
                    }
                    charSequence.delete(i, i + 1);
                    continue;
                }
                i++;
            }
            // The second pass inserts a dash before each digit found at index 4, 9 and 14. The
            // split count caps the text at three dashes; typing 12345 gives 1234-5.
            i = 4;
            while (i < charSequence.length()) {
                if (Character.isDigit(charSequence.charAt(i))) {
                    if (TextUtils.split(charSequence.toString(), String.valueOf('-')).length <= 3) {
                        charSequence.insert(i, "-");
                    }
                }
                i = i + 5;
            }

            // At 19 characters, sixteen digits plus three dashes, the number is checked for digits
            // only and then with the Luhn algorithm. Either failure leaves an error, which
            // isValidCardFormInput later reads.
            if (!isRecurring && charSequence.length() >= 19) {
                String cardNo = charSequence.toString().replaceAll(String.valueOf('-'), "");
                boolean cardNumberPass = cardNo.matches("\\d+");

                if (!cardNumberPass) {
                    txtCardNo.setError(getString(R.string.eghl_card_no_error));
                } else {
                    // The Luhn check is skipped only for two fixed numbers, and only while
                    // isProduction is false.
                    if (isProduction || (!cardNo.equals("5555444433332222") && !cardNo.equals("4444333322221414"))) {
                        if (!Luhn.Check(cardNo)) {
                            txtCardNo.setError(getString(R.string.eghl_card_no_error));
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears both brand flags, then sets one from the first character: 4 is Visa, and 5 or 2 is
     * Mastercard. A null type marks the field invalid and leaves the icon as it was. An empty
     * string would throw in substring, so callers pass 0 instead.
     */
    private void cardTypeUpdate(String cardType) {
        visa = false;
        mastercard = false;
        if (cardType == null) {
            try {
                txtCardNo.setError("Invalid Card");
            } catch (RuntimeException e) {
                Sentry.captureException(e);
            }
        } else {
            switch (cardType.substring(0, 1)) {
                case "4":
                    // Visa
                    visa = true;
                    break;
                case "5":
                case "2":
                    // Mastercard or mastercard 2-series BIN
                    mastercard = true;
                    break;
                default:
            }

            if (visa) {
                // setCompoundDrawables requires bounds already set on the drawable; 140 by 80
                // pixels fixes the icon size.
                imgVisa.setBounds(0, 0, 140, 80);
                txtCardNo.setCompoundDrawables(null, null, imgVisa, null);
            } else if (mastercard) {
                imgMastercard.setBounds(0, 0, 140, 80);
                txtCardNo.setCompoundDrawables(null, null, imgMastercard, null);
            } else
                txtCardNo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Shows MMyy digits as MM/yy by attaching a span that draws a slash before the third
     * character, so the stored text never contains the slash.
     */
    static class ExpiryDateTextWatcher implements TextWatcher {

        private boolean internalStopFormatFlag;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // formatExpiryDate edits the Editable, which calls this method again; the flag makes
            // that nested call return at once.
            if (internalStopFormatFlag) {
                return;
            }

            internalStopFormatFlag = true;
            formatExpiryDate(editable, 5);
            internalStopFormatFlag = false;
        }

        /**
         * Removes old slash spans, trims text past maxLength, then places one SlashSpan over the
         * character at index 2, 4 and so on. With 1226 the loop runs once (n = 1) and covers index
         * 2, so the field reads 12/26; with two characters no span is added.
         */
        void formatExpiryDate(Editable expiryDate, int maxLength) {
            int length = expiryDate.length();
            SlashSpan[] spans = expiryDate.getSpans(0, expiryDate.length(), SlashSpan.class);
            for (SlashSpan range : spans) {
                expiryDate.removeSpan(range);
            }

            // With maxLength 5, text of five or more characters is cut back to five, and the
            // working length drops by one.
            if (maxLength > 0 && length > maxLength - 1) {
                expiryDate.replace(maxLength, length, "");
                length--;
            }

            for (int n = 1; n <= (length - 1) / 2; n ++) {
                int start = 1 + 2 * n;
                expiryDate.setSpan(new SlashSpan(), start - 1, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


        /**
         * Replaces the covered characters with a slash followed by those characters, so a covered
         * 2 is drawn as /2.
         */
        static class SlashSpan extends ReplacementSpan {

            /**
             * Reports the slash width plus the width of each covered character, so the following
             * text leaves room for the extra glyph. The slash width is truncated to int before the
             * character widths are added.
             */
            @Override
            public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fm) {
                int length = end - start;
                float[] measuredWidth = new float[length];
                float[] slashWidth = new float[1];

                paint.getTextWidths(charSequence, start, end, measuredWidth);

                paint.getTextWidths("/", slashWidth);

                int size = (int) slashWidth[0];
                for (int i = 0; i < length; i++) {
                    size += measuredWidth[i];
                }

                return size;
            }

            /**
             * Draws the slash and the covered text at the span's own origin and baseline, using
             * the field's paint.
             */
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                String slashMonth = "/" + text.subSequence(start, end);
                canvas.drawText(slashMonth, 0, slashMonth.length(), x, y, paint);
            }
        }
    }

    /**
     * Swaps the pay button and the progress bar with a short fade. Visibility is set before the
     * animation and again when it ends, so the final state is applied once the fade finishes.
     */
    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        buttonMakePayment.setVisibility(show ? View.GONE : View.VISIBLE);
        buttonMakePayment.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                buttonMakePayment.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        pbMakePayment.setVisibility(show ? View.VISIBLE : View.GONE);
        pbMakePayment.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pbMakePayment.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // The remove-card link follows the pay button only in saved-card mode; otherwise it stays
        // hidden.
        if (isRecurring) {
            txtRemoveCard.setVisibility(show ? View.GONE : View.VISIBLE);
            txtRemoveCard.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    txtRemoveCard.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Registers the payment with the app backend before any gateway call. Parameters travel in the
     * URL query of a POST with no body, and the progress state begins here. A confirmed reply
     * stores the backend paymentId and continues through fetchSOPToken; any other outcome shows a
     * toast and brings back the pay button.
     */
    private JsonObjectRequest setPayment(final DsWaterPayment payment) {
        String url = "https://apps.waterco.example/selfsvc/modules/payment/api/set_payment_eg.jsp";

        try {
            final Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("PaymentID", payment.getPaymentID())
                    .appendQueryParameter("OrderNumber", payment.getOrderNumber())
                    .appendQueryParameter("PaymentMethod", payment.getPymtMethod())
                    .appendQueryParameter("PaymentDesc", URLEncoder.encode(payment.getPaymentDesc(), "UTF-8"))
                    .appendQueryParameter("Amount", URLEncoder.encode(payment.getAmount().setScale(2, RoundingMode.HALF_UP).toString(), "UTF-8"))
                    .appendQueryParameter("CurrencyCode", payment.getCurrencyCode())
                    .appendQueryParameter("AccountNo", payment.getAccountNo())
                    .appendQueryParameter("BillNo", payment.getBillNo())
                    .appendQueryParameter("Remarks", URLEncoder.encode(payment.getRemarks(), "UTF-8"))
                    .appendQueryParameter("CustUsername", URLEncoder.encode(payment.getCustUsername(), "UTF-8"))
                    .appendQueryParameter("CustName", URLEncoder.encode(payment.getCustName(), "UTF-8"))
                    .appendQueryParameter("CustEmail", URLEncoder.encode(payment.getCustEmail(), "UTF-8"))
                    .appendQueryParameter("CustPhone", URLEncoder.encode(payment.getCustPhone(), "UTF-8"))
                    .appendQueryParameter("CustIP", URLEncoder.encode(payment.getCustIp(), "UTF-8"));
            // Only the query part of the built Uri is used, appended to the fixed endpoint.
            String query = builder.build().getQuery();
            url += "?" + query;
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }

        showProgress(true);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            // 1 = success, 8 = empty response, 9 = failure
            int status = 9;
            String msg = "";

            if (response == null) {
                status = 8;
            } else {
                try {
                    // authResult arrives as a JSON string and is parsed on its own. A
                    // JSONException leaves status at 9, which shows the generic alert.
                    JSONObject authResultObj = new JSONObject(response.getString("authResult"));
                    if (authResultObj.get("isSuccess").toString().equals("true")) {
                        // A successful auth with any setPaymentResult other than 1 also stays at
                        // status 9 with an empty message, so the generic alert is shown.
                        if (response.getInt("setPaymentResult") == 1) {
                            String paymentId = response.getString("paymentId");
                            mPaymentId = paymentId;
                            bundle.putString("PaymentID", paymentId);
                            status = 1;
                        }
                    } else {
                        msg = authResultObj.getString("message");
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // Only status 1 moves on to the gateway. Status 9 prefers the server's message, and
            // status 8 reports an empty response.
            if (status == 9) {
                if (msg.equals("")) {
                    Toast.makeText(CardPageActivity.this, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CardPageActivity.this, msg, Toast.LENGTH_LONG).show();
                }
                showProgress(false);
            } else if (status == 1) {
                fetchSOPToken();
            } else {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        }, error -> {
            // A transport failure toasts the HTTP status when one exists, adds a timeout notice
            // for TimeoutError, and always brings back the pay button.
            if (error.networkResponse != null) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }

            if (error instanceof TimeoutError) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }

            showProgress(false);
        }) {
            // Backend calls authenticate with the user token held in SplashActivity's static user.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", SplashActivity.mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };
        request.setShouldCache(false);
        // Timeout and retry count come from CsGeneral, and caching is off, so each submission
        // reaches the server.
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Reports the gateway result to the backend, sending an empty string for each optional field
     * that is null. The reply changes nothing on screen and only shows a toast on failure.
     */
    private JsonObjectRequest updatePayment(final DsWaterPayment payment) {
        String url = "https://apps.waterco.example/selfsvc/modules/payment/api/update_payment_eg.jsp";

        try {
            final Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("UserId", mUser.getUserId().toString())
                    .appendQueryParameter("PymtMethod", payment.getPymtMethod())
                    .appendQueryParameter("ServiceID", payment.getServiceID())
                    .appendQueryParameter("PaymentID", payment.getPaymentID())
                    .appendQueryParameter("OrderNumber", payment.getOrderNumber())
                    .appendQueryParameter("Amount", URLEncoder.encode(payment.getAmount() != null ? payment.getAmount().setScale(2, RoundingMode.HALF_UP).toString() : "", "UTF-8"))
                    .appendQueryParameter("CurrencyCode", URLEncoder.encode(payment.getCurrencyCode() != null ? payment.getCurrencyCode() : "", "UTF-8"))
                    .appendQueryParameter("HashValue", URLEncoder.encode(payment.getHashValue() != null ? payment.getHashValue() : "", "UTF-8"))
                    .appendQueryParameter("HashValue2", URLEncoder.encode(payment.getHashValue2() != null ? payment.getHashValue2() : "", "UTF-8"))
                    .appendQueryParameter("TxnID", URLEncoder.encode(payment.getTxnID(), "UTF-8"))
                    .appendQueryParameter("IssuingBank", URLEncoder.encode(payment.getIssuingBank() != null ? payment.getIssuingBank() : "", "UTF-8"))
                    .appendQueryParameter("TxnStatus", URLEncoder.encode(payment.getTxnStatus().toString(), "UTF-8"))
                    .appendQueryParameter("AuthCode", URLEncoder.encode(payment.getAuthCode() != null ? payment.getAuthCode() : "", "UTF-8"))
                    .appendQueryParameter("TxnMessage", URLEncoder.encode(payment.getTxnMessage() != null ? payment.getTxnMessage() : "", "UTF-8"))
                    .appendQueryParameter("Param6", URLEncoder.encode(payment.getParam6() != null ? payment.getParam6() : "", "UTF-8"))
                    .appendQueryParameter("Param7", URLEncoder.encode(payment.getParam7() != null ? payment.getParam7() : "", "UTF-8"))
                    .appendQueryParameter("Token", payment.getToken())
                    .appendQueryParameter("TokenType", payment.getTokenType());

            String query = builder.build().getQuery();
            url += "?" + query;
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }

        // Success needs isSuccess true and updatePaymentResult 1; anything else, including a parse
        // failure, shows the generic alert.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            // 1 = success, 8 = empty response, 9 = failure
            int status = 9;

            if (response == null) {
                status = 8;
            } else {
                try {
                    JSONObject authResultObj = new JSONObject(response.getString("authResult"));
                    if (authResultObj.get("isSuccess").toString().equals("true")
                            && response.getInt("updatePaymentResult") == 1) {
                        status = 1;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            if (status != 1) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
            }
        }, error -> {
            if (error.networkResponse != null) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }

            if (error instanceof TimeoutError) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", SplashActivity.mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Asks the gateway for the card behind the stored token. ErrStatus 0 writes the masked number,
     * holder, expiry, token and type into bundle, saves the card to the backend and, in saved-card
     * mode, preloads the form. A transport error switches to new-card mode by clearing
     * isRecurring.
     */
    private JsonObjectRequest checkSOPCardValidity() {
        String url = buildSOPCardParams("https://securepay.e-ghl.com/IPG/Payment.aspx");

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, object -> {
            String cardNoMask = "";
            String cardHolder = "";
            String cardExp = "";
            String token = "";
            String tokenType = "";
            String cardType = "";
            // Status stays 0 if parsing throws, which skips saving and preloading but still closes
            // the dialog.
            int status = 0;

            if (object == null) {
                status = 8;
            } else {
                try {
                    if (object.getString("ErrStatus").equals("0")) {
                        cardNoMask = object.getString("CardNoMask");
                        cardHolder = object.getString("CardHolder");
                        cardExp = object.getString("CardExp");
                        cardType = object.getString("CardType");
                        tokenType = object.getString("TokenType");
                        token = object.getString("Token");

                        // Lookup results replace the card fields and token in bundle, which
                        // putPreloadCardInfo and buildSOPTR2Params read later. A letter other than
                        // V or M leaves any earlier CardType in place.
                        bundle.putString("CardNo", cardNoMask);
                        bundle.putString("CardHolder", cardHolder);
                        bundle.putString("CardExp", cardExp);
                        bundle.putString("TokenType", tokenType);
                        bundle.putString("Token", token);
                        // map the gateway's card type letter to the leading card digit
                        if (cardType.equals("V")) {
                            bundle.putString("CardType", "4");
                        } else if (cardType.equals("M")) {
                            bundle.putString("CardType", "2");
                        }
                        status = 1;
                    } else {
                        status = 9;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            // A lookup that succeeds with an empty token is neither saved nor shown.
            // updateCardInfo is sent the gateway's raw letter, not the mapped digit.
            if (status == 1 && !token.equals("")) {
                SingletonRequest.getInstance(CardPageActivity.this).addToRequestQueue(updateCardInfo(cardNoMask, token, tokenType, cardType, cardExp));
                if (isRecurring) {
                    cardPageCallBack.onFetchCardInfoSuccess();
                    putPreloadCardInfo();
                }
            }

            // The dialog is dismissed on every response path, including parse failures.
            progress.dismiss();
        }, error -> {
            String errMsg = translateVolleyError(error);
            Toast.makeText(CardPageActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            cardPageCallBack.onFetchCardInfoError(errMsg);
            progress.dismiss();

            // Clearing the flag lets the user type a new card: card number validation and the
            // SOPTR request apply from now on.
            isRecurring = false;
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Token request for a new card. ErrStatus 0 yields an SOP token with type SOP, which goes with
     * the PaymentID from bundle to onFetchSOPTokenSuccess to start the payment. Any other reply,
     * including a parse failure that leaves status at 0, shows a toast and brings back the pay
     * button.
     */
    private JsonObjectRequest fetchSOPTRToken() {
        String url = buildSOPTRParams("https://securepay.e-ghl.com/IPG/Payment.aspx");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, object -> {
            String TokenType = "";
            String SOP_Token = "";
            String PaymentID = "";
            int status = 0;

            if (object == null) {
                status = 8;
            } else {
                try {
                    if (object.getString("ErrStatus").equals("0")) {
                        try {
                            // A missing SOP_Token is logged and leaves the token empty, but the
                            // request still counts as a success.
                            SOP_Token = object.getString("SOP_Token");
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                        TokenType = "SOP";
                        PaymentID = bundle.getString("PaymentID");
                        status = 1;
                    } else {
                        object.getString("ErrMsg");
                        object.getString("ErrDesc");
                        status = 9;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            if (status == 1) {
                cardPageCallBack.onFetchSOPTokenSuccess(SOP_Token, TokenType, PaymentID);
            } else {
                showProgress(false);
                Toast.makeText(CardPageActivity.this,
                        "Unable to proceed to our payment gateway.", Toast.LENGTH_SHORT).show();
            }

            progress.dismiss();

        }, error -> {
            String errMsg = translateVolleyError(error);
            Toast.makeText(CardPageActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            cardPageCallBack.onFetchSOPTokenError(errMsg);
            showProgress(false);
            progress.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Saved-card twin of fetchSOPTRToken. It differs only in building its URL with
     * buildSOPTR2Params, so its response handling has to be kept in step with that method.
     */
    private JsonObjectRequest fetchSOPTR2Token() {
        String url = buildSOPTR2Params("https://securepay.e-ghl.com/IPG/Payment.aspx");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, object -> {
            String TokenType = "";
            String SOP_Token = "";
            String PaymentID = "";
            int status = 0;

            if (object == null) {
                status = 8;
            } else {
                try {
                    if (object.getString("ErrStatus").equals("0")) {
                        try {
                            SOP_Token = object.getString("SOP_Token");
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                        TokenType = "SOP";
                        PaymentID = bundle.getString("PaymentID");
                        status = 1;
                    } else {
                        object.getString("ErrMsg");
                        object.getString("ErrDesc");
                        status = 9;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            if (status == 1) {
                cardPageCallBack.onFetchSOPTokenSuccess(SOP_Token, TokenType, PaymentID);
            } else {
                showProgress(false);
                Toast.makeText(CardPageActivity.this,
                        "Unable to proceed to our payment gateway.", Toast.LENGTH_SHORT).show();
            }

            progress.dismiss();
        }, error -> {
            String errMsg = translateVolleyError(error);
            Toast.makeText(CardPageActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            cardPageCallBack.onFetchSOPTokenError(errMsg);
            showProgress(false);
            progress.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Saves the masked number, token, type, expiry and card type for the user on the backend. The
     * payment flow does not wait for this request, and a failure only shows a toast.
     */
    private JsonObjectRequest updateCardInfo (String cardNoMask, String token, String tokenType, String cardType, String cardExp) {
        String url = "https://apps.waterco.example/selfsvc/modules/payment/api/set_card_info.jsp";

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("UserId", mUser.getUserId().toString())
                .appendQueryParameter("CardNoMask", cardNoMask)
                .appendQueryParameter("TokenValue", token)
                .appendQueryParameter("TokenType", tokenType)
                .appendQueryParameter("CardExp", cardExp)
                .appendQueryParameter("CardType", cardType);
        String query = builder.build().getQuery();
        url += "?" + query;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            // 1 = success, 8 = empty response, 9 = failure
            int status = 9;

            if (response == null) {
                status = 8;
            } else {
                try {
                    JSONObject authResultObj = new JSONObject(response.getString("authResult"));
                    // Success needs isSuccess true and setCardInfoResult 1.
                    if (authResultObj.get("isSuccess").toString().equals("true")
                            && response.getInt("setCardInfoResult") == 1) {
                        status = 1;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            if (status != 1) {
                Toast.makeText(CardPageActivity.this, getString(R.string.unable_to_save_card_token), Toast.LENGTH_LONG).show();
            }
        }, e -> {
            if (e.networkResponse != null) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertNetwork1) + e.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }

            if (e instanceof TimeoutError) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", SplashActivity.mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Deletes the stored token on the backend. The progress dialog opens while the request is
     * built, before it is queued, and both handlers dismiss it. On success the activity closes.
     */
    private JsonObjectRequest removeCardInfo(String token) {
        String url = "https://apps.waterco.example/selfsvc/modules/payment/api/remove_card_info.jsp";
        Uri.Builder builder = new Uri.Builder()
        .appendQueryParameter("UserId", mUser.getUserId().toString())
        .appendQueryParameter("TokenValue", token);
        String query = builder.build().getQuery();
        url += "?" + query;

        progress.setTitle("Loading");
        progress.setMessage("Fetching card information...");
        progress.setCancelable(false);
        progress.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
            // 1 = success, 8 = empty response, 9 = failure
            int status = 9;

            if (response == null) {
                status = 8;
            } else {
                try {
                    JSONObject authResultObj = new JSONObject(response.getString("authResult"));
                    if (authResultObj.get("isSuccess").toString().equals("true")
                            && response.getInt("removeCardInfoResult") == 1) {
                        status = 1;
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
            }

            progress.dismiss();

            if (status != 1) {
                // Inside a lambda, this still refers to the activity, so it serves as the Toast
                // context.
                Toast.makeText(this, getString(R.string.unable_to_remove_card_token), Toast.LENGTH_LONG).show();
            } else {
                finish();
            }
        }, e -> {
            if (e.networkResponse != null) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertNetwork1) + e.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }

            if (e instanceof TimeoutError) {
                Toast.makeText(CardPageActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }

            progress.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", SplashActivity.mUser.getUserToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * The pay button builds the payment record and sends it to setPayment, which starts the chain
     * that ends in the SDK payment. The remove link asks for confirmation before queueing
     * removeCardInfo with the token from the intent.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonMakePayment) {
            DsWaterPayment payment = new DsWaterPayment();

            // One timestamp feeds the payment ID, the order number and the time in the remarks, so
            // all three agree.
            long milli = new Date().getTime();
            String paymentId = Generator.refNo3(String.valueOf(milli));
            String orderNumber = Generator.refNo2(mDetails.getAccNo(), String.valueOf(milli));
            String dateTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(milli));
            // Remarks join the account number, bill number, bill date as dd/MM/yyyy, amount due
            // and submission time, separated by vertical bars.
            String remarks = mDetails.getAccNo() + "|" + mBillInfo.getBillNo() + "|" + new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(mBillInfo.getBillDate()) + "|"
                    + mDetails.getAmountDue() + "|" + dateTimeStr;
            String PaymentDesc = "Pembayaran Bil Air WATERCO " + new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(mBillInfo.getBillDate());

            payment.setCurrencyCode("MYR");
            payment.setPymtMethod("CC");
            payment.setPaymentID(paymentId);
            payment.setOrderNumber(orderNumber);
            // The amount goes through double and is then rounded half up to two places, so 50.005
            // becomes 50.01; an mAmount that does not parse throws NumberFormatException.
            payment.setAmount(BigDecimal.valueOf(Double.parseDouble(mAmount)).setScale(2, RoundingMode.HALF_UP));
            payment.setPaymentDesc(PaymentDesc);
            payment.setCustUsername(mUser.getUserName());
            payment.setCustName(mUser.getName());
            payment.setCustEmail(mUser.getEmail());
            payment.setCustPhone(mUser.getPhone());
            payment.setCustIp(mIpAddress);
            payment.setAccountNo(mDetails.getAccNo());
            payment.setBillNo(mBillInfo.getBillNo());
            payment.setRemarks(remarks);
            // OrderNo is kept in bundle for onFetchSOPTokenSuccess and for the result screen when
            // no payment data comes back.
            bundle.putString("OrderNo", orderNumber);

            SingletonRequest.getInstance(this).addToRequestQueue(setPayment(payment));
        } else if (view.getId() == R.id.txtRemoveCard) {
            new AlertDialog.Builder(CardPageActivity.this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.remove_card_title)
                    .setMessage(R.string.remove_card_confirm)
                    .setPositiveButton(R.string.ok, (di, i) -> {
                        SingletonRequest.getInstance(this).addToRequestQueue(removeCardInfo(mToken));
                    })
                    .setNegativeButton(R.string.cancel,
                            (di, i) -> di.dismiss()).create().show();
        }
    }

    /**
     * Every path ends the screen by opening CheckoutResultActivity. A non-empty RawResponse from
     * the payment request is parsed, and its details are shown. An empty response is reported as a
     * buyer cancellation; a missing intent or another request code as no data submitted. Both of
     * those carry status 1 and the order number from bundle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EGHL.REQUEST_PAYMENT) {
            if (data != null) {
                String rawData = (data.getStringExtra("RawResponse") != null) ? data.getStringExtra("RawResponse") : "";
                if (!TextUtils.isEmpty(rawData)) {
                    // -888 is only the value logged when the TxnStatus extra is absent.
                    Log.d("iWATERCO", "TxnStatus = " +
                            data.getIntExtra("TxnStatus", -888) +
                            "\nTxnMessage = " +
                            data.getStringExtra("TxnMessage"));

                    DsWaterPayment payment = GsonParser.getGsonParser().fromJson(data.getStringExtra("RawResponse"), DsWaterPayment.class);

                    // A non-empty OCP token in the response is written into bundle and
                    // checkSOPCardValidity is queued; that lookup's success path saves the card
                    // through updateCardInfo.
                    if (payment.getToken() != null && payment.getTokenType() != null && payment.getToken().length() > 0 && payment.getTokenType().equalsIgnoreCase("OCP")) {
                        bundle.putString("Token", payment.getToken());
                        bundle.putString("TokenType", payment.getTokenType());
                        SingletonRequest.getInstance(CardPageActivity.this).addToRequestQueue(checkSOPCardValidity());
                    }

                    // The result is reported to the backend only when it carries a PaymentID.
                    if (payment.getPaymentID() != null) {
                        SingletonRequest.getInstance(CardPageActivity.this).addToRequestQueue(updatePayment(payment));
                    }

                    Intent intent = new Intent(this, CheckoutResultActivity.class);
                    intent.putExtra("REFNO", payment.getOrderNumber());
                    intent.putExtra("TRANSID", payment.getTxnID());
                    intent.putExtra("AMOUNT", payment.getAmount().setScale(2, RoundingMode.HALF_UP).toString());
                    intent.putExtra("STATUS", payment.getTxnStatus());
                    intent.putExtra("ERRORDESC", payment.getTxnMessage());
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, CheckoutResultActivity.class);
                    intent.putExtra("REFNO", bundle.getString("OrderNo"));
                    intent.putExtra("TRANSID", "Not Applicable");
                    // Amount was written into bundle by onFetchSOPTokenSuccess.
                    intent.putExtra("AMOUNT", bundle.getString("Amount"));
                    intent.putExtra("STATUS", 1);
                    intent.putExtra("ERRORDESC", "Buyer cancelled");
                    startActivity(intent);
                    finish();
                }
            } else {
                Intent intent = new Intent(this, CheckoutResultActivity.class);
                intent.putExtra("REFNO", bundle.getString("OrderNo"));
                intent.putExtra("TRANSID", "Not Applicable");
                intent.putExtra("AMOUNT", bundle.getString("Amount"));
                intent.putExtra("STATUS", 1);
                intent.putExtra("ERRORDESC", "No data submitted");
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, CheckoutResultActivity.class);
            intent.putExtra("REFNO", bundle.getString("OrderNo"));
            intent.putExtra("TRANSID", "Not Applicable");
            intent.putExtra("AMOUNT", bundle.getString("Amount"));
            intent.putExtra("STATUS", 1);
            intent.putExtra("ERRORDESC", "No data submitted");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Final step before the gateway page: builds a fresh parameter set from the token returned by
     * the SOPTR or SOPTR2 reply, the order number, amount, customer details, and return and
     * callback URLs, then hands it to the SDK. Account and bill numbers travel as Param6 and
     * Param7, which updatePayment sends back to the backend with the result.
     */
    @Override
    public void onFetchSOPTokenSuccess(String SOP_Token, String TokenType, String PaymentID) {
        String orderNo = bundle.getString("OrderNo");

        String paymentDesc = "Pembayaran Bil Air WATERCO " + new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(mBillInfo.getBillDate());
        bundle.putString("OrderNo", orderNo);
        // Amount is stored so the result paths in onActivityResult that read bundle can show it.
        bundle.putString("Amount", mAmount);

        params = new PaymentParams.Builder();
        params.setMerchantReturnUrl("https://apps.waterco.example/selfsvc/modules/payment/pay_gateway_resp.jsp")
                .setMerchantCallbackUrl("https://apps.waterco.example/selfsvc/modules/payment/pay_gateway_callback.jsp")
                .setPaymentDesc(paymentDesc)
                .setCustPhone(mUser.getPhone())
                .setLanguageCode("EN")
                .setPageTimeout("500")
                .setServiceId("YOUR_SERVICE_ID")
                .setPassword("YOUR_SERVICE_PASSWORD")
                .setAmount(mAmount)
                .setCustName(mUser.getName())
                .setCustEmail(mUser.getEmail())
                .setMerchantName("WATERCO ePayment")
                .setCustConsent(checkBoxCustomerConsent.isChecked())
                .setCurrencyCode("MYR")
                .setTransactionType("SALE")
                .setPaymentMethod("CC")
                .setPaymentId(PaymentID)
                .setOrderNumber(orderNo)
                .setParam6(mDetails.getAccNo())
                .setParam7(mBillInfo.getBillNo())
                .setToken(SOP_Token)
                .setTokenType(TokenType)
                .setDebugPaymentURL(false)
                .setPaymentGateway("https://securepay.e-ghl.com/IPG/Payment.aspx")
                .setCustIp(mIpAddress);

        Bundle sopParams = params.build();

        // The SDK takes over here; its outcome comes back through onActivityResult under
        // EGHL.REQUEST_PAYMENT.
        eghl.executePayment(sopParams, this);
    }

    /**
     * Only logs. The callers already bring back the pay button, and on network errors they also
     * show a toast.
     */
    @Override
    public void onFetchSOPTokenError(String errMsg) {
        SentryLogcatAdapter.e("iWATERCO", "Fetch SOP Token Failed");
    }

    @Override
    public void onFetchCardInfoSuccess() {

    }

    /**
     * Only logs. The lookup's error handler has already shown a toast and switched to new-card
     * mode.
     */
    @Override
    public void onFetchCardInfoError(String errMsg) {
        SentryLogcatAdapter.e("iWATERCO", "Fetch Card Info Failed");
    }
}
