/*
 * Holds the four text views of one payment_item_layout row, found once at creation so
 * PaymentListAdapter can set the date, receipt, counter and amount on each bind.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

class PaymentViewHolder extends RecyclerView.ViewHolder {

    final TextView txtPaidDate;
    final TextView txtReceiptNo;
    final TextView txtCounter;
    final TextView txtPaidAmount;

    PaymentViewHolder(@NonNull View itemView) {
        super(itemView);

        txtPaidDate = itemView.findViewById(R.id.txt_paid_date);
        txtReceiptNo = itemView.findViewById(R.id.txt_receipt_no);
        txtCounter = itemView.findViewById(R.id.txt_counter);
        txtPaidAmount = itemView.findViewById(R.id.txt_paid_amount);
    }
}
