/*
 * Shows the feedback menu entries from DsMainFeedback, each with an icon, title and subtitle, in
 * rows inflated from feedback_main_item_layout. The row's position decides where a tap goes. The
 * first row opens SendFeedbackActivity and every other row opens ListFeedbackActivity, so the list
 * order must match those screens.
 */
package com.ralmevex.selfservice.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.ListFeedbackActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SendFeedbackActivity;
import com.ralmevex.selfservice.ds.DsMainFeedback;

import java.util.List;

public class MainFeedbackAdapter extends RecyclerView.Adapter<MainFeedbackViewHolder> {

    private final Activity activity;
    private final List<DsMainFeedback> list;

    public MainFeedbackAdapter(Activity activity, List<DsMainFeedback> list) {
        this.activity = activity;
        this.list = list;
    }

    @NonNull
    @Override
    public MainFeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.feedback_main_item_layout, parent, false);
        return new MainFeedbackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MainFeedbackViewHolder holder, int position) {
        DsMainFeedback dsMainFeedback = list.get(position);
        holder.imgIcon.setImageResource(dsMainFeedback.getResourceId());
        holder.txtTitle.setText(dsMainFeedback.getTitle());
        holder.txtSubtitle.setText(dsMainFeedback.getSubTitle());
        // Taken once at bind time and captured by the listener; the item's own data plays no part
        // in choosing the target screen.
        final int currentPosition = holder.getBindingAdapterPosition();

        holder.parentLayout.setOnClickListener(view -> {
            // Position 0 goes to the send screen; position 1, for example, goes to the feedback
            // list.
            if (currentPosition == 0) {
                Intent intent = new Intent(activity, SendFeedbackActivity.class);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, ListFeedbackActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
