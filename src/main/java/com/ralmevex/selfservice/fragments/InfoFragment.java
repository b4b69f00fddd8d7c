/*
 * Shows a three-tab pager of alert, announcement and news lists, and fills all three from a single
 * POST request. The child-fragment adapter is built once in onCreate and refilled with exactly
 * three pages in each onCreateView. Its page order (alert 0, announcement 1, news 2) is what the
 * casts in the page listener and the response handler rely on. onResume queues the request built
 * by getAlertInfo. On success, the response handler stores the parsed lists in fields and pushes
 * them into the pages, and the page listener pushes the stored lists again whenever the user
 * switches tabs. The progress bar is shown when the request is built and hidden in both the
 * success and the error callback.
 */
package com.ralmevex.selfservice.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.adapter.InfoAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAlertMessage;
import com.ralmevex.selfservice.ds.DsAnnouncement;
import com.ralmevex.selfservice.ds.DsNews;
import com.ralmevex.selfservice.utils.General;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends Fragment {
    // LOCALS
    private List<DsAlertMessage> listAlerts;
    /**
     * These fields hold the latest lists from a successful response, so the page listener can hand
     * them to pages that are selected later. They stay null until a response reaches result 1.
     */
    private List<DsAnnouncement> listAnnouncement;
    private List<DsNews> listNews;

    //SECTION UI
    private InfoAdapter adapter;
    private TabLayout tabLayout;
    /**
     * Bound in onCreateView. showProgress uses it without a check, so the request must only be
     * built after the view exists, as onResume guarantees.
     */
    private ProgressBar mProgressBar1;

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so the same adapter and child fragment manager
        // outlive a rebuilt view; onCreateView only resets its pages.
        adapter = new InfoAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        tabLayout = rootView.findViewById(R.id.tab_info);
        ViewPager viewPager = rootView.findViewById(R.id.view_pager_info);
        mProgressBar1 = rootView.findViewById(R.id.pb_chart1);

        // On a view rebuild the adapter still holds the previous three pages. Clearing first keeps
        // the count at three, so positions 0 to 2 keep matching the casts in the listener and the
        // response handler.
        if (adapter.getCount() > 0) {
            adapter.clearFragment();
        }

        adapter.addFragment(new AlertListFragment(), "Alert");
        adapter.addFragment(new AnnouncementListFragment(), "Announcement");
        adapter.addFragment(new NewsListFragment(), "News");

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager because that call creates the tabs whose icons are set
        // here.
        setupTabIcons();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position,
                                       final float positionOffset,
                                       final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Only case 2 has a break, so the cases fall through. Selecting page 0 pushes
                // alerts, announcements and news; page 1 pushes announcements and news; page 2
                // pushes only news. Any other position returns before the news update.
                switch (position) {
                    case 0:
                        ((AlertListFragment) adapter.getItem(0)).setAlertInfo(listAlerts);
                    case 1:
                        ((AnnouncementListFragment) adapter.getItem(1)).setAnnouncements(listAnnouncement);
                    case 2:
                        break;
                    default:
                        return;
                }
                ((NewsListFragment) adapter.getItem(2)).setNews(listNews);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        return rootView;
    }

    /**
     * Picks black icons for the light theme and gray ones for night mode by masking uiMode with
     * UI_MODE_NIGHT_MASK; when night mode is undefined, no icon is set. The three-tab check keeps
     * getTabAt(0..2) from returning null, which requireNonNull would turn into an exception.
     */
    private void setupTabIcons() {
        if (tabLayout.getTabCount() == 3) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO: // Night mode is not active, we're using the light theme
                    Objects.requireNonNull(
                            tabLayout.getTabAt(0)).setIcon(R.drawable.ic_notifications_black_24dp);
                    Objects.requireNonNull(
                            tabLayout.getTabAt(1)).setIcon(R.drawable.ic_speaker_notes_black_24dp);
                    Objects.requireNonNull(
                            tabLayout.getTabAt(2)).setIcon(R.drawable.ic_cast_black_24dp);
                    break;
                case Configuration.UI_MODE_NIGHT_YES: // Night mode is active, we're using dark theme
                    Objects.requireNonNull(
                            tabLayout.getTabAt(0)).setIcon(R.drawable.ic_notifications_gray_24dp);
                    Objects.requireNonNull(
                            tabLayout.getTabAt(1)).setIcon(R.drawable.ic_speaker_notes_gray_24dp);
                    Objects.requireNonNull(
                            tabLayout.getTabAt(2)).setIcon(R.drawable.ic_cast_gray_24dp);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        Log.d("SELFSVC", "Resuming Info Fragment");
        super.onResume();

        final FragmentActivity activity = getActivity();
        // Skips the refresh when detached, since the request queue needs the activity as its
        // Context.
        if (activity == null || !isAdded()) return;

        // With no cached user the app goes back to the splash screen. mUser is still null
        // afterwards, so the next check keeps getAlertInfo from reading it.
        if (SplashActivity.mUser == null) {
            // Start intent to restart the app
            startActivity(new Intent(getActivity(), SplashActivity.class));
            getActivity().finish();
        }

        if (SplashActivity.mUser != null) {
            SingletonRequest.getInstance(activity).addToRequestQueue(getAlertInfo());
        }
    }

    /**
     * Sets visibility at once and again when the alpha animation ends, so the bar's final state
     * does not depend on the animation running. When the fragment is detached, the duration stays
     * 0 and resources are not read.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = 0;
        if (isAdded()) {
            shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        mProgressBar1.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressBar1.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mProgressBar1.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private JsonObjectRequest getAlertInfo() {
        final Uri.Builder builder = new Uri.Builder();
        // The user's uid is the only query parameter. Uri.Builder encodes it, and getQuery returns
        // just the encoded part to append after the question mark.
        builder.appendQueryParameter("uuid", SplashActivity.mUser.getUserUid());

        final String query = builder.build().getQuery();
        final String url = "https://apps2.utility-selfservice.example/selfsvc/modules/alert/api/get_alert_info.jsp?" + query;

        // Start showing progress.
        showProgress(true);

        final JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                null,
                response -> {

                    // Drops the response once the fragment is no longer active, because the toasts
                    // and getString calls below need a host.
                    if (!General.checkFragmentActive(this)) return;

                    List<DsAlertMessage> listAlertInfo = null;
                    List<DsAnnouncement> listAnnouncement = null;
                    List<DsNews> listNews = null;
                    String error = "";
                    // result 0 means no response object, 9 means a response that did not confirm
                    // success, and 1 means success. Only 9 and 1 change the screen beyond hiding
                    // the progress bar.
                    int result = 0;

                    if (response != null) {
                        result = 9;
                        try {
                            // authResult is a JSON string that is parsed a second time. Only when
                            // its isSuccess reads as true are the three arrays converted with Gson
                            // type tokens. For example, an authResult of {"isSuccess":true} yields
                            // the three lists and result 1.
                            if (response.has("authResult")
                                    && new JSONObject(response.getString("authResult")).get("isSuccess")
                                    .toString().equals("true")) {
                                Type listType = new TypeToken<ArrayList<DsAlertMessage>>() {
                                }.getType();
                                listAlertInfo = GsonParser.getGsonParser().fromJson(
                                        response.getString("alertMessages"), listType);

                                listType = new TypeToken<ArrayList<DsAnnouncement>>() {
                                }.getType();
                                listAnnouncement = GsonParser.getGsonParser().fromJson(
                                        response.getString("announcements"), listType);

                                listType = new TypeToken<ArrayList<DsNews>>() {
                                }.getType();
                                listNews = GsonParser.getGsonParser().fromJson(
                                        response.getString("news"), listType);
                                result = 1;
                            }

                            // The top-level status and message are read in every case
                            if (response.has("isSuccess")) {
                                if (response.getBoolean("isSuccess")) {
                                    result = 1;
                                }
                            }

                            if (response.has("message")) {
                                error = response.getString("message");
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }

                    if (result == 9) {
                        // A server message is shown as is. Otherwise a generic resource string is
                        // shown and the failure is reported to Sentry.
                        if (!error.equals("")) {
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.alertAppCommand), Toast.LENGTH_LONG
                            ).show();
                            Sentry.captureMessage("getAlertInfo error", SentryLevel.ERROR);
                        }
                    } else if (result == 1) {
                        // Stores the lists for later tab switches, then pushes them into the pages
                        // at once if the pages exist.
                        listAlerts = listAlertInfo;
                        this.listAnnouncement = listAnnouncement;
                        this.listNews = listNews;

                        if (adapter.getCount() > 0) {
                            ((AlertListFragment) adapter.getItem(0)).setAlertInfo(listAlertInfo);
                            ((AnnouncementListFragment) adapter.getItem(1)).setAnnouncements(listAnnouncement);
                            ((NewsListFragment) adapter.getItem(2)).setNews(listNews);
                        }
                    }

                    showProgress(false);
                },
                error -> {

                    // An HTTP error status is appended to the network alert text. A timeout
                    // carries no networkResponse and gets its own message. Both toasts appear only
                    // while the fragment is attached.
                    if (error.networkResponse != null) {
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.alertNetwork1)
                                            + error.networkResponse.statusCode,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (error instanceof TimeoutError) {
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.alertTimeout),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    showProgress(false);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                final HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };

        // Caching is off, so each resume fetches fresh data. The timeout and retry count come from
        // CsGeneral, with Volley's default backoff multiplier.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        return request;
    }
}
