/*
 * Holds the name, date and content text views and the chat flag icon of one ticket response row.
 * FeedbackUpdateAdapter colours the name and swaps the icon by response type.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

class FeedbackUpdateViewHolder extends RecyclerView.ViewHolder {

    final TextView tvName, tvDate, tvContent;
    final ImageView imgFlag;

    FeedbackUpdateViewHolder(@NonNull View itemView) {
        super(itemView);
        tvName = itemView.findViewById(R.id.tv_fbu_name);
        tvDate = itemView.findViewById(R.id.tv_fbu_date);
        tvContent = itemView.findViewById(R.id.tv_fbu_content);
        imgFlag = itemView.findViewById(R.id.img_flag);
    }
}
