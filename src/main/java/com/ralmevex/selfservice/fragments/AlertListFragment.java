/*
 * Shows a vertical list of alert messages, or an empty-state view when there are none. onCreate
 * builds an adapter over an empty list so the RecyclerView set up in onCreateView has one at once.
 * Data arrives later through setAlertInfo, which swaps in a new adapter. setAlertInfo also reads
 * and clears the shared SplashActivity.extraMessageId to scroll once to a requested alert.
 */
package com.ralmevex.selfservice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.adapter.AlertListAdapter;
import com.ralmevex.selfservice.ds.DsAlertMessage;
import com.ralmevex.selfservice.utils.General;

import java.util.ArrayList;
import java.util.List;

public class AlertListFragment extends Fragment {
    private AlertListAdapter adapter;
    private RecyclerView mList;
    private List<DsAlertMessage> alerts;
    private TextView mEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alerts = new ArrayList<>();
        if (isAdded()) {
            // This adapter wraps the empty list and is replaced wholesale when data arrives, not
            // updated in place.
            adapter = new AlertListAdapter(getActivity(), alerts);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_alert, container,
                false);

        if (General.checkFragmentActive(this)) {
            mList = view.findViewById(R.id.alert_list);
            mEmpty = view.findViewById(R.id.empty_view);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mList.setHasFixedSize(true);
            mList.setLayoutManager(linearLayoutManager);
            mList.setAdapter(adapter);
        }

        return view;
    }

    /**
     * Does nothing unless the view exists and the fragment is attached, so calls made before
     * onCreateView are dropped rather than queued.
     */
    void setAlertInfo(List<DsAlertMessage> alerts) {
        FragmentActivity fragmentActivity = getActivity();
        if (alerts != null && mList != null && fragmentActivity != null &&
                isAdded()) {
            if (alerts.size() > 0) {
                mList.setVisibility(View.VISIBLE);
                mEmpty.setVisibility(View.GONE);
                this.alerts = alerts;
                adapter = new AlertListAdapter(getActivity(), this.alerts);
                mList.setAdapter(adapter);

                // A positive extraMessageId asks for one alert to be brought into view. For
                // example, ids 5, 9 and 12 with extraMessageId 9 give idx 1 and a scroll to row 1.
                if (SplashActivity.extraMessageId > 0) {
                    int idx = -1;
                    for (DsAlertMessage dsAlertMessage : alerts) {
                        if (dsAlertMessage.getId().equals(SplashActivity.extraMessageId)) {
                            idx = alerts.indexOf(dsAlertMessage);
                            break;
                        }
                    }

                    if (idx > -1) {
                        mList.scrollToPosition(idx);
                    }
                    // Reset even when no id matched, so the scroll request is used at most once.
                    SplashActivity.extraMessageId = 0;
                }
            } else {
                mList.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
