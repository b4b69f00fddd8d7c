/*
 * Shows the responses of a feedback ticket, one DsTicketResponses per row inflated from
 * feedback_item_layout. Each row gets a name, a date and an HTML body. Its name colour and chat
 * icon are chosen from the response type and from which of the two username fields is set.
 */
package com.ralmevex.selfservice.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsTicketResponses;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FeedbackUpdateAdapter extends RecyclerView.Adapter<FeedbackUpdateViewHolder> {

    private final Activity activity;
    private final List<DsTicketResponses> list;

    public FeedbackUpdateAdapter(Activity activity, List<DsTicketResponses> list) {
        this.activity = activity;
        this.list = list;
    }

    @NonNull
    @Override
    public FeedbackUpdateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.feedback_item_layout, parent, false);
        return new FeedbackUpdateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedbackUpdateViewHolder holder, final int position) {
        DsTicketResponses dsTicketResponses = list.get(position);

        // Type 500 with no public username turns green, and with a public username but no username
        // turns orange. Type 300 turns blue. Any other type, or type 500 with both names set,
        // keeps the colour and icon the row already had.
        if (dsTicketResponses.getResponseType().equals(500)){
            if (dsTicketResponses.getUsernamePublic() == null){
                holder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.button_green));
                holder.imgFlag.setImageResource(R.drawable.ic_chat_green_24dp);
            } else if (dsTicketResponses.getUsername() == null){
                holder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.Orange));
                holder.imgFlag.setImageResource(R.drawable.ic_chat_orange_24dp);
            }
        } else if (dsTicketResponses.getResponseType().equals(300)){
            holder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.aduan_baru));
            holder.imgFlag.setImageResource(R.drawable.ic_chat_blue_24dp);
        }

        String ticketContent = dsTicketResponses.getResponse();
        // Non-empty remarks are appended on a new line in italics, within the HTML rendered below;
        // remarks must be non-null.
        if (!dsTicketResponses.getResponseRemarks().equals("")){
            ticketContent += "<br><i>" + dsTicketResponses.getResponseRemarks()+"</i>";
        }

        // The username wins when both are set; otherwise the public username is shown.
        holder.tvName.setText(dsTicketResponses.getUsername() != null ? dsTicketResponses.getUsername() : dsTicketResponses.getUsernamePublic());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy, h:mm:ss a", Locale.US);
        // A response whose date is missing or not parsed has a null date and shows none.
        holder.tvDate.setText(dsTicketResponses.getResponseDate() != null ? sdf.format(dsTicketResponses.getResponseDate()) : "");
        // Legacy mode renders the markup in the response, including the br and i tags added above.
        holder.tvContent.setText(HtmlCompat.fromHtml(ticketContent, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
