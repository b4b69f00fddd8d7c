/*
 * Shows feedback tickets in a RecyclerView, one fb_item row each, with ticket id, complainant, the
 * complaint rendered from HTML and a colored status band. Binding maps the numeric status id to a
 * color and a label, then writes that label back into the ticket object before showing it. Tapping
 * a row opens FeedbackDetailActivity with the ticket id.
 */
package com.ralmevex.selfservice.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.FeedbackDetailActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsTicket;

import java.util.List;

public class TicketDataAdapter extends RecyclerView.Adapter<TicketViewHolder> {

    private final Activity activity;
    private final List<DsTicket> list;

    public TicketDataAdapter(Activity activity, List<DsTicket> list) {
        this.activity = activity;
        this.list = list;
    }

    @NonNull
    @Override
    public TicketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fb_item, parent, false);
        return new TicketViewHolder(view);
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull TicketViewHolder holder, final int position) {
        DsTicket item = list.get(position);
        holder.tvTicketId.setText(String.valueOf(item.getTicketId()));
        holder.tvComplainantName.setText(item.getComplainantName());
        // Legacy HTML mode turns the stored markup into styled text and separates block elements
        // with blank lines.
        holder.tvOriginalComplaint.setText(HtmlCompat.fromHtml(item.getComplainDetail(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // The known ids are 0, 1, 50, 55, 60 and 100. Any other id shows black but still gets the
        // "Preliminary" label, as 0 does. The label is stored on the item, so code that later
        // reads getStatusDesc sees the value set at bind time.
        switch (item.getStatusId()) {
            case 0:
                holder.statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.aduan_saringan));
                item.setStatusDesc("Preliminary");
                break;
            case 1:
                holder.statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.aduan_baru));
                item.setStatusDesc("New");
                break;
            case 50:
                holder.statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.aduan_buka));
                item.setStatusDesc("Opened");
                break;
            case 55:
                holder.statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.aduan_sah));
                item.setStatusDesc("Verify");
                break;
            case 60:
                holder.statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.Crimson));
                item.setStatusDesc("KIV");
                break;
            case 100:
                holder.statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.aduan_tutup));
                item.setStatusDesc("Closed");
                break;
            default:
                holder.statusLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.ms_black));
                item.setStatusDesc("Preliminary");
                break;
        }
        holder.tvStatus.setText(item.getStatusDesc());
        // The lambda reads the list at the position captured at bind time, not at the holder's
        // current position.
        holder.parentLayout.setOnClickListener(v -> {
            Intent intent = new Intent(activity, FeedbackDetailActivity.class);
            intent.putExtra("ticketId", list.get(position).getTicketId());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
