/*
 * Caches the views of one bill row when the holder is made: the date, number and amount text
 * views. It also keeps the view-bill icon that BillListAdapter hides for general customers and the
 * parent layout that takes the row's click listener.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;

class BillViewHolder extends RecyclerView.ViewHolder {

    final TextView txtBillDate, txtBillNo, txtBillAmount;
    final ImageView imgViewBill;
    final LinearLayout parentLayout;

    BillViewHolder(@NonNull View itemView) {
        super(itemView);
        txtBillDate = itemView.findViewById(R.id.txt_bill_date);
        txtBillNo = itemView.findViewById(R.id.txt_bill_no);
        txtBillAmount = itemView.findViewById(R.id.txt_bill_amount);
        imgViewBill = itemView.findViewById(R.id.img_view_bill);
        parentLayout = itemView.findViewById(R.id.bill_parent_layout);

    }
}
