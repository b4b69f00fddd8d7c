package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

/**
 * Caches the views of one ticket row (fb_item). statusLayout is the strip coloured by status and
 * parentLayout takes the tap.
 */
class TicketViewHolder extends RecyclerView.ViewHolder {

    final TextView tvTicketId, tvComplainantName, tvOriginalComplaint, tvStatus;
    final View statusLayout, parentLayout;

    TicketViewHolder(@NonNull View itemView) {
        super(itemView);
        tvTicketId = itemView.findViewById(R.id.tv_ticket_id);
        tvComplainantName = itemView.findViewById(R.id.tv_complainant_name);
        tvOriginalComplaint = itemView.findViewById(R.id.tv_original_complaint);
        tvStatus = itemView.findViewById(R.id.tv_ticket_status);
        statusLayout = itemView.findViewById(R.id.ticket_status_layout);
        parentLayout = itemView.findViewById(R.id.ticket_parent);
    }
}
