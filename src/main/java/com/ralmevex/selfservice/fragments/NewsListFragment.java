/*
 * Shows a vertical list of news items, with an empty-state view, filled through setNews by the
 * parent fragment. onCreate makes an adapter over an empty list and onCreateView binds it to the
 * RecyclerView. setNews then either swaps in a new adapter over the given list or switches to the
 * empty view.
 */
package com.ralmevex.selfservice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.adapter.NewsListAdapter;
import com.ralmevex.selfservice.ds.DsNews;

import java.util.ArrayList;
import java.util.List;

public class NewsListFragment extends Fragment {

    private List<DsNews> news;
    private NewsListAdapter adapter;
    private RecyclerView mList;
    private TextView mEmpty;

    public NewsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts over an empty list so the RecyclerView can be bound before any data
        // arrives. Without a host activity it stays null.
        news = new ArrayList<>();
        if (getActivity() != null) {
            adapter = new NewsListAdapter(getActivity(), news);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_list_news, container, false);

        // When detached, the view is returned unbound, so mList stays null and setNews ignores
        // later calls.
        if (getActivity() == null || !isAdded()) return rootView;

        mList = rootView.findViewById(R.id.news_list);
        mEmpty = rootView.findViewById(R.id.news_empty_view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mList.setHasFixedSize(true);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(adapter);

        return rootView;
    }

    /**
     * Ignores null, calls made before the view exists, and calls after detach. A non-empty list,
     * say 3 items, shows the RecyclerView with 3 rows through a new adapter. An empty list hides
     * the RecyclerView, shows mEmpty and keeps the old adapter.
     */
    void setNews(final List<DsNews> news) {
        if (news == null || mList == null || getActivity() == null || !isAdded()) return;

        if (news.size() > 0) {
            mList.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);

            this.news = news;
            adapter = new NewsListAdapter(getActivity(), this.news);
            mList.setAdapter(adapter);
        } else {
            mList.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        }
    }
}
