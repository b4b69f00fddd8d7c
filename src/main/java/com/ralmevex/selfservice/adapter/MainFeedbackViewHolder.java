/*
 * Finds the icon, title, subtitle and clickable ConstraintLayout parent of one feedback menu row
 * when the holder is built. The class is public, unlike the other holders in this package. Its
 * constructor is package-private, so only this package can create one.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

public class MainFeedbackViewHolder extends RecyclerView.ViewHolder {


    final ImageView imgIcon;
    final TextView txtTitle, txtSubtitle;
    final ConstraintLayout parentLayout;

    MainFeedbackViewHolder(@NonNull View itemView) {
        super(itemView);
        imgIcon = itemView.findViewById(R.id.img_feedback_icon);
        txtTitle = itemView.findViewById(R.id.txt_feedback_title);
        txtSubtitle = itemView.findViewById(R.id.txt_feedback_subtitle);
        parentLayout = itemView.findViewById(R.id.main_feedback_parent);
    }
}
