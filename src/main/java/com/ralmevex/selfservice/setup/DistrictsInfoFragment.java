/*
 * Runs a setup-wizard step that loads the user's district choices from the server, shows them on
 * seven switches and, on Next, posts the switch states back before the stepper may advance.
 * onCreateView starts the fetch, whose response fills mInfoDistrict; checkDistrictInfo later
 * creates or overwrites that same list from the switches and hands it to setDistrictInfo. After
 * the server accepts the save, the list replaces the stored districts on a worker thread and each
 * district's messaging topic is subscribed or unsubscribed. Both requests put the user id in the
 * query and the token in a header, skip the cache and share one retry policy.
 */
package com.ralmevex.selfservice.setup;

import static com.ralmevex.selfservice.SplashActivity.mUser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsInfoDistrict;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import io.sentry.Sentry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BlockingStep so Next is held until the server confirms the save; verifyStep always
 * returns null, so the hold comes from the callback being called only on success.
 */
public class DistrictsInfoFragment extends Fragment implements BlockingStep
{
    /*  District list  */
    private List<DsInfoDistrict> mInfoDistrict = null;

    /*  Components  */
    private SwitchMaterial district0 = null;
    /**
     * Switch districtN shows and sets the entry at index N of mInfoDistrict, so the seven switches
     * must stay in list order 0 to 6.
     */
    private SwitchMaterial district1 = null;
    private SwitchMaterial district2 = null;
    private SwitchMaterial district3 = null;
    private SwitchMaterial district4 = null;
    private SwitchMaterial district5 = null;
    private SwitchMaterial district6 = null;

    /**
     * Shown when either request is built and hidden in both the response and error listeners.
     */
    private ProgressBar simpleProgressBar = null;

    public DistrictsInfoFragment()
    {
        /*  Required empty public constructor    */
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_districts_info,
                container, false);

        //  Components
        district0 = view.findViewById(R.id.district0);
        district1 = view.findViewById(R.id.district1);
        district2 = view.findViewById(R.id.district2);
        district3 = view.findViewById(R.id.district3);
        district4 = view.findViewById(R.id.district4);
        district5 = view.findViewById(R.id.district5);
        district6 = view.findViewById(R.id.district6);

        simpleProgressBar = view.findViewById(R.id.simpleProgress0);

        /*  Fetch Data  */
        FragmentActivity activity = getActivity();

        // mUser is a static from SplashActivity; when it is null the fetch is skipped, so the
        // switches keep their layout defaults and mInfoDistrict stays null until Next.
        if(mUser != null && activity != null && isAdded())
        {
            // The request runs asynchronously, so this method returns the view before any switch
            // is set from the response.
            SingletonRequest.getInstance(activity).addToRequestQueue(getDistrictInfo());
        }

        return view;
    }

    /*  Step View   */
    @Override
    public void onSelected()
    {
    }

    @Override
    public VerificationError verifyStep()
    {
        /*  Return null to allow move to next view   */
        return null;
    }

    @Override
    public void onError(VerificationError verificationError)
    {
    }

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback)
    {
        // The callback is not called here; it is called later from the save response, and only
        // when the server reports success.
        this.checkDistrictInfo(callback);
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback)
    {
        // Completing needs no server round trip from this step.
        callback.complete();
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback)
    {
        callback.goToPrevStep();
    }

    /**
     * Builds but does not enqueue the fetch; the caller adds it to the shared queue. It shows the
     * progress bar as a side effect, so it must run after simpleProgressBar has been looked up.
     */
    private JsonObjectRequest getDistrictInfo()
    {
        /*  URL */
        String url = "https://apps.selfservice.example/selfsvc/modules/apps/api/get_district_info.jsp?" + new Uri.Builder()
                .appendQueryParameter("uuid", mUser.getUserUid()).build().getQuery();

        simpleProgressBar.setVisibility(View.VISIBLE);

        /*  Request  */
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response ->
        {
            // 9 means an error to report, 1 success and 8 a null response; 8 matches neither
            // branch below, so only the progress bar is hidden.
            int processCommand = 9;
            String authResult, infoDistricts;

            if (response == null)
            {
                processCommand = 8;
            }
            else
            {
                try
                {
                    // authResult holds a JSON object encoded as a string, so it is parsed a second
                    // time; a missing key or malformed text throws JSONException.
                    authResult = response.getString("authResult");
                    JSONObject jobAuthResult = new JSONObject(authResult);
                    // Comparing the string form accepts both a boolean true and the text "true";
                    // any other value leaves processCommand at 9, which shows the alert.
                    if (jobAuthResult.get("isSuccess").toString().equals("true"))
                    {
                        processCommand = 1;

                        /*  Repeatable Fields */
                        Type listType = new TypeToken<ArrayList<DsInfoDistrict>>() {}.getType();
                        Gson gson = GsonParser.getGsonParser();
                        // The district list is read as a string and decoded by Gson into a list of
                        // DsInfoDistrict that replaces mInfoDistrict.
                        infoDistricts = response.getString("infoDistricts");

                        /*  Get List    */
                        mInfoDistrict = gson.fromJson(infoDistricts, listType);
                    }
                }
                catch(JSONException e)
                {
                    // Set again so a parse failure ends in the alert even when it happens after
                    // processCommand was already set to 1.
                    processCommand = 9;
                    Sentry.captureException(e);
                }
            }

            /*  Evaluate process command  */
            if (processCommand == 9)
            {
                FragmentActivity activity = getActivity();

                if(activity != null && isAdded())
                {
                    Toast.makeText(activity, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                }
            }
            else if (processCommand == 1)
            {
                /*  Render district info    */
                if(mInfoDistrict.size() >= 7)
                {
                    // A district is on when isSelected is above zero, so a value of 2 also shows
                    // as checked; a list shorter than seven leaves every switch unchanged.
                    district0.setChecked(mInfoDistrict.get(0).getIsSelected() > 0);
                    district1.setChecked(mInfoDistrict.get(1).getIsSelected() > 0);
                    district2.setChecked(mInfoDistrict.get(2).getIsSelected() > 0);
                    district3.setChecked(mInfoDistrict.get(3).getIsSelected() > 0);
                    district4.setChecked(mInfoDistrict.get(4).getIsSelected() > 0);
                    district5.setChecked(mInfoDistrict.get(5).getIsSelected() > 0);
                    district6.setChecked(mInfoDistrict.get(6).getIsSelected() > 0);
                }
            }

            // Runs after every outcome of the response, including the null case.
            simpleProgressBar.setVisibility(View.GONE);

        }, error ->
        {
            FragmentActivity activity = getActivity();
            // An error with a response shows its status code after the network alert; a timeout
            // gets its own message, and other errors without a response show nothing.
            if (error.networkResponse != null && activity != null && isAdded())
            {
                Toast.makeText(activity, getString(R.string.alertNetwork1) +
                        error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError && activity != null && isAdded())
            {
                Toast.makeText(activity, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }

            simpleProgressBar.setVisibility(View.GONE);
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                // Read when Volley sends the request, so mUser must still be non-null at that
                // point, not only when the request was built.
                headers.put("X-Web-Token", mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };

        /*  Set Request Policy  */
        request.setShouldCache(false);
        // Timeout and retry count come from CsGeneral, with Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Makes sure mInfoDistrict has seven entries, copies the switch states into it and sends it.
     * When nothing was fetched, seven defaults are created with ids "0" to "6" and isSelected 1,
     * which the switches then overwrite. A list of one to six entries skips saving and sending, so
     * callback is not called.
     */
    private void checkDistrictInfo(final StepperLayout.OnNextClickedCallback callback)
    {
        if(mInfoDistrict == null)
        {
            int max = 7;
            mInfoDistrict = new ArrayList<>();
            for(int index = 0; index < max; index++)
            {
                DsInfoDistrict districtInfo = new DsInfoDistrict();
                districtInfo.setDistrictId(String.valueOf(index));
                districtInfo.setIsSelected(1);
                mInfoDistrict.add(districtInfo);
            }
        }

        // An empty fetched list gets the same seven defaults, so both the null and the empty case
        // end with seven entries.
        if(mInfoDistrict.size() == 0)
        {
            int max = 7;
            for(int index = 0; index < max; index++)
            {
                DsInfoDistrict districtInfo = new DsInfoDistrict();
                districtInfo.setDistrictId(String.valueOf(index));
                districtInfo.setIsSelected(1);
                mInfoDistrict.add(districtInfo);
            }
        }

        // Example: with district2 off and the others on, entries 0 to 6 get isSelected 1, 1, 0, 1,
        // 1, 1, 1.
        if(mInfoDistrict.size() >= 7)
        {
            /*  Save district info  */
            mInfoDistrict.get(0).setIsSelected((district0.isChecked()) ? 1 : 0);
            mInfoDistrict.get(1).setIsSelected((district1.isChecked()) ? 1 : 0);
            mInfoDistrict.get(2).setIsSelected((district2.isChecked()) ? 1 : 0);
            mInfoDistrict.get(3).setIsSelected((district3.isChecked()) ? 1 : 0);
            mInfoDistrict.get(4).setIsSelected((district4.isChecked()) ? 1 : 0);
            mInfoDistrict.get(5).setIsSelected((district5.isChecked()) ? 1 : 0);
            mInfoDistrict.get(6).setIsSelected((district6.isChecked()) ? 1 : 0);

            /*  Send district info to server */
            FragmentActivity activity = getActivity();

            // The save is queued only while the fragment is attached and a user exists; otherwise
            // the step stays where it is.
            if(activity != null && isAdded() & mUser != null)
            {
                SingletonRequest.getInstance(activity).addToRequestQueue(
                        setDistrictInfo(callback));
            }
        }
    }

    /**
     * Builds the save request from the first seven entries of mInfoDistrict, so the list needs at
     * least seven; each isSelected goes into d0 to d6 as decimal text, e.g. d2=0 for an unchecked
     * third switch.
     */
    private JsonObjectRequest setDistrictInfo(final StepperLayout.OnNextClickedCallback callback)
    {
        /*  URL */
        String url = "https://apps.selfservice.example/selfsvc/modules/apps/api/set_district_info.jsp?" + new Uri.Builder()
                .appendQueryParameter("uuid", mUser.getUserUid())
                .appendQueryParameter("d0", mInfoDistrict.get(0).getIsSelected().toString())
                .appendQueryParameter("d1", mInfoDistrict.get(1).getIsSelected().toString())
                .appendQueryParameter("d2", mInfoDistrict.get(2).getIsSelected().toString())
                .appendQueryParameter("d3", mInfoDistrict.get(3).getIsSelected().toString())
                .appendQueryParameter("d4", mInfoDistrict.get(4).getIsSelected().toString())
                .appendQueryParameter("d5", mInfoDistrict.get(5).getIsSelected().toString())
                .appendQueryParameter("d6", mInfoDistrict.get(6).getIsSelected().toString())
                .build().getQuery();

        simpleProgressBar.setVisibility(View.VISIBLE);

        /*  Request  */
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, response ->
        {
            int processCommand = 9;
            String authResult;

            if (response == null)
            {
                processCommand = 8;
            }
            else
            {
                try
                {
                    authResult = response.getString("authResult");
                    JSONObject jobAuthResult = new JSONObject(authResult);
                    // Only success updates the local store and advances; a false isSuccess or a
                    // parse error leaves processCommand at 9 and shows the alert instead.
                    if (jobAuthResult.get("isSuccess").toString().equals("true"))
                    {
                        // The database update is started without waiting, so goToNextStep below
                        // runs while it may still be in progress.
                        processCommand = 1;

                        /*  Update database  */
                        executeUpdateDbTask(mInfoDistrict);
                    }
                }
                catch(JSONException e)
                {
                    Sentry.captureException(e);
                }
            }

            /*  Evaluate process command    */
            if (processCommand == 9)
            {
                FragmentActivity activity = getActivity();

                if(activity != null && isAdded())
                {
                    Toast.makeText(activity, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                }
            }
            else if (processCommand == 1)
            {
                /*  Go to next  */
                callback.goToNextStep();
            }

            simpleProgressBar.setVisibility(View.GONE);

        }, error ->
        {
            FragmentActivity activity = getActivity();
            if (error.networkResponse != null && activity != null && isAdded())
            {
                Toast.makeText(activity, getString(R.string.alertNetwork1) +
                        error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
            }
            if (error instanceof TimeoutError && activity != null && isAdded())
            {
                Toast.makeText(activity, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
            }

            simpleProgressBar.setVisibility(View.GONE);
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");

                return headers;
            }
        };

        /*  Set Request Policy  */
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Starts the background replacement of stored districts and topic subscriptions for this list,
     * only while the fragment is attached.
     */
    private void executeUpdateDbTask(List<DsInfoDistrict> list)
    {
        FragmentActivity activity = getActivity();

        if(activity != null && isAdded())
        {
            // A success result goes to thenAccept; an exception thrown in the worker skips it and
            // is reported to Sentry instead.
            new TaskUpdateDb(list, activity).executeAsync()
                    .thenAccept(result ->
                    {
                        if (result == 1)
                        {
                            System.out.println("Update database successful");
                        }
                        else if(result == 9)
                        {
                            Toast.makeText(activity, "Oops, error occurred during processing apps command",
                                    Toast.LENGTH_LONG).show();
                        }
                        else if(result == 8)
                        {
                            Toast.makeText(activity, "Oops, unable to connect to server. Please check your connection",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .exceptionally(throwable ->
                    {
                        Sentry.captureException(throwable);
                        // The chained future is of type Void, so null is the only value to return.
                        return null;
                    });
        }
    }

    /*  Async task  */
    public static class TaskUpdateDb
    {
        /**
         * Holds the list passed in, not a copy, so changes made to mInfoDistrict before the worker
         * runs are seen by it.
         */
        private final AppDatabase db;
        private final List<DsInfoDistrict> mInfo;

        public TaskUpdateDb(List<DsInfoDistrict> list, Activity activity)
        {
            this.mInfo = list;
            this.db = Db.getInstance(activity);
        }

        /**
         * Returns at once; the future completes with 1 once doInBackground finishes, or
         * exceptionally with whatever it threw.
         */
        public CompletableFuture<Integer> executeAsync()
        {
            CompletableFuture<Integer> future = new CompletableFuture<>();

            // A new single-thread executor per call keeps the database and messaging work off the
            // calling thread; it is shut down after its one task.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() ->
            {
                try
                {
                    doInBackground();
                    future.complete(1);
                }
                catch (Exception e)
                {
                    future.completeExceptionally(e);
                }
                finally
                {
                    // Runs after success and failure alike, before the worker thread ends.
                    Db.CloseDb();
                }
            });
            // shutdown lets the one queued task finish and then ends the thread, so no idle
            // executor is left behind.
            executor.shutdown();

            return future;
        }

        /**
         * Clears every stored district one by one and then inserts each entry of mInfo, so
         * afterwards the table holds this list.
         */
        private void doInBackground()
        {
            /*  Delete all stored districts before inserting the new list  */
            List<DsInfoDistrict> delete = this.db.infoDistrictDao().getInfoDistricts();
            for(DsInfoDistrict item : delete)
            {
                this.db.infoDistrictDao().delete(item);
            }

            /*  Insert new list   */
            for(DsInfoDistrict item : mInfo)
            {
                // The topic name is "district" plus the id, e.g. id "3" gives district3;
                // isSelected 0 unsubscribes and any other value subscribes.
                this.db.infoDistrictDao().insert(item);

                /*  Update firebase topic subscriptions  */
                if(item.getIsSelected() == 0)
                {
                    FirebaseMessaging.getInstance().
                            unsubscribeFromTopic("district" + item.getDistrictId());
                }
                else
                {
                    FirebaseMessaging.getInstance().
                            subscribeToTopic("district" + item.getDistrictId());
                }
            }
        }
    }
}
