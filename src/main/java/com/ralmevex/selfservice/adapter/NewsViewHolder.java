/*
 * Holds the three views of one news_item_layout row. They are looked up once when the holder is
 * created, so NewsListAdapter can refill them on each bind without searching the layout again.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

class NewsViewHolder extends RecyclerView.ViewHolder {

    final TextView txtPublishDate;
    final TextView txtTitle;
    final LinearLayout parentLayout;

    NewsViewHolder(@NonNull View itemView) {
        super(itemView);

        txtPublishDate = itemView.findViewById(R.id.txt_news_date);
        txtTitle = itemView.findViewById(R.id.txt_news_title);
        parentLayout = itemView.findViewById(R.id.news_item_parent_layout);
    }
}
