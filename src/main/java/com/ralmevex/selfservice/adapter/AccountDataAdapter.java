/*
 * Binds a list of DsAccountInfo records into rows inflated from item_layout, showing the account
 * number, nickname and address of each. Tapping a row serialises that row's record and the
 * constructor's user to JSON with the shared Gson parser. It then opens EditAccountActivity with
 * both JSON strings as extras.
 */
package com.ralmevex.selfservice.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.EditAccountActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.GsonParser;

import java.util.List;

public class AccountDataAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final Activity activity;
    /**
     * Kept by reference, so getItemCount and each bind read the caller's current list; the caller
     * must notify the adapter after changing it.
     */
    private final List<DsAccountInfo> list;
    private final DsUser user;

    public AccountDataAdapter(Activity activity, List<DsAccountInfo> list, DsUser user) {
        this.activity = activity;
        this.list = list;
        this.user = user;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        DsAccountInfo accountInfo = list.get(position);
        holder.txtAccountNo.setText(accountInfo.getAccountNo());
        // String.valueOf turns a null nickname or address into the text "null" instead of
        // throwing.
        holder.txtNickname.setText(String.valueOf(accountInfo.getAccNickname()));
        holder.txtAddress.setText(String.valueOf(accountInfo.getAddress()));
        holder.parentLayout.setOnClickListener(view -> {
            Intent intent = new Intent(activity, EditAccountActivity.class);
            // The record is looked up again by the bind-time position when the row is tapped and
            // sent under the key accountInfo; the user goes under appsUser.
            intent.putExtra("accountInfo", GsonParser.getGsonParser().toJson(list.get(position)));
            intent.putExtra("appsUser", GsonParser.getGsonParser().toJson(user));
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


}
