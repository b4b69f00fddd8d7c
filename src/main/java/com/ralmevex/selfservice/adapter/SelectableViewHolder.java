/*
 * Holds one account row and turns a tap on its checkable text into a selection change, which it
 * reports to the listener given at creation.
 */
package com.ralmevex.selfservice.adapter;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.SelectableAccount;

public class SelectableViewHolder extends RecyclerView.ViewHolder {
    static final int SINGLE_SELECTION = 1;
    static final int MULTI_SELECTION = 2;
    final CheckedTextView txtAccountNo;
    final TextView txtNickname;
    SelectableAccount mItem;
    private final OnItemSelectedListener itemSelectedListener;

    SelectableViewHolder(View view, OnItemSelectedListener listener) {
        super(view);
        this.itemSelectedListener = listener;
        this.txtNickname = view.findViewById(R.id.txt_nickname);
        this.txtAccountNo = view.findViewById(R.id.checked_text_item);
        this.txtAccountNo.setOnClickListener(v -> {
            // In multi mode a tap flips the item's flag. In single mode a tap always selects, so
            // tapping an already selected item does not clear it.
            setChecked(!mItem.isSelected() || this.getItemViewType() != MULTI_SELECTION);
            itemSelectedListener.onItemSelected(mItem);
        });
    }

    void setChecked(boolean value) {
        mItem.setSelected(value);
        txtAccountNo.setChecked(value);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(SelectableAccount item);
    }
}
