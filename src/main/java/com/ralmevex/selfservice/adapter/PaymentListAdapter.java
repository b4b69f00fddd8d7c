/*
 * Shows payment records in a RecyclerView, one payment_item_layout row each, and fills in date,
 * receipt number, counter and amount through PaymentViewHolder; the list is read by reference.
 */
package com.ralmevex.selfservice.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsPaymentInfo;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PaymentListAdapter extends RecyclerView.Adapter<PaymentViewHolder> {

    private final Activity activity;
    private final List<DsPaymentInfo> list;

    public PaymentListAdapter(Activity activity, List<DsPaymentInfo> list) {
        this.activity = activity;
        this.list = list;
    }

    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.payment_item_layout, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position) {
        DsPaymentInfo item = list.get(position);
        holder.txtPaidDate.setText(new SimpleDateFormat("dd MMM yy", Locale.UK).format(item.getPaidDate()));
        holder.txtReceiptNo.setText(String.valueOf(item.getReceiptNo()));
        // A null counter shows as an empty string, so toUpperCase is never called on null.
        holder.txtCounter.setText(item.getPaidCounter() != null ? item.getPaidCounter().toUpperCase() : "");
        // The amount is rounded away from zero to two decimals before it goes into the
        // amount_currency format string; for example 12.341 becomes "12.35".
        holder.txtPaidAmount.setText(String.format(activity.getString(R.string.amount_currency),
                item.getAmountPaid().setScale(2, RoundingMode.UP).toString()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
