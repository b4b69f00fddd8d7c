/*
 * Builds the feedback menu: a send-feedback row always, and a view-feedback row only when the user
 * held by SplashActivity has a user id. Both rows are shown in a vertical RecyclerView with a
 * divider, through MainFeedbackAdapter. When the fragment is not attached, the inflated layout is
 * returned without a list.
 */
package com.ralmevex.selfservice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.adapter.MainFeedbackAdapter;
import com.ralmevex.selfservice.ds.DsMainFeedback;

import java.util.ArrayList;
import java.util.List;

public class FeedbackFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_feedback, container, false);

        if(getActivity() != null && isAdded()) {
            // Each row takes an icon resource and a title and subtitle from string resources.
            List<DsMainFeedback> feedbacks = new ArrayList<>();
            DsMainFeedback feedback1 = new DsMainFeedback();
            feedback1.setResourceId(R.drawable.ic_speaker_notes_blue_24dp);
            feedback1.setTitle(getString(R.string.send_feedback));
            feedback1.setSubTitle(getString(R.string.report_your_feedback));
            feedbacks.add(feedback1);

            // Without a user, or with a user whose id is null, only the send row is listed.
            if(SplashActivity.mUser != null) {
                if(SplashActivity.mUser.getUserId() != null) {
                    DsMainFeedback feedback2 = new DsMainFeedback();
                    feedback2.setResourceId(R.drawable.ic_event_available_blue_24dp);
                    feedback2.setTitle(getString(R.string.view_feedback));
                    feedback2.setSubTitle(getString(R.string.get_submitted_feedback));
                    feedbacks.add(feedback2);
                }
            }

            RecyclerView lstFeedback = v.findViewById(R.id.main_feedback_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            // The divider follows the layout manager's orientation, vertical by default, so the
            // lines fall between rows.
            DividerItemDecoration itemDecoration = new DividerItemDecoration(lstFeedback.getContext(), layoutManager.getOrientation());
            lstFeedback.setLayoutManager(layoutManager);
            // Removes any decorations already on the list, then the divider goes in at position 0.
            for(int i = 0; i < lstFeedback.getItemDecorationCount(); i++) {
                lstFeedback.removeItemDecorationAt(i);
            }
            lstFeedback.addItemDecoration(itemDecoration, 0);
            lstFeedback.setAdapter(new MainFeedbackAdapter(getActivity(), feedbacks));
        }

        return v;
    }
}
