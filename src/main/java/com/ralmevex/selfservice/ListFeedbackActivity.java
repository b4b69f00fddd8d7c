/*
 * Shows the signed-in user's feedback tickets in a pull-to-refresh list, filtered by status labels
 * the user picks in a multi-choice dialog. Each load chains Volley requests through the shared
 * queue. It validates the user by email. If the server reports no such user, it registers the user
 * and validates again. With the token from a valid profile, it fetches the ticket list. The dialog
 * and the response callbacks share the ticket list, its adapter, selectedItems and checkedItems,
 * and the list is emptied before every new chain. Whichever step ends the chain switches the
 * refresh spinner off.
 */
package com.ralmevex.selfservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.adapter.TicketDataAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsTicket;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFeedbackActivity extends AppCompatActivity
				implements SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Copied from SplashActivity's static user. Every request builder reads its email, id or
	 * token, so the activity closes before any request if it is null.
	 */
	private DsUser mUser;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private List<DsTicket> ticketList;
	private TicketDataAdapter adapter;
	private TextView mEmpty;

	/**
	 * Runs parallel to listItems: checkedItems[i] is true exactly when listItems[i] is in
	 * selectedItems, and the dialog listeners update both together.
	 */
	private boolean[] checkedItems;
	private String[] listItems;

	/**
	 * Status labels whose tickets are kept; getAduanList compares each ticket's rewritten
	 * statusDesc against these strings.
	 */
	private final ArrayList<String> selectedItems = new ArrayList<>();

	/**
	 * The no-user branch registers while currentTry <= retryCountMax. Starting from 0, that allows
	 * registrations at currentTry 0 and 1, so at most two, until a dialog button resets currentTry
	 * to 0.
	 */
	private final int retryCountMax = 1;
	private int currentTry = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_feedback);

		//modify status bar colour
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.parseColor("#ffb300"));

		Toolbar mainToolbar = findViewById(R.id.fb_toolbar);
		this.setSupportActionBar(mainToolbar);
		if (getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// Checked before any view or request setup, because the request builders dereference mUser
		// without a null check.
		mUser = SplashActivity.mUser;
		if (mUser==null){
			Toast.makeText(ListFeedbackActivity.this,getString(R.string.no_user),Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		//initial listItems
		listItems = getResources().getStringArray(R.array.filter_complaint);
		// Every status starts checked and selected, so the first load shows tickets of all
		// statuses.
		checkedItems = new boolean[listItems.length];
		for (int i = 0; i < listItems.length; i++){
			checkedItems[i]=true;
			if(!selectedItems.contains(listItems[i])){
				selectedItems.add(listItems[i]);
			}
		}

		RecyclerView recyclerView = findViewById(R.id.main_fb_list);
		mEmpty = findViewById(R.id.fb_empty_view);

		//initiate Aduan related
		ticketList = new ArrayList<>();
		adapter = new TicketDataAdapter(ListFeedbackActivity.this, ticketList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(ListFeedbackActivity.this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);

		DividerItemDecoration dividerItem = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);

		for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
			recyclerView.removeItemDecorationAt(i);
		}
		// Inserting at index 0 puts the divider ahead of any decoration added later.
		recyclerView.addItemDecoration(dividerItem, 0);
		recyclerView.setAdapter(adapter);

		//Run JSONObjectRequest, via SwipeRefreshLayout
		mSwipeRefreshLayout = findViewById(R.id.swipe_container);
		//Setting listener: when refresh triggered, onRefresh() is called
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor,
						R.color.secondaryDarkColor,
						android.R.color.holo_orange_dark,
						R.color.primaryLightColor);

		// Posting runs the first load once the layout is attached, so the spinner can be shown.
		// setRefreshing(true) does not call onRefresh, so the request is queued here directly.
		mSwipeRefreshLayout.post(() -> {
			//Turn on refreshing animation
			mSwipeRefreshLayout.setRefreshing(true);
			clearData();
			if (ticketList != null){
				SingletonRequest.getInstance(ListFeedbackActivity.this).addToRequestQueue(tryToValidateUser());
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	 }

	/**
	 * Emptied in place and the adapter notified, so old rows vanish before a new load starts
	 * appending to the same list.
	 */
	private void clearData() {
		if (ticketList != null) {
			ticketList.clear();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {
		clearData();
		if (ticketList != null){
			SingletonRequest.getInstance(ListFeedbackActivity.this).addToRequestQueue(tryToValidateUser());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fb_action, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		int id = item.getItemId();
		if (id == R.id.action_filter) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(ListFeedbackActivity.this, R.style.MyAlertDialogStyle);
			mBuilder.setTitle(R.string.filter_by_status);
			// Ticks only edit the selection. Nothing reloads until OK or Select all, and Dismiss
			// keeps the edited selection without reloading, so it takes effect on the next
			// refresh.
			mBuilder.setMultiChoiceItems(listItems, checkedItems, (dialogInterface, position, isChecked) -> {
				if (isChecked) {
					if (!selectedItems.contains(listItems[position])) {
						selectedItems.add(listItems[position]);
						checkedItems[position] = true;
					}
				}
				else if (selectedItems.contains(listItems[position])) {
					selectedItems.remove(listItems[position]);
					checkedItems[position] = false;
				}
			});

			// currentTry is reset so a fresh chain may again register the user if validation
			// reports no user.
			mBuilder.setPositiveButton(R.string.ok, (dialogInterface, which) -> {
				clearData();
				currentTry=0;
				SingletonRequest.getInstance(ListFeedbackActivity.this).addToRequestQueue(tryToValidateUser());

			});

			mBuilder.setNegativeButton(R.string.dismiss, (dialogInterface, which) -> {
				// dismiss dialog
				dialogInterface.dismiss();
			});

			// Re-selects every label, even ones unticked a moment ago in this dialog, then reloads
			// like OK.
			mBuilder.setNeutralButton(R.string.select_all, (dialogInterface, position) -> {
				for (int i = 0; i < listItems.length; i++) {
					checkedItems[i] = true;
					if (!selectedItems.contains(listItems[i])) {
						selectedItems.add(listItems[i]);
					}
				}
				clearData();
				currentTry=0;
				SingletonRequest.getInstance(ListFeedbackActivity.this).addToRequestQueue(tryToValidateUser());
			});

			// Back and outside taps can't close the dialog, so one of the three buttons always
			// handles it.
			mBuilder.setCancelable(false);

			AlertDialog mDialog = mBuilder.create();
			mDialog.show();
			return true;
		}
		else if (id == android.R.id.home){
			finish();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	private JsonObjectRequest tryToValidateUser(){
		String url =
				"https://apps2.utility.example/servicedeskv2/modules/authentication/api/app_user_validate.jsp";
		try {
			Uri.Builder mBuild = new Uri.Builder();
			mBuild.appendQueryParameter("userName", URLEncoder.encode(mUser.getEmail(), "UTF-8"));
			url = url +"?" + mBuild.build().getQuery();
		} catch (UnsupportedEncodingException e) {
			Sentry.captureException(e);
		}

		//hack status code as variable to know the success or fail
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
			String token = "";
			int isOk = 9;
			boolean registering = false;
			if (response == null) {
				isOk=8;
			} else {
				try {
					// getString returns "true" or "false" whether the server sends a boolean or a
					// string. Any other value matches neither branch and leaves isOk at 9.
					if(response.getString("isSuccess").equals("false")) {
						String message = response.getString("message");
						// The message must match exactly. Example: the first "No user found!" has
						// currentTry 0, queues a registration and sets currentTry to 1. The next
						// one still passes (1 <= 1) and sets 2. A third stops the spinner.
						if(message.equals("No user found!") && currentTry <= retryCountMax){
							SingletonRequest.getInstance(ListFeedbackActivity.this).addToRequestQueue(registerSdUser());
							currentTry++;
							registering = true;
						}

					} else if (response.getString("isSuccess").equals("true")) {
						// profile is read as text and parsed again, so it works whether the server
						// nests an object or sends JSON inside a string.
						JSONObject profile = new JSONObject(response.getString("profile"));
						token = profile.getString("accessToken");
						isOk=1;
					}
				} catch (JSONException e) {
					Sentry.captureException(e);
				}
			}
			//potential call to another method
			// The spinner stays on while the list or the registration that follows still loads.
			if (isOk== 1){
				SingletonRequest.getInstance(ListFeedbackActivity.this).addToRequestQueue(getAduanList(token));
			} else if (!registering) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, error -> {
			// Responses with an HTTP status show it. Timeouts get their own toast, and the spinner
			// always stops.
			if(error.networkResponse!=null) {
				Toast.makeText(ListFeedbackActivity.this, getString(R.string.alertNetwork1) +
								error.networkResponse.statusCode, Toast.LENGTH_SHORT)
								.show();
			}
			if(error instanceof TimeoutError){
				Toast.makeText(ListFeedbackActivity.this, getString(R.string.alertTimeout),
								Toast.LENGTH_SHORT)
								.show();
			}
			mSwipeRefreshLayout.setRefreshing(false);
		}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				params.put("Content-Type", "application/x-www-form-urlencoded");
				params.put("charset", "utf-8");
				return params;
			}
		};
		// Caching is off, so every refresh asks the server again. Timeout and retry count come
		// from CsGeneral.
		jsonObjectRequest.setShouldCache(false);
		RetryPolicy policy = new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
						CsGeneral.VOLLEY_RETRY,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjectRequest.setRetryPolicy(policy);

		return jsonObjectRequest;

	}

	/**
	 * Builds a POST that registers mUser, sending id and email in the query and the password in
	 * the form body. The password is the stored Base64 preference decoded as UTF-8; a missing
	 * preference decodes to an empty password.
	 */
	private JsonObjectRequest registerSdUser(){
		SharedPreferences sharedPref  = this.getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String ss_password = sharedPref.getString("ss_password", "");
		byte[] valueDecoded = Base64.decode(ss_password, Base64.DEFAULT);
		String sdPassword = new String(valueDecoded, StandardCharsets.UTF_8);

		String url = "https://apps2.utility.example/selfsvc/modules/feedback/api/register_new_user.jsp";
		try {
			Uri.Builder mBuild = new Uri.Builder();
			mBuild.appendQueryParameter("userid", mUser.getUserId().toString())
							.appendQueryParameter("email", URLEncoder.encode(mUser.getEmail(), "utf-8"));
			url = url +"?" + mBuild.build().getQuery();
		} catch (UnsupportedEncodingException e) {
			Sentry.captureException(e);
		}
		// Turned on here because this is built inside a validation callback and must keep the
		// spinner visible until the follow-up validation answers.
		mSwipeRefreshLayout.setRefreshing(true);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
			int isOk = 9;
			if (response == null) {
				isOk=8;
			} else {
				try {
					// authResult arrives as text and is parsed again. A missing key throws, leaves
					// isOk at 9 and stops the spinner.
					JSONObject authResult = new JSONObject(response.getString("authResult"));
					if(authResult.get("isSuccess").toString().equals("true")){
						isOk =1;
					}
				} catch (JSONException e) {
					Sentry.captureException(e);
				}
			}
			//potential call to another method
			// The spinner stays on while the validation and the list that follow still load.
			if (isOk== 1){
				// Successful registration revalidates. currentTry was already raised by the
				// caller, so a repeated "No user found!" is bounded by retryCountMax.
				SingletonRequest.getInstance(ListFeedbackActivity.this).addToRequestQueue(tryToValidateUser());
			} else {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, error -> {
			if(error.networkResponse!=null) {
				Toast.makeText(ListFeedbackActivity.this, getString(R.string.alertNetwork1) +
								error.networkResponse.statusCode, Toast.LENGTH_SHORT)
								.show();
			}
			if(error instanceof TimeoutError){
				Toast.makeText(ListFeedbackActivity.this, getString(R.string.alertTimeout),
								Toast.LENGTH_SHORT)
								.show();
			}
			mSwipeRefreshLayout.setRefreshing(false);
		}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				params.put("X-Web-Token", mUser.getUserToken());
				params.put("Content-Type", "application/x-www-form-urlencoded");
				params.put("charset", "utf-8");
				return params;
			}

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				String body = new Uri.Builder()
								.appendQueryParameter("password", sdPassword)
								.build()
								.getEncodedQuery();
				// getEncodedQuery() can return null, in which case an empty body is sent.
				return body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			}
		};
		jsonObjectRequest.setShouldCache(false);
		RetryPolicy policy = new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
						CsGeneral.VOLLEY_RETRY,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjectRequest.setRetryPolicy(policy);

		return jsonObjectRequest;
	}
	/**
	 * Builds a POST for the first page of the user's tickets, at most 25 records by the fixed
	 * query, with the validation token in the X-Web-Token header. No later page is ever requested.
	 */
	private JsonObjectRequest getAduanList(final String token){

		//Set the refresh icon visible, before execute
		mSwipeRefreshLayout.setRefreshing(true);

		String url = "https://apps2.utility.example/servicedeskv2/modules/public/api/get_ticket_list_public.jsp?" +
						"filterscount=1&" +
						"groupscount=0&" +
						"pagenum=0&" +
						"pagesize=25&" +
						"recordstartindex=0&" +
						"recordendindex=25&" +
						"listingMode=mine&" +
						"prmFilterStatTicket=mineAllStat&" +
						"prmPageNumTicket=1&" +
						"filterdatafield0=statusId&" +
						"statusIdoperator=and&" +
						"filtercondition0=EQUAL&" +
						"filteroperator0=1";
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
						url, null, response -> {
						int isOk = 9;
						if (response == null) {
							isOk=8;
						}else {
							try {
								JSONObject authResult = new JSONObject(response.getString("authResult"));
								if(authResult.get("isSuccess").toString().equals("true")){
									JSONArray aduanJsonArray = new JSONArray(response.getString("tickets"));
									// Every field is read with a strict getter, so a ticket
									// lacking one throws. Tickets added before it stay in
									// ticketList, but isOk stays 9 and the adapter isn't notified.
									for (int i = 0; i < aduanJsonArray.length(); i++) {
										DsTicket vAduan =  new DsTicket();
										vAduan.setStatusId(aduanJsonArray.getJSONObject(i).getInt("statusId"));
										vAduan.setStatusDesc(aduanJsonArray.getJSONObject(i).getString("statusDesc"));
										vAduan.setComplainantName(aduanJsonArray.getJSONObject(i).getString("complainantName"));
										vAduan.setComplainDetail(aduanJsonArray.getJSONObject(i).getString("complainDetail"));
										vAduan.setTicketId(aduanJsonArray.getJSONObject(i).getLong("ticketId"));

										// The server's statusDesc is overwritten from statusId,
										// and any unknown id becomes "Preliminary". These labels
										// must match the entries of R.array.filter_complaint
										// exactly, or the selectedItems check below drops every ticket.
										switch (vAduan.getStatusId()) {
											case 1:          vAduan.setStatusDesc("New");break;
											case 50:        vAduan.setStatusDesc("Opened");break;
											case 60:         vAduan.setStatusDesc("KIV");break;
											case 55:         vAduan.setStatusDesc("Verify");break;
											case 100:        vAduan.setStatusDesc("Closed");break;
											default:        vAduan.setStatusDesc("Preliminary");break;
										}

										// Example: statusId 60 becomes "KIV" and is kept only if
										// "KIV" is in selectedItems. An unknown id such as 70 is
										// kept only when "Preliminary" is selected.
										if(selectedItems.contains(vAduan.getStatusDesc())) {
											ticketList.add(vAduan);
										}
									}
									isOk=1;
								}
							} catch (final JSONException e) {
								Sentry.captureException(e);
							}
						}
						if (isOk == 1){
							adapter.notifyDataSetChanged();
							// With zero matches, the whole swipe container is hidden and the
							// empty-view text is shown instead. Any match reverses this.
							if(ticketList.size()>0) {
											mSwipeRefreshLayout.setVisibility(View.VISIBLE);
											mEmpty.setVisibility(View.GONE);
							} else {
											mSwipeRefreshLayout.setVisibility(View.GONE);
										mEmpty.setVisibility(View.VISIBLE);
							}
						}
						// Reached on every success-callback path, so the spinner stops even when
						// parsing failed.
						mSwipeRefreshLayout.setRefreshing(false);
					}, error -> {
					if(error.networkResponse!=null) {
						Toast.makeText(ListFeedbackActivity.this, getString(R.string.alertNetwork1) +
										error.networkResponse.statusCode, Toast.LENGTH_SHORT)
										.show();
					}
					if(error instanceof TimeoutError){
						Toast.makeText(ListFeedbackActivity.this, getString(R.string.alertTimeout),
										Toast.LENGTH_SHORT)
										.show();
					}
					mSwipeRefreshLayout.setRefreshing(false);
				}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				params.put("X-Web-Token", token);
				params.put("Content-Type", "application/x-www-form-urlencoded");
				params.put("charset", "utf-8");
				return params;
			}
		};
		jsonObjectRequest.setShouldCache(false);
		RetryPolicy policy = new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
						CsGeneral.VOLLEY_RETRY,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjectRequest.setRetryPolicy(policy);
		return jsonObjectRequest;
	}



}
