/*
 * Lists DsBillInfo records in rows inflated from bill_item_layout with bill date, bill number and
 * payable amount. The ownership string given at construction decides what a row does. For any
 * value other than "General Customer" a tap opens BillViewerActivity with the account number, bill
 * date, bill number and amount as extras. For that value the view-bill icon is hidden instead.
 * ownership must be non-null, since equals is called on it.
 */
package com.ralmevex.selfservice.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.BillViewerActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsBillInfo;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BillListAdapter extends RecyclerView.Adapter<BillViewHolder> {

    /**
     * Extra keys under which BillViewerActivity receives the bill's details.
     */
    private static final String ACCOUNT_NO = "ACCOUNT_NO";
    private static final String BILL_DATE = "BILL_DATE";
    private static final String BILL_NO = "BILL_NO";
    private static final String BILL_AMOUNT = "BILL_AMOUNT";

    private final Activity activity;
    private final List<DsBillInfo> list;
    private final String ownership;

    public BillListAdapter(Activity activity, List<DsBillInfo> list, String ownership) {
        this.activity = activity;
        this.list = list;
        this.ownership = ownership;

    }

    @NonNull
    @Override
    public BillViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.bill_item_layout, parent, false);
        return new BillViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BillViewHolder holder, int position) {
        DsBillInfo dsBillInfo = list.get(position);

        // Display format: two-digit day, abbreviated month in UK English, two-digit year.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.UK);
        holder.txtBillDate.setText(sdf.format(dsBillInfo.getBillDate()));
        holder.txtBillNo.setText(String.valueOf(dsBillInfo.getBillNo()));

        // A null payable amount shows as 0.00; otherwise it is rounded away from zero to two
        // places, so 12.341 becomes 12.35 and 12.3 becomes 12.30, then put into the
        // amount_currency string.
        holder.txtBillAmount.setText(String.format(activity.getString(R.string.amount_currency),
                dsBillInfo.getPayableAmount() != null ?
                        dsBillInfo.getPayableAmount().setScale(2, RoundingMode.UP).toString() : "0.00"));

        if (!ownership.equals("General Customer")) {
            holder.parentLayout.setOnClickListener(view -> {
                Intent intent = new Intent(activity, BillViewerActivity.class);
                intent.putExtra(ACCOUNT_NO, dsBillInfo.getAccNo());
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                // The viewer receives the date as yyyy-MM-dd, not in the display format.
                intent.putExtra(BILL_DATE, sdfDate.format(dsBillInfo.getBillDate()));
                intent.putExtra(BILL_NO, dsBillInfo.getBillNo());
                intent.putExtra(BILL_AMOUNT, dsBillInfo.getPayableAmount() != null ?
                        dsBillInfo.getPayableAmount().setScale(2, RoundingMode.UP).toString() : "0.00");
                activity.startActivity(intent);
            });
        } else {
            holder.imgViewBill.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
