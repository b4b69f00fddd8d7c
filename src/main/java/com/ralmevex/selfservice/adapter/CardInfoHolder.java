/*
 * Keeps the views of one saved-card row: the masked number text, the selected-card mark, the card
 * type logo, and the parent layout that receives the tap. CardInfoAdapter sets their content and
 * visibility on every bind.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

class CardInfoHolder extends RecyclerView.ViewHolder {
    final TextView txtCardMask;
    final ImageView imgCardSelected;
    final ImageView imgCardType;
    final LinearLayout parentLayout;

    CardInfoHolder(@NonNull View itemView) {
        super(itemView);
        txtCardMask = itemView.findViewById(R.id.txt_card_mask);
        imgCardSelected = itemView.findViewById(R.id.img_card_select);
        imgCardType = itemView.findViewById(R.id.img_card_type);
        parentLayout = itemView.findViewById(R.id.card_parent);
    }
}
