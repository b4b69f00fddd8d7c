/*
 * Shows each DsAnnouncement as an image row inflated from announcement_list_layout. The image URL
 * passes through SingletonRequest.rewriteUrl and is loaded by Picasso, scaled to fit the view. An
 * announcement with a hyperlink opens it as an ACTION_VIEW intent when its image is tapped.
 */
package com.ralmevex.selfservice.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsAnnouncement;
import com.ralmevex.selfservice.utils.SingletonRequest;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AnnouncementListAdapter extends RecyclerView.Adapter<AnnouncementViewHolder> {
    private final Activity activity;
    private final List<DsAnnouncement> list;

    public AnnouncementListAdapter(Activity activity, List<DsAnnouncement> list) {
        this.activity = activity;
        this.list = list;
    }

    @NonNull
    @Override
    public AnnouncementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.announcement_list_layout, parent, false);
        return new AnnouncementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnnouncementViewHolder holder, int position) {
        DsAnnouncement dsAnnouncement = list.get(position);
        // The placeholder shows while loading and also replaces the image if the load fails; fit()
        // waits until the ImageView is measured and resizes the image to its bounds.
        Picasso.get()
                .load(SingletonRequest.rewriteUrl(dsAnnouncement.imgUrl))
                .placeholder(R.mipmap.user_placeholder)
                .error(R.mipmap.user_placeholder)
                .fit().into(holder.imgView);

        // Only an item with a hyperlink gets a click listener during this bind; an item without
        // one clears the listener a recycled row may still hold.
        if (dsAnnouncement.hyperlink != null){
            holder.imgView.setOnClickListener(view -> {
                // The link comes from the announcement captured in this bind, so each listener
                // opens the link of the item it was set for.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dsAnnouncement.hyperlink));
                activity.startActivity(browserIntent);
            });
        } else {
            holder.imgView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
