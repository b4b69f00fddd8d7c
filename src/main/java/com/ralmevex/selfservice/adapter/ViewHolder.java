/*
 * Keeps the four views one account row needs, found once when the row is created, so rebinding a
 * recycled row only sets their contents.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

/**
 * Holds the account row views of AccountDataAdapter. parentLayout takes the tap.
 */
class ViewHolder extends RecyclerView.ViewHolder {

    final TextView txtAccountNo, txtNickname, txtAddress;
    /**
     * The assignment casts to LinearLayout, so a parent_layout view of any other type throws
     * ClassCastException when the holder is built.
     */
    final LinearLayout parentLayout;

    ViewHolder(@NonNull View itemView) {
        super(itemView);
        txtAccountNo = itemView.findViewById(R.id.txt_account_no);
        txtNickname = itemView.findViewById(R.id.txt_nickname);
        txtAddress = itemView.findViewById(R.id.txt_address);
        parentLayout = itemView.findViewById(R.id.parent_layout);
    }
}
