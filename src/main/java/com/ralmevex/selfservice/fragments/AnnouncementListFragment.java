/*
 * Shows a list of announcements, or an empty-state view when the list is empty. onCreate binds an
 * adapter over an empty list so the RecyclerView configured in onCreateView has one from the
 * start. setAnnouncements later replaces it with an adapter over the supplied data.
 */
package com.ralmevex.selfservice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.adapter.AnnouncementListAdapter;
import com.ralmevex.selfservice.ds.DsAnnouncement;
import com.ralmevex.selfservice.utils.General;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementListFragment extends Fragment {
    private AnnouncementListAdapter adapter;
    private RecyclerView mList;
    private List<DsAnnouncement> announcements;
    private TextView mEmpty;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        announcements = new ArrayList<>();
        // The adapter is only made when an activity is present; otherwise it stays null until
        // setAnnouncements supplies one.
        if (this.getActivity() != null) {
            adapter = new AnnouncementListAdapter(this.getActivity(), announcements);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_announcement, container,
                false);

        if (General.checkFragmentActive(this)) {
            mList = view.findViewById(R.id.announcement_list);
            mEmpty = view.findViewById(R.id.empty_view);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mList.setLayoutManager(linearLayoutManager);
            mList.setAdapter(adapter);
        }

        return view;
    }

    /**
     * Ignored when the list is null, the view is not yet inflated or the fragment is detached, and
     * nothing is kept, so the caller must call again later.
     */
    void setAnnouncements(List<DsAnnouncement> announcements) {
        FragmentActivity fragmentActivity = getActivity();
        if (announcements != null && mList != null && fragmentActivity != null &&
                isAdded()) {
            // A non-empty list swaps in a fresh adapter and shows the list, while an empty one
            // hides the list and shows the empty view, leaving the old adapter in place.
            if (announcements.size() > 0) {
                mList.setVisibility(View.VISIBLE);
                mEmpty.setVisibility(View.GONE);
                this.announcements = announcements;
                adapter = new AnnouncementListAdapter(fragmentActivity, this.announcements);
                mList.setAdapter(adapter);
            } else {
                mList.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
