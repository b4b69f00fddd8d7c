/*
 * Holds the single image view of an announcement row, found once when the holder is made; the
 * adapter loads into it and sets its click listener.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

class AnnouncementViewHolder extends RecyclerView.ViewHolder{
    final ImageView imgView;

    AnnouncementViewHolder(@NonNull View itemView) {
        super(itemView);
        imgView = itemView.findViewById(R.id.img_announcement);
    }
}
