/*
 * Lists selectable accounts, each with a checkable account number and a nickname, in single- or
 * multi-selection mode fixed at construction. Each SelectableViewHolder reports taps back to this
 * adapter. In single mode the adapter clears every other selected account and redraws the list
 * before passing the item to the outside listener; in multi mode it passes the item straight on.
 * The selected flag lives on each SelectableAccount, so it survives row recycling.
 */
package com.ralmevex.selfservice.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.SelectableAccount;

import java.util.List;

public class SelectableAccountAdapter extends RecyclerView.Adapter<SelectableViewHolder>
        implements SelectableViewHolder.OnItemSelectedListener {

    private final List<SelectableAccount> mValues;
    private final SelectableViewHolder.OnItemSelectedListener listener;
    private final boolean isMultiSelectionEnabled;

    public SelectableAccountAdapter(SelectableViewHolder.OnItemSelectedListener listener,
                                    List<SelectableAccount> items,
                                    boolean isMultiSelectionEnabled) {
        this.listener = listener;
        this.isMultiSelectionEnabled = isMultiSelectionEnabled;
        this.mValues = items;
    }

    @NonNull
    @Override
    public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_item, parent, false);
        return new SelectableViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull final SelectableViewHolder holder, int position) {
        final SelectableAccount account = mValues.get(position);
        holder.txtAccountNo.setText(account.getAccountNo());
        holder.txtNickname.setText(account.getAccNickname());
        // The check mark comes from the current theme's standard multiple-choice or single-choice
        // indicator, so rows show checkboxes or radio buttons in the platform's style.
        if (isMultiSelectionEnabled) {
            TypedValue typedValue = new TypedValue();
            Context context = holder.txtAccountNo.getContext();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, typedValue, true);
            int drawResId = typedValue.resourceId;
            holder.txtAccountNo.setCheckMarkDrawable(drawResId);
        } else {
            TypedValue typedValue = new TypedValue();
            Context context = holder.txtAccountNo.getContext();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.listChoiceIndicatorSingle, typedValue, true);
            int drawResId = typedValue.resourceId;
            holder.txtAccountNo.setCheckMarkDrawable(drawResId);
        }
        // mItem must be set before setChecked, which writes the selection back into it.
        holder.mItem = account;
        holder.setChecked(holder.mItem.isSelected());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Every row has the same type, chosen by the mode; the holder compares it with MULTI_SELECTION
     * to decide how a tap toggles.
     */
    @Override
    public int getItemViewType(int position) {
        return (isMultiSelectionEnabled) ? SelectableViewHolder.MULTI_SELECTION : SelectableViewHolder.SINGLE_SELECTION;
    }

    @Override
    public void onItemSelected(SelectableAccount item) {
        // The tapped holder has already set the item's flag by the time this runs, so the loop
        // only clears the others. For example, with A selected and B tapped, B arrives selected
        // and A is cleared.
        if (!isMultiSelectionEnabled) {
            for (SelectableAccount it : mValues) {
                if (!it.equals(item) && it.isSelected()) {
                    it.setSelected(false);
                } else if (it.equals(item) && item.isSelected()) {
                    it.setSelected(true);
                }
            }
            this.notifyDataSetChanged();
        }
        listener.onItemSelected(item);
    }
}
