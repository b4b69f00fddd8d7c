/*
 * Lets a customer pick an amount and a payment method for a bill and starts the payment. The user,
 * dashboard details and bill arrive as Gson JSON intent extras and prefill the amount field,
 * account labels and card list. An amount of at least 5 either goes with the last-used card token
 * to CardPageActivity for card payments (CC), or, for bank payments (DD), is registered with the
 * server by a Volley request before the eGHL SDK is launched. The SDK's result returns through
 * onActivityResult, which reports it back to the server and opens CheckoutResultActivity; the
 * activity finishes itself whenever it opens CardPageActivity or CheckoutResultActivity.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eghl.sdk.EGHL;
import com.eghl.sdk.params.PaymentParams;
import com.ralmevex.selfservice.adapter.CardInfoAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsBillInfo;
import com.ralmevex.selfservice.ds.DsCardInfo;
import com.ralmevex.selfservice.ds.DsDashboardDetails;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.ds.DsWaterPayment;
import com.ralmevex.selfservice.enumeration.GeneralEnum;
import com.ralmevex.selfservice.services.MyToast;
import com.ralmevex.selfservice.utils.Generator;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {
	/**
	 * Static, so the value is shared by every instance in the process; radio clicks set it and
	 * checkingOut derives it again from rbCC before use.
	 */
	private static String paymentMethod = "CC"; /* CC | DD */

	private Button btnSubmit;
	private LinearLayout clCards;
	private EditText mAmount;
	private ProgressBar pbCheckout;
	private DsUser mUser;
	private DsDashboardDetails mDetails;
	private DsBillInfo mBillInfo;
	private RadioButton rbCC;
	private EGHL eghl;

	/**
	 * Baseline amount that the "other" option restores; replaced by the last current charge when
	 * the amount due is negative.
	 */
	private BigDecimal defaultAmount = BigDecimal.ZERO;

	/**
	 * Worked out once in onCreate, then passed to the card adapter and CardPageActivity and sent
	 * to the server as CustIP.
	 */
	private String mIpAddress;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_checkout);

		eghl = EGHL.getInstance();

		btnSubmit = findViewById(R.id.btn_ce_submit);
		mAmount = findViewById(R.id.et_amount_ce);
		TextView tvAccNo = findViewById(R.id.tv_acc_no);
		TextView tvCustName = findViewById(R.id.tv_cust_name);
		TextView tvAddress = findViewById(R.id.tv_address_ce);
		pbCheckout = findViewById(R.id.pb_checkout);
		rbCC = findViewById(R.id.rb_cc);
		RadioButton rbBank = findViewById(R.id.rb_bank);
		clCards = findViewById(R.id.clCards);
		Button btnAddCard = findViewById(R.id.btnAddCard);

		// Read before the extras are parsed, because the card adapter built below receives it.
		mIpAddress = getDeviceIp();

		Intent intent = getIntent();
		if (intent != null) {
			mUser = GsonParser.getGsonParser().fromJson(intent.getStringExtra("USER"), DsUser.class);
			mDetails = GsonParser.getGsonParser().fromJson(intent.getStringExtra("DETAILS"), DsDashboardDetails.class);
			mBillInfo = GsonParser.getGsonParser().fromJson(intent.getStringExtra("BILL"), DsBillInfo.class);

			defaultAmount = mDetails.getAmountDue();
			// UP rounding never lowers a displayed amount, so 12.341 shows as 12.35; a null amount
			// due shows 1.00.
			mAmount.setText(String.format(Locale.getDefault(), "%s", defaultAmount != null ? defaultAmount.setScale(2, RoundingMode.UP).toString() : "1.00"));

			if (mDetails != null) {
				mAmount.setText(defaultAmount != null ? defaultAmount.setScale(2, RoundingMode.UP).toString() : "1.00");

				// A last method of DD selects the bank option and hides the cards; any other
				// non-null value selects card; when it is null neither radio is set here.
				if (mDetails.getLastPaymentMethod() != null) {
					if (mDetails.getLastPaymentMethod().equals("DD")) {
						rbBank.setChecked(true);
						showCardInfo(false);
					}
					else {
						rbCC.setChecked(true);
						showCardInfo(true);
					}
				}

				// An empty list keeps later code non-null, such as the adapter and the token loop
				// in checkingOut.
				if (mDetails.getCardInfo() == null) {
					List<DsCardInfo> cardInfo = new ArrayList<>();
					mDetails.setCardInfo(cardInfo);
				}
				else {
					for (DsCardInfo card : mDetails.getCardInfo()) {
						// Marks only the card whose token equals the last token used;
						// Objects.equals also matches when both values are null.
						card.setIsSelected(Objects.equals(mDetails.getLastTokenUsed(), card.getTokenValue()));
					}
				}

				// A negative amount due, such as -3.20, means no balance is owed, so the field
				// switches to the last current charge and the due and outstanding options are
				// disabled.
				if (defaultAmount != null && defaultAmount.compareTo(BigDecimal.ZERO) < 0) {
					defaultAmount = mDetails.getLastCurrentCharge();
					findViewById(R.id.rb_amountdue).setEnabled(false);
					findViewById(R.id.rb_outstanding).setEnabled(false);
					((RadioButton) findViewById(R.id.rb_current)).setChecked(true);
					mAmount.setText(mDetails.getLastCurrentCharge() != null ? mDetails.getLastCurrentCharge().setScale(2, RoundingMode.UP).toString() : "0.00");
					mAmount.setSelectAllOnFocus(false);
				}

				RecyclerView recyclerView = findViewById(R.id.cardList);
				LinearLayoutManager layoutManager = new LinearLayoutManager(this);
				DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
				recyclerView.setLayoutManager(layoutManager);

				for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
					recyclerView.removeItemDecorationAt(i);
				}
				// Index 0 places the divider first among the list's decorations.
				recyclerView.addItemDecoration(dividerItemDecoration, 0);

				// The adapter is given the amount EditText itself, not its current value.
				CardInfoAdapter adapter = new CardInfoAdapter(this, mDetails.getCardInfo(), mUser, mDetails, mBillInfo, mIpAddress, mAmount);
				recyclerView.setAdapter(adapter);
			}
			else
				mAmount.setText(R.string.test_amount);

			tvAccNo.setText(mDetails.getAccNo());
			tvCustName.setText(mDetails.getAccCustomerName());
			tvAddress.setText(mDetails.getAddress());
		}

		// Checks the typed amount in order: empty text, then text BigDecimal cannot parse, then a
		// minimum of 5. compareTo ignores scale, so 5, 5.0 and 5.00 all pass while 4.99 is
		// rejected.
		btnSubmit.setOnClickListener((v) -> {
			if (!mAmount.getText().toString().equals("")) {
				BigDecimal amount;
				try {
					amount = new BigDecimal(mAmount.getText().toString());
				} catch (NumberFormatException e) {
					// Text that is not a number, such as "." or "1,5", is no amount.
					Toast.makeText(CheckoutActivity.this, this.getString(R.string.amount_is_empty), Toast.LENGTH_LONG).show();
					return;
				}
				if (amount.compareTo(BigDecimal.valueOf(5.00)) >= 0)
					checkingOut(mUser, mDetails, mBillInfo, amount);
				else
					new MyToast(CheckoutActivity.this).show(GeneralEnum.ToastType.ERROR, "Check amount", this.getString(R.string.amount_is_less_than_five), null);
			}
			else
				Toast.makeText(CheckoutActivity.this, this.getString(R.string.amount_is_empty), Toast.LENGTH_LONG).show();
		});

		// Applies the same amount checks as submit, then opens CardPageActivity without TOKEN
		// extras and with the amount rounded HALF_UP to two places, e.g. 7.005 becomes 7.01.
		btnAddCard.setOnClickListener((v) -> {
			if (!mAmount.getText().toString().equals("")) {
				BigDecimal amount;
				try {
					amount = new BigDecimal(mAmount.getText().toString());
				} catch (NumberFormatException e) {
					// Text that is not a number, such as "." or "1,5", is no amount.
					Toast.makeText(CheckoutActivity.this, this.getString(R.string.amount_is_empty), Toast.LENGTH_LONG).show();
					return;
				}
				if (amount.compareTo(BigDecimal.valueOf(5.00)) >= 0) {
					Intent mIntent = new Intent(CheckoutActivity.this, CardPageActivity.class);
					mIntent.putExtra("USER", GsonParser.getGsonParser().toJson(mUser));
					mIntent.putExtra("DETAILS", GsonParser.getGsonParser().toJson(mDetails));
					mIntent.putExtra("BILL", GsonParser.getGsonParser().toJson(mBillInfo));
					mIntent.putExtra("AMOUNT", amount.setScale(2, RoundingMode.HALF_UP).toString());
					mIntent.putExtra("IP_ADDRESS", mIpAddress);
					startActivity(mIntent);
					CheckoutActivity.this.finish();
				}
				else
					new MyToast(CheckoutActivity.this).show(GeneralEnum.ToastType.ERROR, "Check amount", this.getString(R.string.amount_is_less_than_five), null);
			}
			else
				Toast.makeText(CheckoutActivity.this, this.getString(R.string.amount_is_empty), Toast.LENGTH_LONG).show();

		});
	}

	/**
	 * Each branch acts only when the clicked button is now checked. The amount options write a
	 * two-decimal value into the field, using 0.00 when the source is null; the payment options
	 * set the static method and show or hide the card section.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();

		if (view.getId() == R.id.rb_amountdue && checked) {
			mAmount.setText(mDetails.getAmountDue() != null ? mDetails.getAmountDue().setScale(2, RoundingMode.UP).toString() : "0.00");
			mAmount.setSelectAllOnFocus(false);
		}

		if (view.getId() == R.id.rb_current && checked) {
			mAmount.setText(mDetails.getLastCurrentCharge() != null ? mDetails.getLastCurrentCharge().setScale(2, RoundingMode.UP).toString() : "0.00");
			mAmount.setSelectAllOnFocus(false);
		}

		if (view.getId() == R.id.rb_outstanding && checked) {
			mAmount.setText(mDetails.getLastArrears() != null ? mDetails.getLastArrears().setScale(2, RoundingMode.UP).toString() : "0.00");
			mAmount.setSelectAllOnFocus(false);
		}

		// Restores defaultAmount and selects all of its text, so typing replaces it at once.
		if (view.getId() == R.id.rb_other && checked) {
			mAmount.setText(defaultAmount != null ? defaultAmount.setScale(2, RoundingMode.UP).toString() : "0.00");
			mAmount.setSelectAllOnFocus(true);
			mAmount.selectAll();
		}

		if (view.getId() == R.id.rb_cc && checked) {
			paymentMethod = "CC";
			showCardInfo(true);
		}

		if (view.getId() == R.id.rb_bank && checked) {
			paymentMethod = "DD";
			showCardInfo(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			CheckoutActivity.this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Swaps the submit button and the progress bar. Visibility is set both before the fade and
	 * again when it ends, so each view is left in the requested state after the animation.
	 */
	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
		btnSubmit.animate().setDuration(shortAnimTime).alpha(
				show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				btnSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
		pbCheckout.setVisibility(show ? View.VISIBLE : View.GONE);
		pbCheckout.animate().setDuration(shortAnimTime).alpha(
				show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				pbCheckout.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});

	}

	/**
	 * Fades the card section in or out, setting visibility before the fade and again at its end,
	 * the same way showProgress does.
	 */
	private void showCardInfo(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		clCards.setVisibility(show ? View.VISIBLE : View.GONE);
		clCards.animate().setDuration(shortAnimTime).alpha(
				show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				clCards.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Builds the payment record and sends it down the DD or CC path. The method is read from rbCC
	 * here, so a static value left by another instance has no effect.
	 */
	private void checkingOut(DsUser user, DsDashboardDetails details, DsBillInfo bill, BigDecimal amount) {
		if (rbCC.isChecked())
			paymentMethod = "CC";
		else
			paymentMethod = "DD";

		DsWaterPayment payTxn = new DsWaterPayment();

		// One timestamp feeds the payment id, the reference number and the transaction date, so
		// all three agree.
		long nowDate = new Date().getTime();
		String paymentId = Generator.refNo3(String.valueOf(nowDate));
		String refNo = Generator.refNo2(details.getAccNo(), String.valueOf(nowDate));
		// Locale.UK keeps the date pattern and its digits the same whatever the device locale is.
		String txnDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(nowDate));

		// Pipe-joined record of account number, bill number, bill date, amount due and transaction
		// time, e.g. 1234|B99|05/03/2024|45.10|2024-03-06 10:15:00.
		String remarks = details.getAccNo() + "|"
				+ bill.getBillNo() + "|"
				+ new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(bill.getBillDate()) + "|"
				+ details.getAmountDue() + "|"
				+ txnDate;
		String paymentDesc = "Pembayaran Bil Air SAINS " + new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(bill.getBillDate());

		payTxn.setCurrencyCode("MYR");
		payTxn.setPymtMethod(paymentMethod);
		payTxn.setPaymentID(paymentId);
		payTxn.setOrderNumber(refNo);
		// HALF_UP to two places: 12.345 becomes 12.35 and 12.344 becomes 12.34.
		payTxn.setAmount(amount.setScale(2, RoundingMode.HALF_UP));
		payTxn.setPaymentDesc(paymentDesc);

		payTxn.setCustUsername(user.getUserName());
		payTxn.setCustName(user.getName());
		payTxn.setCustEmail(user.getEmail());
		payTxn.setCustPhone(user.getPhone());
		payTxn.setCustIp(mIpAddress);

		payTxn.setAccountNo(bill.getAccNo());
		payTxn.setBillNo(bill.getBillNo());
		payTxn.setRemarks(remarks);

		// DD registers the payment with the server first; CC hands off to CardPageActivity. These
		// are the only two values paymentMethod is given above.
		if (paymentMethod.equals("DD"))
			SingletonRequest.getInstance(this).addToRequestQueue(setPayment(payTxn));
		else if (paymentMethod.equals("CC")) {
			Intent mIntent = new Intent(CheckoutActivity.this, CardPageActivity.class);
			mIntent.putExtra("USER", GsonParser.getGsonParser().toJson(mUser));
			mIntent.putExtra("DETAILS", GsonParser.getGsonParser().toJson(mDetails));
			mIntent.putExtra("BILL", GsonParser.getGsonParser().toJson(mBillInfo));
			mIntent.putExtra("AMOUNT", amount.setScale(2, RoundingMode.HALF_UP).toString());
			mIntent.putExtra("IP_ADDRESS", mIpAddress);

			// Attaches the token and token type of the card matching the last token used; when no
			// card matches, no TOKEN extra is sent.
			for (DsCardInfo info: mDetails.getCardInfo()) {
				if (Objects.equals(mDetails.getLastTokenUsed(), info.getTokenValue())) {
					mIntent.putExtra("TOKEN", info.getTokenValue());
					mIntent.putExtra("TOKEN_TYPE", info.getTokenType());
					break;
				}
			}

			startActivity(mIntent);
			CheckoutActivity.this.finish();
		}
	}

	/**
	 * Builds the POST that registers a bank payment. Every field travels in the query string and
	 * the body is null; a success launches the payment SDK through proceedCheckout.
	 */
	private JsonObjectRequest setPayment(final DsWaterPayment payTxn) {
		// Local status codes: 1 success, 8 no response body, 9 failure.
		final String errResponse = "9";
		final String emptyResponse = "8";
		final String successResponse = "1";

		String url = "https://apps2.waterutility.example/selfsvc/modules/payment/api/set_payment_eg.jsp";
		Uri.Builder builder = null;

		try {
			builder = new Uri.Builder()
					.appendQueryParameter("PaymentID", payTxn.getPaymentID())
					.appendQueryParameter("OrderNumber", payTxn.getOrderNumber())
					.appendQueryParameter("PaymentMethod", payTxn.getPymtMethod())
					.appendQueryParameter("PaymentDesc", URLEncoder.encode(payTxn.getPaymentDesc(),"UTF-8"))
					.appendQueryParameter("Amount", URLEncoder.encode(payTxn.getAmount().setScale(2, RoundingMode.HALF_UP).toString(), "UTF-8"))
					.appendQueryParameter("CurrencyCode", payTxn.getCurrencyCode())
					.appendQueryParameter("AccountNo", payTxn.getAccountNo())
					.appendQueryParameter("BillNo", payTxn.getBillNo())
					.appendQueryParameter("Remarks", URLEncoder.encode(payTxn.getRemarks(), "UTF-8"))
					.appendQueryParameter("CustUsername", URLEncoder.encode(payTxn.getCustUsername(), "UTF-8"))
					.appendQueryParameter("CustName", URLEncoder.encode(payTxn.getCustName(), "UTF-8"))
					.appendQueryParameter("CustEmail", URLEncoder.encode(payTxn.getCustEmail(), "UTF-8"))
					.appendQueryParameter("CustPhone", URLEncoder.encode(payTxn.getCustPhone(), "UTF-8"))
					.appendQueryParameter("CustIP", URLEncoder.encode(payTxn.getCustIp(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Sentry.captureException(e);
		}
		// If encoding fails, builder stays null and the URL is sent without parameters.
		if (null != builder) url += "?" + builder.build().getQuery();

		// The progress bar is shown once the request is built; each failure branch below hides it
		// again.
		showProgress(true);

		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
			// Stays at 8 only when the response is null; any parsed response becomes 1 or 9.
			String finalResponse = emptyResponse;
			String message = "";
			String paymentId = "";
			try {
				if (response != null) {
					// authResult is a string field holding JSON, so it is parsed a second time.
					JSONObject authResult = new JSONObject(response.getString("authResult"));
					// Comparing through toString accepts both a boolean true and the string
					// "true".
					if (authResult.get("isSuccess").toString().equals("true")) {
						if (response.getInt("setPaymentResult") == 1) {
							finalResponse = successResponse;
							paymentId = response.getString("paymentId");
						}
						else
							finalResponse = errResponse;
					}
					else {
						finalResponse = errResponse;
						message = authResult.getString("message");
					}
				}
			} catch (JSONException e) {
				Sentry.captureException(e);
				finalResponse = errResponse;
			}

			// A server message, if one came with a failed auth, is shown; otherwise a generic
			// alert. The SDK is launched only on success.
			if (finalResponse.equals(errResponse)) {
				//Error Response
				if (message.equals(""))
					Toast.makeText(this, this.getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				showProgress(false);
			}
			else if (finalResponse.equals(successResponse)) {
				//Success Payment.
				proceedCheckout(paymentId, payTxn);
			}
			else {
				//Empty response
				Toast.makeText(this, this.getString(R.string.alertNetwork0), Toast.LENGTH_LONG).show();
				showProgress(false);
			}
		}, error -> {
			// A status-code toast and a timeout toast can both appear for one error.
			if(error.networkResponse != null)
				Toast.makeText(this, this.getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
			if (error instanceof TimeoutError)
				Toast.makeText(this, this.getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
			showProgress(false);
		}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String>  headers = new HashMap<>();
				// The token comes from SplashActivity's static user, read when Volley builds the
				// headers, not from mUser.
				headers.put("X-Web-Token", SplashActivity.mUser.getUserToken());
				headers.put("Content-Type","application/x-www-form-urlencoded");
				headers.put("charset","utf-8");
				return headers;
			}
		};
		jsonObjRequest.setShouldCache(false);
		// Timeout and retry count come from CsGeneral, with Volley's default backoff multiplier.
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		return jsonObjRequest;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result for EGHL.REQUEST_PAYMENT with data is treated as a gateway outcome;
		// anything else falls to the "No data submitted" branch.
		if (requestCode == EGHL.REQUEST_PAYMENT && data != null) {
			if (!TextUtils.isEmpty(data.getStringExtra("RawResponse"))) {
				//Debug output of the gateway response.
				Log.d("iSAINS", 	"TxnStatus = " + data.getIntExtra("TxnStatus", -888) + "\n" +
						"TxnMessage = " + data.getStringExtra("TxnMessage") + "\n" +
						"Raw Response:" + "\n" + data.getStringExtra("RawResponse")
				);

				// The raw gateway response is read into the same DsWaterPayment type used to build
				// the request.
				DsWaterPayment resPayment = GsonParser.getGsonParser().fromJson(data.getStringExtra("RawResponse"), DsWaterPayment.class);
				// The server is told of the outcome only when a payment ID came back; the result
				// screen opens either way.
				if (resPayment.getPaymentID() !=null ) {
					SingletonRequest.getInstance(this).addToRequestQueue(updatePayment(resPayment));
				}

				Intent intent = new Intent(this, CheckoutResultActivity.class);
				intent.putExtra("REFNO", resPayment.getOrderNumber());
				intent.putExtra("TRANSID", resPayment.getTxnID());
				intent.putExtra("AMOUNT", resPayment.getAmount().setScale(2, RoundingMode.HALF_UP).toString());
				intent.putExtra("STATUS", resPayment.getTxnStatus());
				intent.putExtra("ERRORDESC", resPayment.getTxnMessage());
				startActivity(intent);
				CheckoutActivity.this.finish();
			}
			else {
				// Data with an empty raw response is reported as a buyer cancellation with status
				// 1 and whatever amount the field holds.
				Intent intent = new Intent(this, CheckoutResultActivity.class);
				intent.putExtra("REFNO", "Not Applicable");
				intent.putExtra("TRANSID", "Not Applicable");
				intent.putExtra("AMOUNT", mAmount.getText().toString());
				intent.putExtra("STATUS", 1);
				intent.putExtra("ERRORDESC", "Buyer cancelled");
				startActivity(intent);
				CheckoutActivity.this.finish();
			}
		}
		else {
			// Covers other request codes and a null data intent, reported with status 1.
			Intent intent = new Intent(this, CheckoutResultActivity.class);
			intent.putExtra("REFNO", "Not Applicable");
			intent.putExtra("TRANSID", "Not Applicable");
			intent.putExtra("AMOUNT", mAmount.getText().toString());
			intent.putExtra("STATUS", 1);
			intent.putExtra("ERRORDESC", "No data submitted");
			startActivity(intent);
			CheckoutActivity.this.finish();
		}
	}

	/**
	 * Reports the gateway's result fields to the server. The request is queued from
	 * onActivityResult just before the activity finishes, and its handlers only raise toasts,
	 * never showing or hiding progress.
	 */
	private JsonObjectRequest updatePayment(DsWaterPayment resPayment) {
		final String errResponse = "9";
		final String emptyResponse = "8";
		final String successResponse = "1";

		String url = "https://apps2.waterutility.example/selfsvc/modules/payment/api/update_payment_eg.jsp";
		Uri.Builder builder = null;

		try {
			builder = new Uri.Builder()
					.appendQueryParameter("UserId", mUser.getUserId().toString())
					.appendQueryParameter("PymtMethod", resPayment.getPymtMethod())
					.appendQueryParameter("ServiceID", resPayment.getServiceID())
					.appendQueryParameter("PaymentID", resPayment.getPaymentID())
					.appendQueryParameter("OrderNumber", resPayment.getOrderNumber())
					.appendQueryParameter("Amount",URLEncoder.encode(resPayment.getAmount() != null ? resPayment.getAmount().setScale(2, RoundingMode.HALF_UP).toString() : "", "UTF-8"))
					.appendQueryParameter("CurrencyCode",URLEncoder.encode(resPayment.getCurrencyCode() != null ? resPayment.getCurrencyCode() : "", "UTF-8"))
					.appendQueryParameter("HashValue", URLEncoder.encode(resPayment.getHashValue() != null ? resPayment.getHashValue() : "", "UTF-8"))
					.appendQueryParameter("HashValue2", URLEncoder.encode(resPayment.getHashValue2() != null ? resPayment.getHashValue2() : "", "UTF-8"))
					.appendQueryParameter("TxnID", URLEncoder.encode(resPayment.getTxnID(), "UTF-8"))
					.appendQueryParameter("IssuingBank", URLEncoder.encode(resPayment.getIssuingBank() != null ? resPayment.getIssuingBank() : "", "UTF-8") )
					.appendQueryParameter("TxnStatus", URLEncoder.encode(resPayment.getTxnStatus().toString(), "UTF-8"))
					.appendQueryParameter("AuthCode", URLEncoder.encode(resPayment.getAuthCode() != null ? resPayment.getAuthCode() : "", "UTF-8"))
					.appendQueryParameter("TxnMessage", URLEncoder.encode(resPayment.getTxnMessage() != null ? resPayment.getTxnMessage() : "", "UTF-8"))
					.appendQueryParameter("Param6", URLEncoder.encode(resPayment.getParam6() != null ? resPayment.getParam6() : "", "UTF-8"))
					.appendQueryParameter("Param7", URLEncoder.encode(resPayment.getParam7() != null ? resPayment.getParam7() : "", "UTF-8"));
			// The full URL, with all query parameters, is written to the info log.
			url += "?" + builder.build().getQuery();
			Log.i("iSAINS", url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
			// Starts as a failure, so a JSON parse error leaves it at 9 and triggers the alert
			// below.
			String finalResponse = errResponse;

			try {
				if (null != response) {
					JSONObject authResult = new JSONObject(response.getString("authResult"));
					if (authResult.get("isSuccess").toString().equals("true"))
						if (response.getInt("updatePaymentResult") == 1)
							finalResponse = successResponse;
						else
							finalResponse = errResponse;
					else
						finalResponse = errResponse;
				}
				else
					finalResponse = emptyResponse;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only failure is surfaced to the user; a success is silent.
			if (!finalResponse.equals(successResponse))
				Toast.makeText(this, this.getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();

		}, error -> {
			if(null!=error.networkResponse)
				Toast.makeText(this, this.getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
			if (error instanceof TimeoutError)
				Toast.makeText(this, this.getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
		}){
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("X-Web-Token", SplashActivity.mUser.getUserToken());
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				headers.put("charset", "utf-8");
				return headers;
			}
		};
		jsonObjRequest.setShouldCache(false);
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		return jsonObjRequest;
	}

	/**
	 * Turns a registered payment into eGHL payment parameters and launches the SDK. The amount is
	 * rounded HALF_UP to two places, the server's paymentId replaces the local one, and the
	 * account and bill numbers go out as Param6 and Param7, which updatePayment later reads back
	 * from the gateway response.
	 */
	private void proceedCheckout(String paymentId, DsWaterPayment pay) {
		String amount = pay.getAmount().setScale(2, RoundingMode.HALF_UP).toString();
		String currencyCode = pay.getCurrencyCode();

		Bundle params = new PaymentParams.Builder()
				.setMerchantReturnUrl("https://apps2.waterutility.example/selfsvc/modules/payment/pay_gateway_resp.jsp")
				.setMerchantCallbackUrl("https://apps2.waterutility.example/selfsvc/modules/payment/pay_gateway_callback.jsp")
				.setPaymentDesc(pay.getPaymentDesc())
				.setCustPhone(pay.getCustPhone())
				.setLanguageCode("EN")
				.setPageTimeout("500")
				.setServiceId("YOUR_SERVICE_ID")
				.setAmount(amount)
				.setCustName(pay.getCustName())
				.setCustEmail(pay.getCustEmail())
				.setMerchantName("SAINS ePayment")
				.setCurrencyCode(currencyCode)
				.setTransactionType("SALE")
				.setPaymentMethod(pay.getPymtMethod())
				.setParam6(pay.getAccountNo())
				.setParam7(pay.getBillNo())
				.setPaymentGateway("https://securepay.e-ghl.com/IPG/Payment.aspx")
				.setPassword("YOUR_SERVICE_PASSWORD")
				.setPaymentId(paymentId)
				.setDebugPaymentURL(false)
				.setOrderNumber(pay.getOrderNumber())
				.build();

		// Passing this activity lets onActivityResult take the gateway outcome, checked against
		// EGHL.REQUEST_PAYMENT.
		eghl.executePayment(params, this);
	}

	/**
	 * Returns the Wi-Fi address when any network has Wi-Fi transport, else the loopback literal
	 * when any has cellular, else an empty string; the empty string also results when the
	 * connectivity service is null.
	 */
	private String getDeviceIp() {
		String ipAddress = "";

		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			final Network[] allNetworks = connectivityManager.getAllNetworks();

			boolean isWiFi = false;
			boolean isCellular = false;

			for (Network network : allNetworks) {
				NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
				if (nc != null) {
					// OR-ing with the previous value accumulates across all networks, so one Wi-Fi
					// network is enough even if a later one is not.
					isWiFi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || isWiFi;
					isCellular = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || isCellular;
				}
			}

			if (isWiFi)
				ipAddress = getDeviceIpWiFiData();
			else if (isCellular)
				ipAddress = "127.0.0.1";
		}

		return ipAddress;
	}

	/**
	 * Returns the first non-loopback address on any interface, IPv4 or IPv6, and returns null when
	 * none exists or any exception is thrown.
	 */
	public String getDeviceIpMobileData() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * formatIpAddress turns the int from WifiManager into dotted form; requireNonNull throws if
	 * the Wi-Fi service is unavailable.
	 */
	private String getDeviceIpWiFiData() {
		WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
		return Formatter.formatIpAddress(Objects.requireNonNull(wm).getConnectionInfo().getIpAddress());
	}
}
