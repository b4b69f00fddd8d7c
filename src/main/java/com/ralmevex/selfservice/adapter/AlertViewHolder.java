/*
 * Looks up the district, event date and event description text views of an alert row once, when
 * the holder is created, so each bind only sets their text.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

class AlertViewHolder extends RecyclerView.ViewHolder {

    final TextView txtDistrict, txtEventDate, txtEventDesc;

    AlertViewHolder(@NonNull View itemView) {
        super(itemView);
        txtDistrict = itemView.findViewById(R.id.txt_district);
        txtEventDate = itemView.findViewById(R.id.txt_event_date);
        txtEventDesc = itemView.findViewById(R.id.txt_event_desc);
    }
}
