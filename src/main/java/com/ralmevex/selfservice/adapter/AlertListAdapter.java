/*
 * Shows each DsAlertMessage in a row inflated from info_item_layout, with its district name,
 * update time and event description. It only displays data; rows get no click handling.
 */
package com.ralmevex.selfservice.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsAlertMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AlertListAdapter extends RecyclerView.Adapter<AlertViewHolder> {

    private final Activity activity;
    private final List<DsAlertMessage> list;

    public AlertListAdapter(Activity activity, List<DsAlertMessage> list) {
        this.activity = activity;
        this.list = list;
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.info_item_layout, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position) {
        DsAlertMessage dsAlertMessage = list.get(position);
        holder.txtDistrict.setText(dsAlertMessage.getDistrictName());
        // Abbreviated month, two-digit day and four-digit year, then 12-hour time with seconds and
        // AM/PM. Locale.US keeps month names and AM/PM in English on any device language, and a
        // new formatter is built on each bind.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy, h:mm:ss a", Locale.US);
        holder.txtEventDate.setText(sdf.format(dsAlertMessage.getUpdateDate()));
        // A null description shows as the text "null".
        holder.txtEventDesc.setText(String.valueOf(dsAlertMessage.getEventDesc()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


}
