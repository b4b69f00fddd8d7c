/*
 * Shows news items in a RecyclerView, one news_item_layout row per entry, and fills each row's
 * title and formatted publish time through NewsViewHolder. Tapping a row opens ViewNewsActivity
 * with that item's id and alias as extras.
 */
package com.ralmevex.selfservice.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ViewNewsActivity;
import com.ralmevex.selfservice.ds.DsNews;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NewsListAdapter extends RecyclerView.Adapter<NewsViewHolder> {

    private final Activity activity;
    /**
     * Held by reference, not copied; getItemCount and binding read it directly, so the caller must
     * notify the adapter after changing it.
     */
    private final List<DsNews> list;

    public NewsListAdapter(Activity activity, List<DsNews> list) {
        this.activity = activity;
        this.list = list;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.news_item_layout, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        DsNews item = list.get(position);
        holder.txtTitle.setText(item.getTitle());
        // Formats in the US locale as month abbreviation and year, then day of month and 12-hour
        // time with seconds and an AM/PM marker.
        holder.txtPublishDate.setText(new SimpleDateFormat("MMM yyyy, dd h:mm:ss a", Locale.US)
                .format(item.getPublishUp()));
        // The listener is replaced on every bind, so a recycled row always opens the item it
        // currently shows.
        holder.parentLayout.setOnClickListener(v -> {
            Intent intent = new Intent(activity, ViewNewsActivity.class);
            intent.putExtra("NEWS_ID", item.getId());
            intent.putExtra("NEWS_ALIAS", item.getAlias());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
