/*
 * Shows one ticket with its details, unit name, public conversation and attachments, and lets the
 * user post a public reply. Loading runs as a chain: onCreate and onResume queue a user validation
 * request. On success it passes the returned token to getTicketDetails, which then queues the
 * unit-name, attachment-list and responses requests. The attachment list goes to
 * populateAttachmentViews, which fills mPhotos with placeholder cells and starts
 * TaskProcessAttachmentView on its own thread to fetch thumbnails; when that loop ends it starts
 * TaskDownloadFullAttachment to fetch the full files. The token in mSdToken, the mPhotos list
 * behind the grid adapter and the mRunningBgTasks counter behind the progress bar are the state
 * these steps share.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.adapter.FeedbackUpdateAdapter;
import com.ralmevex.selfservice.adapter.RecyclerViewImageAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAttachment;
import com.ralmevex.selfservice.ds.DsBitmapWithMetadata;
import com.ralmevex.selfservice.ds.DsTicket;
import com.ralmevex.selfservice.ds.DsTicketResponses;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.services.MyToast;
import com.ralmevex.selfservice.utils.Connectivity;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.HttpUtils;
import com.ralmevex.selfservice.utils.MD5;
import com.ralmevex.selfservice.utils.SingletonRequest;
import com.ralmevex.selfservice.utils.StatefulRecyclerView;
import com.ralmevex.selfservice.utils.Utils;

import io.sentry.Sentry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single ticket named by the long "ticketId" intent extra. It needs both that id and
 * the user held by SplashActivity; when either is absent, onCreate ends the activity before any
 * request is queued.
 */
public class FeedbackDetailActivity extends AppCompatActivity implements RecyclerViewImageAdapter.ItemClickListener{
    /**
     * Filled from the first ticket of the details response. Status, registrar, receiver, officer,
     * name and source are shown upper-cased; the date, address, email and phone keep their form,
     * and the description is rendered from HTML. tvUnit is filled separately by getUnitName.
     */
    private TextView tvStatus, tvRegistrar, tvDateRegistered, tvOfficer, tvReceiver,
            tvName, tvAddress, tvEmail, tvPhone, tvDesc, tvSource, tvUnit;
    /**
     * Sections hidden while their data loads. llTicket and llInfo are hidden and shown by
     * getTicketDetails; llClass is hidden by getTicketDetails and getUnitName and is shown again
     * only by getUnitName.
     */
    private LinearLayout llTicket, llClass, llInfo;

    /**
     * Access token from the validation response, empty until validation succeeds. The send button
     * does nothing while it is empty. It is passed to TicketViewerActivity, and each of the other
     * requests sends it as the X-Web-Token header.
     */
    private String mSdToken = "";

    /**
     * Attachment list from the latest successful getAttachments response, parsed with Gson. It is
     * null before then, and each later response replaces it rather than adding to it.
     */
    private List<DsAttachment> mAttachments;

    /**
     * Ticket id read in onCreate; 0 means the extra was absent and ends the activity. It is sent
     * as aduanID or hcase_id by the details, attachments, responses and submit requests, and it is
     * part of every attachment filename built here.
     */
    private long mTicketId;

    /**
     * Grid view which List of attachments which has been used by {@link #mPhotosRecAdapter}
     */
    private StatefulRecyclerView mPhotoRecView;

    /**
     * Status id of the loaded ticket, sent back as action_tempstatus2 when a reply is submitted.
     * It stays 0 until the ticket details load.
     */
    private int mStatusId;
    private ScrollView mScroll;
    private RecyclerView mList;
    private FeedbackUpdateAdapter adapter;
    /**
     * Given to FeedbackUpdateAdapter in onCreate. The code only clears and refills it and never
     * reassigns it, calling notifyDataSetChanged after a refill.
     */
    private List<DsTicketResponses> respList;
    /**
     * The send button and the reply box start hidden and are shown once the loaded ticket's status
     * is anything but closed.
     */
    private ImageView mSend;
    private EditText mResponse;
    /**
     * Signed-in user taken from SplashActivity.mUser; only its email is used, as the userName of
     * the validation request.
     */
    private DsUser mUser;


    /**
     * A reference to the adapter used by recycler view which responsible to read image & showing up in cell as image
     */
    private RecyclerViewImageAdapter mPhotosRecAdapter;

    /**
     * Reference ticket's attachment <p>
     * Should use {@link #refreshPhotoGridSmart(Long, DsBitmapWithMetadata)} to refresh the pictures.
     */
    private final ArrayList<DsBitmapWithMetadata> mPhotos = new ArrayList<>();

    /**
     * Background tasks that load the attachment thumbnails and the full attachment files
     */
    @SuppressWarnings("FieldCanBeLocal")
    private TaskProcessAttachmentView mTaskProcessAttachmentView;
    /**
     * Created on the UI thread when the thumbnail loop ends; onPause cancels it through this
     * field.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private TaskDownloadFullAttachment mTaskDownloadFullAttachment;

    /**
     * Attachment progress bar, shown and hidden by showProgress according to mRunningBgTasks.
     */
    private ProgressBar mProgressBar;
    /**
     * Attachment section of the layout: hidden when the attachment list is empty and shown
     * otherwise.
     */
    private ConstraintLayout clAttachment;
    /**
     * Layout manager state of the photo grid, copied here on every save and restore of instance
     * state.
     */
    private Parcelable mPhotoGridState;

    /**
     * Count of running attachment tasks. It is changed only inside showProgress on the UI thread
     * and never drops below zero; the progress bar is visible while it is 1 or more.
     */
    private int mRunningBgTasks = 0;



    /**
     * Builds the screen, checks the ticket id and the user, sets up the responses list and the
     * photo grid, then starts the load chain with tryToValidateUser and wires the send button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_detail);

        // Change Status bar Color - API 21 or latest only
        Window window = getWindow();
        // setStatusBarColor only takes effect when the translucent flag is cleared and system bar
        // background drawing is enabled, so both flag changes come first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#ffb300"));

        Toolbar toolbar = findViewById(R.id.fdetail_toolbar);

        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the Up arrow is enabled only when an action bar
        // exists.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // getLongExtra returns the default 0 when the extra is absent, and the next check treats 0
        // as no ticket.
        if(getIntent() != null) mTicketId = getIntent().getLongExtra("ticketId",0);
        // finish() does not stop onCreate, so the return keeps the remaining setup and the
        // requests from running.
        if(mTicketId == 0){
            Toast.makeText(this,R.string.no_ticketid, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // When the static user in SplashActivity is null, the activity shows a message and closes,
        // because validation needs the user's email.
        mUser = SplashActivity.mUser;
        if(mUser == null){
            Toast.makeText(this,getString(R.string.no_user),Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        TextView tvTicketId = findViewById(R.id.lbl_ticket);
        // The ticket_id_lbl resource is used as a format string with the long ticket id as its
        // only argument.
        tvTicketId.setText(String.format(getString(R.string.ticket_id_lbl), mTicketId));
        llTicket = findViewById(R.id.ll_ticket);
        llClass = findViewById(R.id.ll_class);
        llInfo = findViewById(R.id.ll_info);
        tvStatus = findViewById(R.id.tv_fbd_status);
        tvRegistrar = findViewById(R.id.tv_fbd_registrar);
        tvDateRegistered = findViewById(R.id.tv_fbd_date);
        tvReceiver = findViewById(R.id.tv_fbd_receiver);
        tvOfficer = findViewById(R.id.tv_fbd_officer);
        tvSource = findViewById(R.id.tv_fbd_source);
        tvUnit = findViewById(R.id.tv_fbd_unit);
        tvName = findViewById(R.id.tv_fbd_name);
        tvAddress = findViewById(R.id.tv_fbd_address);
        tvEmail = findViewById(R.id.tv_fbd_email);
        tvPhone = findViewById(R.id.tv_fbd_phone);
        tvDesc = findViewById(R.id.tv_fbd_desc);

        mSend = findViewById(R.id.send_my_feedback);
        mResponse = findViewById(R.id.fb_response);
        mScroll = findViewById(R.id.fb_scroll);
        mList = findViewById(R.id.fbu_list);

        // Replying stays hidden until getTicketDetails finds that the ticket is not closed.
        mSend.setVisibility(View.GONE);
        mResponse.setVisibility(View.GONE);

        mProgressBar = findViewById(R.id.pb_attach);
        clAttachment = findViewById(R.id.cl_attachment);

        // Responses are listed vertically in mList, inside the scroll view mScroll.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // Tells RecyclerView that its own size does not depend on the adapter's content, so item
        // changes do not force it to measure itself again.
        mList.setHasFixedSize(true);
        mList.setLayoutManager(llm);

        // The list starts empty; getTicketResponse fills it once the token and ticket are known.
        respList = new ArrayList<>();
        adapter = new FeedbackUpdateAdapter(FeedbackDetailActivity.this,respList);
        mList.setAdapter(adapter);

        // Must run before any request is queued, because the attachment response ends in
        // populateAttachmentViews, which uses mPhotoRecView and mPhotosRecAdapter.
        initPhotoGrid();
        // Starts the chain: validation, then ticket details, then unit name, attachments and
        // responses.
        SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(tryToValidateUser());


        // A reply is sent only when validation has produced a token and the text box is not empty.
        // Otherwise the tap is ignored without a message.
        mSend.setOnClickListener(view -> {
            if(!mSdToken.isEmpty()){
                String response = mResponse.getText().toString();
                if(!response.isEmpty()){
                    SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(submitResponse(response));
                }
            }
        });
    }

    /**
     * Adds the print action that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ticket_print_action,menu);
        return true;
    }

    /**
     * Cancels the running attachment tasks when the activity goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("iSAINS", "-----------onPause");

        // Each cancel sets a flag that its task checks before its next attachment, so a download
        // already in progress still finishes.
        if(mTaskDownloadFullAttachment != null){
            mTaskDownloadFullAttachment.cancel();
        }

        if(mTaskProcessAttachmentView != null){
            mTaskProcessAttachmentView.cancel();
        }
    }

    /**
     * Queues a fresh validation, so each return to the foreground reloads the token, the ticket,
     * its responses and its attachments.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("iSAINS", "-----------OnResume");

        SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(tryToValidateUser());

        // With the field cleared, the next populateAttachmentViews call creates and starts a new
        // thumbnail task.
        if(mTaskProcessAttachmentView != null){
            mTaskProcessAttachmentView = null;
        }

        if(getCurrentFocus() != null) Log.d("iSAINS", "Current Focus: "+getCurrentFocus().toString());
    }

    /**
     * Saves the photo grid's layout manager state under "PHOTO_GRID_STATE", the key
     * onRestoreInstanceState reads. requireNonNull holds because initPhotoGrid always gives the
     * grid a GridLayoutManager.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("iSAINS", "-----------onSaveInstanceState");

        // Save the user's current state
        savedInstanceState.putParcelable(
                "PHOTO_GRID_STATE",
                Objects.requireNonNull(mPhotoRecView.getLayoutManager()).onSaveInstanceState());

        // Keeps the same state in mPhotoGridState as well.
        mPhotoGridState = mPhotoRecView.getLayoutManager().onSaveInstanceState();
    }

    /**
     * Handles the print action and the Up arrow; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == R.id.action_ticket_print){
            // TicketViewerActivity receives the ticket id as a String under "TicketId" and the
            // current token under "SdToken". The token is still empty if validation has not
            // finished yet.
            Intent intent = new Intent(this, TicketViewerActivity.class);
            intent.putExtra("TicketId",String.valueOf(mTicketId));
            intent.putExtra("SdToken",mSdToken);
            startActivity(intent);

            return true;
        } else if (id == android.R.id.home){

            // Up simply closes this screen.
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate, so mPhotoRecView and its layout manager already exist when the saved
     * grid state is applied to them.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("iSAINS", "-----------onRestoreInstanceState");

        // Retrieve list state and list/item positions
        Parcelable photoGridState = savedInstanceState.getParcelable("PHOTO_GRID_STATE");
        // The state is restored before calling super, using the same key that onSaveInstanceState
        // wrote.
        Objects.requireNonNull(mPhotoRecView.getLayoutManager()).onRestoreInstanceState(photoGridState);
        mPhotoGridState = photoGridState;

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For our image cell onClick() implementation
     * @param view the clicked cell
     * @param position position of the clicked cell
     */
    @Override
    public void onItemClick(View view, int position) {
        // Only logs the clicked cell's item id and position.
        Log.d("iSAINS", "You clicked number " + mPhotosRecAdapter.getItemId(position) + ", which is at cell position " + position);
    }

    /**
     * Hides llTicket when show is true and reveals it when show is false. Visibility changes at
     * once, and alpha fades to 0 or 1 over the platform's short animation time. True means data is
     * loading, which is why the section is hidden.
     */
    private void showTicketProgress(final boolean show){
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // onAnimationEnd sets the same visibility again when the fade ends.
        llTicket.setVisibility(show ? View.GONE : View.VISIBLE);
        llTicket.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                llTicket.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Same hide-while-loading fade as showTicketProgress, applied to llClass.
     */
    private void showClassProgress(final boolean show){
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        llClass.setVisibility(show ? View.GONE : View.VISIBLE);
        llClass.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                llClass.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Same hide-while-loading fade as showTicketProgress, applied to llInfo.
     */
    private void showInfoProgress(final boolean show){
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        llInfo.setVisibility(show ? View.GONE : View.VISIBLE);
        llInfo.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                llInfo.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Builds, but does not queue, the validation request. Its success handler stores the token in
     * mSdToken and queues getTicketDetails. Any failed or unusable reply ends the activity, except
     * errors that are neither HTTP errors nor timeouts.
     */
    private JsonObjectRequest tryToValidateUser(){
        String mURL =  "https://helpdesk.example/servicedeskv2/modules/authentication/api/app_user_validate.jsp?";
        Uri.Builder builder = new Uri.Builder();
        // The user's email becomes the userName query parameter appended after the '?'; the
        // request body stays empty.
        String params = builder.appendQueryParameter("userName",mUser.getEmail()).build().getQuery();
        mURL +=params;

        // A POST with a null JSON body, so all parameters travel in the URL.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mURL, null,
                response -> {
                    // statusId starts at 9. It becomes 8 on a null response and 1 only when
                    // isSuccess is "true" and the token has been read. Any value other than 1
                    // shows a message and closes the activity.
                    String status= "";
                    int statusId = 9;

                    if(response == null){
                        statusId = 8;
                    } else {

                        try {
                            // getString converts a JSON boolean to text, so both true and "true"
                            // pass the check below.
                            status = response.getString("isSuccess");

                            if(status.equals("true")){
                                // profile arrives as a string that holds JSON, so it is parsed a
                                // second time. status is then reused to carry the access token.
                                JSONObject profile = new JSONObject(response.getString("profile"));
                                status = profile.getString("accessToken");
                                mSdToken = status;
                                statusId = 1;
                            }
                        } catch (JSONException e) {
                            // A malformed body is reported to Sentry and leaves statusId at 9, so
                            // the activity closes.
                            Sentry.captureException(e);
                        }
                    }

                    // The token is passed as an argument to getTicketDetails, which uses it for
                    // its own header and for the follow-up requests it queues.
                    if(statusId == 1){
                        SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(getTicketDetails(status));
                    } else {
                        Toast.makeText(this,R.string.unable_to_validate_user,Toast.LENGTH_LONG).show();
                        finish();
                    }

                },error -> {
                    // An HTTP error shows its status code, and a timeout shows the timeout
                    // message; both close the activity. Other errors show nothing and leave the
                    // screen open.
                    if(error.networkResponse != null) {
                        Toast.makeText(this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    if(error instanceof TimeoutError) {
                        Toast.makeText(this,getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }) {
            // The validation request is the only one here without an X-Web-Token header, since no
            // token exists yet.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        // Not cached, so every validation reaches the server and returns a current token.
        req.setShouldCache(false);
        // The timeout grows by timeout × 1 on each retry, i.e. it doubles. With a 5000 ms timeout
        // the attempts wait 5000, 10000 and then 20000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return req;
    }

    /**
     * Hides the three ticket sections and builds the details request for mTicketId. The parameter
     * shadows the field mSdToken, so both the listener and the headers use the token passed in.
     */
    private JsonObjectRequest getTicketDetails(final String mSdToken){

        showTicketProgress(true);
        showClassProgress(true);
        showInfoProgress(true);

        String mURL =  "https://helpdesk.example/servicedeskv2/modules/aduan/api/get_ticket_details.jsp?";
        Uri.Builder builder = new Uri.Builder();
        // resType is fixed at 1, and aduanID carries the ticket id.
        String params = builder.appendQueryParameter("resType","1")
                .appendQueryParameter("aduanID", String.valueOf(mTicketId))
                .build().getQuery();
        mURL +=params;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mURL, null,
                response -> {
                    List<DsTicket> ticket = new ArrayList<>();
                    String status = "";
                    int statusId = 9;

                    if(response == null){
                        statusId = 8;
                    } else {

                        try {
                            // authResult is a JSON string nested in the response and holds
                            // isSuccess. get().toString() accepts either a boolean or a string.
                            JSONObject res =  new JSONObject(response.getString("authResult"));

                            status = res.get("isSuccess").toString();
                            if(status.equals("true")){
                                // tickets is also a string that holds a JSON array.
                                JSONArray jsonArray =  new JSONArray(response.getString("tickets"));

                                for(int i = 0; i< jsonArray.length(); i++) {
                                   DsTicket dsTicket = new DsTicket();
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    // Each field falls back to a default when absent: 0 for
                                    // numbers, "" for text and null for the creation date. A
                                    // dateCreated that fails to parse also becomes null.
                                    dsTicket.setStatusId(jsonObject.has("statusId")?jsonObject.getInt("statusId"):0);
                                    dsTicket.setStatusDesc(jsonObject.has("statusDesc")?jsonObject.getString("statusDesc"):"");
                                    dsTicket.setComplainantName(jsonObject.has("complainantName")?jsonObject.getString("complainantName"):"");
                                    dsTicket.setComplainDetail(jsonObject.has("complainDetail")?jsonObject.getString("complainDetail"):"");
                                    dsTicket.setTicketId(jsonObject.has("ticketId")?jsonObject.getLong("ticketId"):0);
                                    dsTicket.setAddress(jsonObject.has("address")?jsonObject.getString("address"):"");
                                    dsTicket.setEmail(jsonObject.has("email")?jsonObject.getString("email"):"");
                                    dsTicket.setPhone(jsonObject.has("phone")?jsonObject.getString("phone"):"");
                                    dsTicket.setUnitId(jsonObject.has("unitId")?jsonObject.getInt("unitId"):0);
                                    dsTicket.setDateCreated(jsonObject.has("dateCreated")?convertStringToTimestamp(jsonObject.getString("dateCreated")):null);
                                    dsTicket.setRegistarName(jsonObject.has("registarName")?jsonObject.getString("registarName"):"");
                                    dsTicket.setSourceName(jsonObject.has("sourceName")?jsonObject.getString("sourceName"):"");
                                    dsTicket.setReceptionName(jsonObject.has("receptionName")?jsonObject.getString("receptionName"):"");
                                    dsTicket.setAssignedToName(jsonObject.has("assignedToName")?jsonObject.getString("assignedToName"):"");

                                    // The server's statusDesc is always overwritten here. For
                                    // example, statusId 50 becomes "Opened", while a missing
                                    // statusId reads as 0 and falls to the default, "Preliminary".
                                    switch(dsTicket.getStatusId()) {
                                        case 100:
                                            dsTicket.setStatusDesc("Closed");
                                            break;
                                        case 1:
                                            dsTicket.setStatusDesc("New");
                                            break;
                                        case 55:
                                            dsTicket.setStatusDesc("Verify");
                                            break;
                                        case 50:
                                            dsTicket.setStatusDesc("Opened");
                                            break;
                                        case 60:
                                            dsTicket.setStatusDesc("KIV");
                                            break;
                                        default:
                                            dsTicket.setStatusDesc("Preliminary");
                                    }

                                    ticket.add(dsTicket);
                                }

                                statusId = 1;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }

                    }

                    // Only the first ticket in the array is shown; an empty array shows nothing.
                    if(statusId==1 && !ticket.isEmpty()){
                        tvStatus.setText(ticket.get(0).getStatusDesc().toUpperCase());
                        tvRegistrar.setText(ticket.get(0).getRegistarName().toUpperCase());
                        // A null creation date shows as an empty string.
                        tvDateRegistered.setText(convertTimestampToString(ticket.get(0).getDateCreated()));
                        tvReceiver.setText(ticket.get(0).getReceptionName().toUpperCase());
                        tvOfficer.setText(ticket.get(0).getAssignedToName().toUpperCase());
                        tvName.setText(ticket.get(0).getComplainantName().toUpperCase());
                        tvAddress.setText(ticket.get(0).getAddress());
                        tvEmail.setText(ticket.get(0).getEmail());
                        tvPhone.setText(ticket.get(0).getPhone());
                        // complainDetail is rendered as HTML in legacy mode, so its tags format
                        // the text instead of appearing in it.
                        tvDesc.setText(HtmlCompat.fromHtml(ticket.get(0).getComplainDetail(), HtmlCompat.FROM_HTML_MODE_LEGACY));
                        tvSource.setText(ticket.get(0).getSourceName().toUpperCase());

                        // Stored for submitResponse.
                        mStatusId = ticket.get(0).getStatusId();

                        // Only statusId 100 produces "Closed", so every other status reveals the
                        // reply box and the send button.
                        if(!ticket.get(0).getStatusDesc().equalsIgnoreCase("CLOSED")){
                            mResponse.setVisibility(View.VISIBLE);
                            mSend.setVisibility(View.VISIBLE);
                        }

                        // These three requests are queued only after a successful, non-empty
                        // ticket load, each with the same token. They run independently, so their
                        // responses can arrive in any order.
                        SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(getUnitName(ticket.get(0).getUnitId(), mSdToken));
                        SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(getAttachments(mSdToken));
                        SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(getTicketResponse(mSdToken));
                    }

                    // The ticket and info sections are revealed whether or not a ticket was shown;
                    // llClass waits for getUnitName.
                    showTicketProgress(false);
                    showInfoProgress(false);
                },error -> {
                    // Errors only show a message, and the sections are revealed again; the
                    // activity stays open.
                    if(error.networkResponse != null)
                        Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    if(error instanceof TimeoutError)
                        Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();

                    showTicketProgress(false);
                    showInfoProgress(false);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Uses the token argument, not the field.
                params.put("X-Web-Token", mSdToken);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        // Uncached, with the same retry policy as tryToValidateUser.
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return req;
    }

    /**
     * Builds the request for the ticket's attachment list, with type fixed at 3. On success it
     * replaces mAttachments and calls populateAttachmentViews.
     */
    private JsonObjectRequest getAttachments(final String mSdToken){
        String mURL =  "https://helpdesk.example/servicedeskv2/modules/aduan/api/get_aduan_attachment.jsp?";
        Uri.Builder builder = new Uri.Builder();
        String params = builder.appendQueryParameter("aduanID",String.valueOf(mTicketId))
                .appendQueryParameter("type", String.valueOf(3))
                .build().getQuery();
        mURL +=params;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mURL, null,
                response -> {
                    String status= "";
                    int statusId = 9;

                    if(response == null){
                        statusId = 8;
                    } else {

                        try {
                            JSONObject res =  new JSONObject(response.getString("authResult"));

                            status = res.get("isSuccess").toString();
                            if(status.equals("true")){
                                // The TypeToken gives Gson the full generic type
                                // ArrayList<DsAttachment>, which a plain class literal cannot
                                // express. senaraiLampiran is a string that holds the JSON array.
                                Type listType = new TypeToken<ArrayList<DsAttachment>>() {}.getType();
                                mAttachments = GsonParser.getGsonParser().fromJson(response.getString("senaraiLampiran"), listType);

                                statusId = 1;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }

                    }

                    // populateAttachmentViews runs on the UI thread. A failed or unsuccessful
                    // response leaves mAttachments and the grid unchanged.
                    if(statusId==1){
                        runOnUiThread(this::populateAttachmentViews);
                    }

                },error -> {
                    // Errors only show a message; no retry beyond the retry policy.
                    if(error.networkResponse != null)
                        Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    if(error instanceof TimeoutError)
                        Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-Web-Token", mSdToken);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return req;
    }

    /**
     * Builds the request for the ticket's public responses (isPublic is 1). On success it refills
     * respList and refreshes the list; submitResponse also calls it to reload after a reply.
     */
    private JsonObjectRequest getTicketResponse(final String mSdToken){
        String mURL =  "https://helpdesk.example/servicedeskv2/modules/aduan/api/get_ticket_responses.jsp?";
        Uri.Builder builder = new Uri.Builder();
        String params = builder.appendQueryParameter("aduanID",String.valueOf(mTicketId))
                .appendQueryParameter("isPublic", String.valueOf(1))
                .build().getQuery();
        mURL +=params;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared first, so each load replaces the list instead of appending to
                        // it.
                        respList.clear();
                        String status= "";
                        int statusId = 9;

                        if(response == null){
                            statusId = 8;
                        } else {

                            try {
                                JSONObject res =  new JSONObject(response.getString("authResult"));

                                status = res.get("isSuccess").toString();
                                if(status.equals("true")){
                                    JSONArray jsonArray =  new JSONArray(response.getString("senaraiTicketResponses"));

                                    for(int i =0; i< jsonArray.length(); i++){
                                        DsTicketResponses dsResp = new DsTicketResponses();

                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        // Absent fields default to 0 or "". The exceptions are
                                        // username and usernamePublic, which default to null, and
                                        // responseDate, which is null when absent or unparsable.
                                        dsResp.setResponseType(jsonObject.has("responseType")?jsonObject.getInt("responseType"):0);
                                        dsResp.setUsername(jsonObject.has("username")?jsonObject.getString("username"):null);
                                        dsResp.setUnitId(jsonObject.has("unitId")?jsonObject.getInt("unitId"):0);
                                        dsResp.setResponseDate(jsonObject.has("responseDate")?convertStringToTimestamp(jsonObject.getString("responseDate")):null);
                                        dsResp.setResponse(jsonObject.has("response")?jsonObject.getString("response"):"");
                                        dsResp.setResponseRemarks(jsonObject.has("responseRemarks")?jsonObject.getString("responseRemarks"):"");
                                        dsResp.setUsernamePublic(jsonObject.has("usernamePublic")?jsonObject.getString("usernamePublic"):null);

                                        respList.add(dsResp);
                                    }

                                    statusId = 1;
                                }
                            } catch (JSONException e) {
                                Sentry.captureException(e);
                            }

                        }

                        // Registered before notifyDataSetChanged, so it sees the layout pass that
                        // the data change triggers.
                        if(statusId==1){
                            mList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    //get rid of earlier listener
                                    mList.removeOnLayoutChangeListener(this);

                                    // The listener removes itself first, so it runs once per load.
                                    // When there is at least one response, the scroll view jumps
                                    // back to its top.
                                    if(adapter.getItemCount()>0){
                                        mScroll.fullScroll(View.FOCUS_UP);
                                        mResponse.findFocus();
                                    }
                                }
                            });

                            // Redraws the whole list from the refilled respList.
                            adapter.notifyDataSetChanged();
                        }
                    }
                },error -> {
            if(error.networkResponse != null)
                Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            if(error instanceof TimeoutError)
                Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-Web-Token", mSdToken);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return req;
    }

    /**
     * Looks up the unit's name by passing the unit id as childId. llClass stays hidden until the
     * reply or the error arrives.
     */
    private JsonObjectRequest getUnitName(int unitId, final String mSdToken){
        showClassProgress(true);

        String mURL =  "https://helpdesk.example/servicedeskv2/modules/aduan/api/get_bahagian_list.jsp?";
        Uri.Builder builder = new Uri.Builder();
        String params = builder.appendQueryParameter("childId",String.valueOf(unitId)).build().getQuery();
        mURL +=params;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mURL, null,
                response -> {
                    String status= "";
                    String unitName = "";
                    int statusId = 9;

                    if(response == null){
                        statusId = 8;
                    } else {

                        try {
                            JSONObject res =  new JSONObject(response.getString("authResult"));

                            status = res.get("isSuccess").toString();
                            if(status.equals("true")){
                                // dataAduan is a string that holds a JSON array. The loop reads
                                // only index 0's description, and an empty array leaves the name
                                // as "".
                                JSONArray jsonArray = new JSONArray(response.getString("dataAduan"));

                                for(int i =0; i < jsonArray.length(); i++){
                                    if(i==0) unitName = jsonArray.getJSONObject(i).getString("description");
                                }

                                statusId = 1;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }

                    }

                    // On success the name is shown upper-cased, even when it is empty; on failure
                    // tvUnit keeps its previous text.
                    if(statusId==1){
                        tvUnit.setText(unitName.toUpperCase());
                    }

                    // llClass is revealed after any reply, and again in the error handler below.
                    showClassProgress(false);
                },error -> {
            if(error.networkResponse != null)
                Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            if(error instanceof TimeoutError)
                Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();

                showClassProgress(false);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-Web-Token", mSdToken);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return req;
    }

    /**
     * Builds the request that posts the user's reply as a public response. All values go in the
     * query string and the body stays empty; the header uses the field mSdToken set by
     * tryToValidateUser.
     */
    private JsonObjectRequest submitResponse(String mIsiRespon){
        String mURL =  "https://helpdesk.example/servicedeskv2/modules/aduan/api/store_respon_public.jsp";

        try {
            Uri.Builder builder = new Uri.Builder();
            // URLEncoder encodes the text and the builder again, but getQuery() decodes once, so
            // it is sent encoded a single time: "a b" goes as "a+b" and reaches the server as "a b".
            String params = builder.appendQueryParameter("isiRespon", URLEncoder.encode(mIsiRespon,"UTF-8"))
                    .appendQueryParameter("hcase_id", String.valueOf(mTicketId))
                    .appendQueryParameter("response_type", "500")
                    .appendQueryParameter("action_tempstatus2", String.valueOf(mStatusId))
                    .build().getQuery();
            // Java guarantees UTF-8 support, so the catch is not expected to run; if it did, mURL
            // would keep no query.
            mURL += "?" + params;
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }

        // Same null-body POST pattern as the other requests.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mURL, null,
                response -> {
                    String status= "";
                    int statusId = 9;

                    if(response == null){
                        statusId = 8;
                    } else {

                        try {
                            JSONObject res =  new JSONObject(response.getString("authResult"));

                            status = res.get("isSuccess").toString();
                            if(status.equals("true")){
                                statusId = 1;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }

                    }

                    // On success the list is cleared, the text box emptied and the responses
                    // reloaded so the new reply appears. On failure the typed text stays in the
                    // box.
                    if(statusId==1){
                        respList.clear();
                        mResponse.setText(R.string.empty);

                        // The reload uses the field token, the same one the submit request sent.
                        SingletonRequest.getInstance(FeedbackDetailActivity.this).addToRequestQueue(getTicketResponse(mSdToken));
                    }

                },error -> {
            if(error.networkResponse != null)
                Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            if(error instanceof TimeoutError)
                Toast.makeText(FeedbackDetailActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-Web-Token", mSdToken);
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("charset", "utf-8");
                return params;
            }
        };

        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        return req;
    }
    /**
     * Turns a server date string into a Timestamp, or null when parsing fails.
     * SimpleDateFormat.parse(String) reads only what the pattern needs, so extra trailing
     * characters are ignored.
     */
    private static Timestamp convertStringToTimestamp(String dateString) {
        // '+' is a literal, so the three characters after it are read as milliseconds, not as a
        // zone. Parsing uses the device's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSS", Locale.UK);
        Timestamp timestamp = null;
        try {
            Date d = f.parse(dateString);
            // parse throws instead of returning null on failure, so this requireNonNull is not the
            // failure path.
            timestamp = new Timestamp(Objects.requireNonNull(d).getTime());
        } catch (ParseException e) {
            Sentry.captureException(e);
            Log.i("iSAINS",Objects.requireNonNull(e.getMessage()));
        }

        return timestamp;
    }

    /**
     * A null timestamp (a date missing or not parsed) gives "".
     */
    private static String convertTimestampToString(Timestamp timestamp) {
        if (timestamp == null) return "";
        // Formats in the device's default time zone, the same one used by parsing, so a parsed
        // date shows the same wall-clock fields it was read with.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        return f.format(new Date(timestamp.getTime()));
    }

    /**
     * Sets up the attachment grid, its adapter over mPhotos and the click handler that opens a
     * downloaded attachment in another app.
     */
    private void initPhotoGrid() {
        // mPhotos is empty when onCreate calls this, so the grid starts with 8 columns.
        // populateAttachmentViews and refreshPhotoGridSmart later set size + 1; for example, 3
        // items give 4 columns, which keeps every cell on one row with a spare column.
        int colQty = mPhotos.size() + 8;

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, colQty);
        mPhotoRecView = findViewById(R.id.show_photo_grid_view2);
        mPhotoRecView.setLayoutManager(mLayoutManager);
        ((SimpleItemAnimator) Objects.requireNonNull(mPhotoRecView.getItemAnimator())).setSupportsChangeAnimations(false);
        // The grid does not take focus itself.
        mPhotoRecView.setFocusable(false);

        // Converts 2 dp to pixels. At density 3.0 this is 6.0, which is truncated to 6 pixels on
        // each side.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        
        mPhotoRecView.setPadding((int)px,(int)px,(int)px,(int)px);

        mPhotosRecAdapter = new RecyclerViewImageAdapter(this, mPhotos);
        mPhotosRecAdapter.setClickListener(new RecyclerViewImageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The item is taken from mPhotos by position. Nothing happens while no file has
                // been assigned to it.
                DsBitmapWithMetadata m = mPhotos.get(position);
                if(m.getFile() != null){

                    // The file path is assigned in processAttachmentOnline before the full
                    // download, so the file may not be on disk yet.
                    if (m.getFile().exists()) {


                        // FileProvider builds a content URI whose authority is the package name;
                        // getUriForFile throws unless a provider with that authority is declared.
                        Uri uri = FileProvider.getUriForFile(SplashActivity.getInstance(), getPackageName(), m.getFile());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        String mimeType = null;

                        // FileProvider URIs use the content scheme, so this branch is the one
                        // taken. The resolver's MIME type is turned back into an extension, for
                        // example application/pdf into pdf.
                        if(Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)){
                            ContentResolver cR = getContentResolver();
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            mimeType = mime.getExtensionFromMimeType(cR.getType(uri));
                        } else {
                            File mFile = new File(Objects.requireNonNull(uri.getPath()));

                            //get the file type ie: .jpg, .doc
                            String fileHandle = Uri.fromFile(mFile).toString();
                            mimeType = MimeTypeMap.getFileExtensionFromUrl(fileHandle);
                        }

                        if(mimeType != null){
                            if (mimeType.contains("doc") || mimeType.contains("docx")) {
                                // Word document
                                intent.setDataAndType(uri, "application/msword");
                            } else if(mimeType.contains("pdf")) {
                                // PDF file
                                intent.setDataAndType(uri, "application/pdf");
                            } else if(mimeType.contains("ppt") || mimeType.contains("pptx")) {
                                // Powerpoint file
                                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                            } else if(mimeType.contains("xls") || mimeType.contains("xlsx")) {
                                // Excel file
                                intent.setDataAndType(uri, "application/vnd.ms-excel");
                            } else if(mimeType.contains("zip") || mimeType.contains("rar")) {
                                // zip and rar share one branch, and the ternary picks the type
                                // from which of the two matched.
                                intent.setDataAndType(uri, mimeType.contains("zip") ? "application/zip" : "application/x-rar-compressed");
                            } else if(mimeType.contains("gif")) {
                                // GIF file
                                intent.setDataAndType(uri, "image/gif");
                            } else if(mimeType.contains("jpg") || mimeType.contains("jpeg") || mimeType.contains("png")) {
                                // JPG or PNG file
                                intent.setDataAndType(uri, "image/jpeg");
                            } else if(mimeType.contains("txt")) {
                                // Text file
                                intent.setDataAndType(uri, "text/plain");
                            } else {
                                intent.setDataAndType(uri, "*/*");
                            }
                        }

                        // Lets the chosen app read the content URI. setFlags replaces any flags
                        // already on the intent.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Log.i("VIEW PHOTO", m.getFile().getAbsolutePath());

                        // A chooser is shown every time rather than going straight to a default
                        // app.
                        startActivity(Intent.createChooser(intent, "Fail lampiran"));

                    } else {
                        // Shown when the full file has not been written yet;
                        // TaskDownloadFullAttachment writes it.
                        MyToast mt = new MyToast(FeedbackDetailActivity.this);
                        mt.show("File not exists!","The file is probably still downloading.");
                    }
                }
            }
        });

        // The grid is visible from setup onward, even while it has no cells.
        mPhotoRecView.setAdapter(mPhotosRecAdapter);
        mPhotoRecView.setVisibility(View.VISIBLE);
    }

    /**
     * Populate the attachment photos grid <br>
     * The attachment files are stored in local storage as soon as they are downloaded.
     */
    private void populateAttachmentViews() {
        // Nothing to show until an attachment list has loaded; no task is started either.
        if (mAttachments == null) {
            return;
        }

        // The attachment section is hidden only when the list is empty.
        if(mAttachments.size() == 0){
            clAttachment.setVisibility(View.GONE);
        } else {
            clAttachment.setVisibility(View.VISIBLE);
        }

        // Placeholders are built only while the device is online. Offline, the grid is left as it
        // is, but the thumbnail task below still starts.
        if (Connectivity.isDeviceOnline()) {
            // The grid holds more items than there are attachments, so start over.
            if(mPhotos.size() > mAttachments.size()){
                // prevSize is read before clear so that the removal notice covers every old cell.
                int prevSize = mPhotosRecAdapter.getItemCount();
                mPhotos.clear();
                mPhotosRecAdapter.notifyItemRangeRemoved(0,prevSize);
            }


            Bitmap bitmap;
            // Placeholders carry only an attachment id, a description and the generic attach icon;
            // refreshPhotoGridSmart later matches them by attachment id. For example, 3
            // attachments give 3 placeholder cells and a span count of 4.
            if(mPhotos.size() == 0 && mAttachments.size() > 0){
                bitmap = Utils.getBitmapFromDrawableId(R.drawable.ic_attach_file_black_24dp);

                for (DsAttachment a : mAttachments) {
                    DsBitmapWithMetadata m = new DsBitmapWithMetadata();

                    m.setAttachmentId(a.getAttachmentId());
                    m.setDescription(a.getAttachmentDescription());
                    m.setThumbnail(bitmap);

                    mPhotos.add(m);
                }

                GridLayoutManager layoutManager = (GridLayoutManager) mPhotoRecView.getLayoutManager();
                if(layoutManager != null)
                    layoutManager.setSpanCount(mPhotos.size()+1);

                mPhotosRecAdapter.notifyDataSetChanged();
            }

        }

        // A new task starts only when none exists or the last one has FINISHED; while one is
        // running, this call starts nothing.
        if (mTaskProcessAttachmentView == null) {
            mTaskProcessAttachmentView = new TaskProcessAttachmentView();


            mTaskProcessAttachmentView.executeAsync()
                            .thenAccept(r -> {
                                // Takes back the count that the task's constructor added. A
                                // cancelled run skips thenAccept and reaches exceptionally with a
                                // cancellation exception.
                                showProgress(false, "LOAD ATTACHMENT");
                            })
                            .exceptionally(ex -> {
                                Sentry.captureException(ex);
                                return null;
                            });


        } else if(mTaskProcessAttachmentView.getStatus() == mTaskProcessAttachmentView.FINISHED){
            mTaskProcessAttachmentView = new TaskProcessAttachmentView();

            mTaskProcessAttachmentView.executeAsync()
                    .thenAccept(r -> {
                        showProgress(false, "LOAD ATTACHMENT");
                    })
                    .exceptionally(ex -> {
                        Sentry.captureException(ex);
                        return null;
                    });
        }
    }


    /**
     * Same as showProgress(show, tag) with an empty tag.
     */
    private void showProgress(final boolean show) {
        showProgress(show, "");
    }


    private void showProgress(final boolean show, final String tag) {

        // Everything below runs on the UI thread, so the counter and the bar change there whether
        // the caller is the UI thread or a task thread.
        runOnUiThread(() -> {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // START - SHOW PROGRESS
            if(show)
            {
                // For example, two tasks starting raise the count to 2; the bar hides only after
                // both have stopped.
                mRunningBgTasks++;
                Log.d("iSAINS", "Running BGT " + mRunningBgTasks + " START [ "+tag+" ]");
            }
            // STOP - SHOW PROGRESS
            else
            {
                mRunningBgTasks--;
                Log.d("iSAINS", "Running BGT " + mRunningBgTasks + " STOP [ "+tag+" ]");
                // Clamped after the decrement, so extra stop calls cannot leave a negative count;
                // for example, one start followed by two stops ends at 0.
                if(mRunningBgTasks < 0) mRunningBgTasks = 0;
            }
            Log.d("iSAINS", "Running BGT " + mRunningBgTasks);


            int alphaInt = 1;
            // The count decides whether the bar is visible and whether it fades to alpha 1 or 0.
            if(mRunningBgTasks < 1)
            {
                mProgressBar.setVisibility(View.INVISIBLE);
                alphaInt = 0;
            }
            else
            {
                mProgressBar.setVisibility(View.VISIBLE);
                alphaInt = 1;
            }

            mProgressBar.animate().setDuration(shortAnimTime).alpha(
                    alphaInt).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the fade ends, the listener sets visibility from this call's show flag.
                    mProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
        });
    }

    /**
     * Updates only the affected cell of the photos grid instead of reloading the whole list
     * with {@link RecyclerViewImageAdapter#notifyDataSetChanged()}, which would clear the list state.
     * The photo is replaced if it is already in the grid, otherwise it is added.
     */
    private void refreshPhotoGridSmart(Long localId, DsBitmapWithMetadata m) {
        // The thumbnail task calls this from its own thread. mPhotos is looked up and changed on
        // the UI thread, where the adapter reads it, and a cancelled task changes nothing.
        runOnUiThread(() -> {
            if (isTaskProcessAttachmentCancelled()) return;

            // getItemPosition looks the item up by local id. Placeholders from
            // populateAttachmentViews are not given a local id, so they are found by attachment id
            // instead.
            Integer itemPosition = mPhotosRecAdapter.getItemPosition(localId);

            if (itemPosition == null) {
                if(m.getAttachmentId() != null)
                    itemPosition = mPhotosRecAdapter.getItemPositionByAttachmentId(m.getAttachmentId());
            }

            // Changing PHOTO
            if (itemPosition != null) {
                mPhotos.set(itemPosition, m);

                mPhotosRecAdapter.notifyItemChanged(itemPosition);
            }
            // ADDING PHOTO
            else {
                // Both branches give mPhotos.size(), the index the new item will take; for
                // example, 0 for an empty list.
                Integer addChangedPosition = mPhotos.size() == 0 ? 0 : mPhotos.size();

                mPhotos.add(m);

                // The span count follows the item count, as in populateAttachmentViews.
                GridLayoutManager layoutManager = (GridLayoutManager) mPhotoRecView.getLayoutManager();
                if(layoutManager != null)
                    layoutManager.setSpanCount(mPhotos.size()+1);

                mPhotosRecAdapter.notifyItemInserted(addChangedPosition);
            }
        });
    }

    /**
     * Returns false when no task exists, so refreshPhotoGridSmart then applies its updates.
     */
    private boolean isTaskProcessAttachmentCancelled() {
        if (mTaskProcessAttachmentView != null) {
            return mTaskProcessAttachmentView.isCancelled();
        }

        return false;
    }

    /**
     * To loop the attachment-arrayList <br>
     * Downloads each attachment's low quality thumbnail from the server into the List,
     * then starts {@link TaskDownloadFullAttachment}.
     */
    private class TaskProcessAttachmentView {
        private CompletableFuture<Void> completableFuture;
        /**
         * Set by cancel and read between attachments and at the end of executeAsync.
         */
        private boolean isCancelled = false;
        /**
         * Values for taskStatus. It starts at STARTED (0) and becomes FINISHED (1) when a run
         * ends, whatever its outcome.
         */
        public int STARTED = 0, FINISHED = 1;
        private int taskStatus = 0;

        /**
         * Each instance adds one to mRunningBgTasks; the completion handler in
         * populateAttachmentViews takes it back.
         */
        TaskProcessAttachmentView(){
            showProgress(true);
        }

        /**
         * Executes the task asynchronously
         */
        public CompletableFuture<Void> executeAsync() {
            CompletableFuture<Void> future = new CompletableFuture<>();

            // A new single-thread executor for each run; the shutdown in finally lets its thread
            // end once this one job is done.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    doInBackground();
                    // A cancelled run cancels the future instead of completing it, so anything
                    // chained on it receives a CancellationException.
                    if (!isCancelled) {
                        future.complete(null);
                    } else {
                        future.cancel(true);
                    }
                } catch (Exception e) {
                    future.completeExceptionally(e);
                } finally {
                    executor.shutdown();

                    // Set whether the run completed, was cancelled or threw, which lets
                    // populateAttachmentViews start another.
                    taskStatus = FINISHED;
                }
            });

            return future;
        }

        /**
         * Sets the flag, and cancels completableFuture when it has been set; the loop stops at its
         * next check.
         */
        public void cancel() {
            isCancelled = true;

            if (completableFuture != null) {
                completableFuture.cancel(true);
            }
        }

        /**
         * Returns the status of the task.
         */
        public int getStatus() {
            return this.taskStatus;
        }

        /**
         * Runs on the executor thread.
         */
        private void doInBackground(Void... voids) {
            processAttachments();
        }

        /**
         * Loop into the attachment list, process it and then start downloading the full attachments.
         */
        private void processAttachments() {
            // Thumbnails are fetched one after another on this thread, with a cancel check before
            // each one.
            if(mAttachments != null) {
                for (DsAttachment a : mAttachments) {
                    // Checks the task currently held by the activity's field.
                    if (mTaskProcessAttachmentView != null && mTaskProcessAttachmentView.isCancelled()) {
                        break;
                    }

                    processAttachmentOnline(a);
                }

                // Retrieve full attachments. Started on the UI thread after the grid updates
                // posted above, so the download finds the items that replaced the placeholders.
                runOnUiThread(() -> {
                    // The download task gets the same attachment list this loop used, and its
                    // completion calls showProgress(false).
                    mTaskDownloadFullAttachment = new TaskDownloadFullAttachment(mAttachments);

                    mTaskDownloadFullAttachment.executeAsync()
                            .thenAccept(r -> {
                                showProgress(false);
                            })
                            .exceptionally(ex -> {
                                Sentry.captureException(ex);
                                return null;
                            });
                });
            } else {
                // Without a list, no thumbnails are fetched and no full download starts.
                Log.d("iSAINS","mAttachment is null");
            }
        }

        /**
         * Downloads one attachment's thumbnail on the calling thread, builds the grid item with
         * the full file's expected path and hands the item to refreshPhotoGridSmart.
         */
        private void processAttachmentOnline(final DsAttachment a) {
            String url = "https://helpdesk.example/servicedeskv2/utils/getattachment?full=0&raw=true&id=" + a.getAttachmentId();
            Long localId = a.getLocalId();

            // The cell's spinner is on only around the blocking download below.
            mPhotosRecAdapter.toggleProgressStatusByAttachmentId(a.getAttachmentId(), true);

            // For example, ticket 42 and attachment 7 give "TID_42_AID_7.jpg", whatever the
            // attachment's real type.
            String filename = "TID_" + mTicketId + "_AID_" +  a.getAttachmentId() + ".jpg";

            File file = new HttpUtils().downloadToFile(url, "isains_thumb/" + filename);
            mPhotosRecAdapter.toggleProgressStatusByAttachmentId(a.getAttachmentId(), false);

            // A failed download leaves the placeholder cell as it was.
            if(file == null){
                return;
            }

            DsBitmapWithMetadata m = new DsBitmapWithMetadata();

            // Construct Local URL
            String localFilename = "TID" + mTicketId + "_AID_" + a.getAttachmentId() + Utils.getFileExtension(new File(a.getFilename()), true);
            // The full file's expected path under the app's files directory. It matches the
            // non-image name in TaskDownloadFullAttachment, and setting it now makes a tap report
            // that the file is still downloading until it exists.
            File localFile = new File(SplashActivity.getInstance().getFilesDir().getAbsolutePath() + "/" + "isains" + "/" + localFilename);

            // Image and application types both decode the downloaded thumbnail as a bitmap; any
            // other type shows the file_outline icon.
            if(a.getContentType().trim().startsWith("image")){
                m.setThumbnail(Utils.getBitmapFromFile(file));
                m.setFileThumb(file);

            } else if(a.getContentType().trim().startsWith("application")){
                m.setThumbnail(Utils.getBitmapFromFile(file));
                m.setFileThumb(file);
            } else {
                m.setThumbnail(Utils.getBitmapFromDrawableId(R.drawable.file_outline));
                m.setFileThumb(new File("fb_thum/" + file));
            }
            m.setAttachmentId(a.attachmentId);
            m.setFile(localFile);

            m.setLocalId(localId);
            m.setDescription(a.getAttachmentDescription());

            // Replaces the matching placeholder with this item, or appends it if nothing matches.
            refreshPhotoGridSmart(localId, m);
        }

        public boolean isCancelled() {
            return isCancelled;
        }
    }

    /**
     * Instead of download the high quality attachment on the go, we download all of the
     * attachment using this background task and run it after executed {@link TaskProcessAttachmentView}
     */
    private class TaskDownloadFullAttachment {
        /**
         * Set by executeAsync so that cancel() can cancel the future it returned.
         */
        private CompletableFuture<Void> completableFuture;
        private boolean isCancelled = false;
        /**
         * The attachment list this task downloads, fixed when it is constructed.
         */
        final List<DsAttachment> attachments;

        TaskDownloadFullAttachment(List<DsAttachment> attachments) {
            this.attachments = attachments;
        }

        /**
         * Executes the task asynchronously
         */
        public CompletableFuture<Void> executeAsync() {
            completableFuture = new CompletableFuture<>();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // Every cell's spinner is switched on before any download. Each is switched
                    // off once its attachment is downloaded or skipped.
                    for (DsAttachment a : attachments) {
                        mPhotosRecAdapter.toggleProgressStatusByAttachmentId(a.getAttachmentId(), true);
                    }
                    doInBackground();
                    if (!isCancelled) {
                        completableFuture.complete(null);
                    } else {
                        completableFuture.cancel(true);
                    }
                } catch (Exception e) {
                    completableFuture.completeExceptionally(e);
                } finally {
                    executor.shutdown();
                }
            });
            return completableFuture;
        }

        private void doInBackground() {
            // Offline or already cancelled: nothing is downloaded, and every spinner is switched
            // off.
            if (Connectivity.isDeviceOnline() && !this.isCancelled()) {

                for (DsAttachment a : attachments) {
                    // On cancel, every spinner is switched off, not only those still waiting, and
                    // the loop stops.
                    if (isCancelled()) {
                        for (DsAttachment attachment : attachments) {
                            mPhotosRecAdapter.toggleProgressStatusByAttachmentId(attachment.getAttachmentId(), false);
                        }
                        break;
                    }

                    // An attachment without an id is skipped after its spinner is switched off.
                    if(a.getAttachmentId()==null) {
                        mPhotosRecAdapter.toggleProgressStatusByAttachmentId(a.getAttachmentId(), false);
                        continue;
                    }

                    // A local copy is reused only when it exists and its MD5 matches fileHash;
                    // otherwise it is downloaded again.
                    if (a.localFilePath != null) {
                        // check md5
                        File file = new File(a.localFilePath);
                        if (file.exists() && MD5.checkMD5(a.getFileHash(), file)) {
                            // Mark the progress bar is done.
                            mPhotosRecAdapter.toggleProgressStatusByAttachmentId(a.getAttachmentId(), false);
                            continue;
                        }
                    } else {
                        // With no local path, the spinner is reset by local id and the download
                        // still goes ahead.
                        Log.d("iSAINS", "AID" + a.attachmentId + " is NULL");
                        mPhotosRecAdapter.toggleProgressStatus(a.getLocalId(), false);
                    }

                    String url = "https://helpdesk.example/servicedeskv2/utils/getattachment?full=1&raw=true&id=" + a.getAttachmentId();

                    // Images are loaded through Glide and saved compressed. Other types are saved
                    // as downloaded, under the same name processAttachmentOnline gave the local
                    // file.
                    if (a.getContentType().trim().startsWith("image")) {
                        Bitmap bitmap = HttpUtils.loadBitmapUsingGlide(url);
                        File file = Utils.saveCompressedBitmapToFile(FeedbackDetailActivity.this,"isains", "TID_" + mTicketId + "_AID_" + a.getAttachmentId(), bitmap);

                        if (file != null) {
                            DsBitmapWithMetadata matched = null;

                            // Look up the item held by the grid so the file is set on it
                            for (DsBitmapWithMetadata p : mPhotos) {
                                // Matching by attachment id finds the grid item that replaced the
                                // placeholder. Setting its file is what lets a tap open it.
                                if (p.getAttachmentId().equals(a.getAttachmentId())) {
                                    matched = p;
                                    break;
                                }
                            }

                            if (matched != null) {
                                matched.setFile(new File(file.getPath()));
                                Log.d("iSAINS", "Task execute AID " + a.getAttachmentId() + "[" + file + "]");
                            }
                        }

                    } else {
                        String filename = "TID" + mTicketId + "_AID_" + a.getAttachmentId() + Utils.getFileExtension(new File(a.getFilename()), true);
                        File file = new HttpUtils().downloadToFile(url, "isains/" + filename);

                        if (file != null) {
                            DsBitmapWithMetadata matched = null;

                            // Look up the item held by the grid so the file is set on it
                            for (DsBitmapWithMetadata p : mPhotos) {
                                if (p.getAttachmentId().equals(a.getAttachmentId())) {
                                    matched = p;
                                    break;
                                }
                            }

                            if (matched != null) {
                                matched.setFile(new File(file.getAbsolutePath()));
                                Log.d("iSAINS", "Task execute AID " + a.getAttachmentId() + "[" + file.getAbsolutePath() + "]");
                            }
                        }
                    }

                    // Mark the progress bar is done.
                    mPhotosRecAdapter.toggleProgressStatusByAttachmentId(a.getAttachmentId(), false);
                }
            } else {
                for (DsAttachment a : attachments) {
                    mPhotosRecAdapter.toggleProgressStatusByAttachmentId(a.getAttachmentId(), false);
                }
            }

        }

        private boolean isCancelled() {
            return isCancelled;
        }

        /**
         * showProgress(false) runs at once. The flag stops the loop before its next attachment, so
         * a download already in progress still finishes.
         */
        public void cancel() {
            showProgress(false);
            isCancelled = true;

            if (completableFuture != null) {
                completableFuture.cancel(true);
            }
        }
    }
}
