/*
 * Shows a list of bills with dividers, built by an adapter that also takes an ownership string.
 * newInstance stores the bills as JSON in the arguments, then parses them back to give the
 * fragment an adapter at once. onCreate rebuilds bills, ownership and adapter from those arguments
 * once attached, so they survive recreation. setVariables later replaces the data and the adapter.
 */
package com.ralmevex.selfservice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.adapter.BillListAdapter;
import com.ralmevex.selfservice.ds.DsBillInfo;
import com.ralmevex.selfservice.utils.General;
import com.ralmevex.selfservice.utils.GsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BillListFragment extends Fragment {
    private BillListAdapter adapter;
    private RecyclerView mList;
    private List<DsBillInfo> bills;
    /**
     * Ownership string passed to each BillListAdapter this fragment builds.
     */
    private String mOwnership;
    private static final String BILLS = "bills";
    private static final String ACCOUNT_NO = "AccountNo";
    private static final String OWNERSHIP = "Ownership";

    static BillListFragment newInstance(List<DsBillInfo> bills, String accountNo,
                                        String ownership, Activity activity) {
        BillListFragment f = new BillListFragment();

        // Supply bills, account number and ownership as arguments.
        Bundle args = new Bundle();
        // Bills are kept as a JSON string so they can live in the arguments Bundle and be restored
        // by onCreate.
        args.putString(BILLS, GsonParser.getGsonParser().toJson(bills));
        args.putString(ACCOUNT_NO, accountNo);
        args.putString(OWNERSHIP, ownership);
        f.setArguments(args);

        // Init adapter in static
        if (f.getArguments() != null) {
            Type listType = new TypeToken<ArrayList<DsBillInfo>>() {
            }.getType();
            // Parsing the JSON just written gives the adapter a freshly built list, separate from
            // the caller's, tied to the passed activity.
            List<DsBillInfo> dsBills = GsonParser.getGsonParser().fromJson(f.getArguments().getString(BILLS), listType);
            String ownership_arg = f.getArguments().getString(OWNERSHIP);
            f.adapter = new BillListAdapter(activity, dsBills,
                    ownership_arg);
        }

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when attached, rebuilding from the arguments, so the adapter newInstance made
        // is replaced by one bound to the current activity.
        if (getArguments() != null && isAdded()) {
            Type listType = new TypeToken<ArrayList<DsBillInfo>>() {
            }.getType();
            bills = GsonParser.getGsonParser().fromJson(getArguments().getString(BILLS), listType);
            mOwnership = getArguments().getString(OWNERSHIP);
            adapter = new BillListAdapter(getActivity(), bills,
                    mOwnership);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_bill, container,
                false);

        if (General.checkFragmentActive(this)) {
            mList = view.findViewById(R.id.bill_list);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(mList.getContext(),
                            linearLayoutManager.getOrientation());
            mList.setLayoutManager(linearLayoutManager);

            for (int i = 0; i < mList.getItemDecorationCount(); ++i)
                mList.removeItemDecorationAt(i);

            // The divider is inserted at decoration index 0 after the loop's removals.
            mList.addItemDecoration(dividerItemDecoration, 0);

            if (mList != null) {
                mList.setAdapter(adapter);
            }
        }

        return view;
    }

    /**
     * Fields are updated even when detached, but the adapter is rebuilt only when attached and set
     * on the list only once the view exists; otherwise onCreateView attaches it later.
     */
    void setVariables(List<DsBillInfo> bills, String ownership) {
        this.bills = bills;
        mOwnership = ownership;

        if (getActivity() != null && isAdded()) {
            adapter = new BillListAdapter(getActivity(), this.bills,
                    mOwnership);

            if (mList != null) {
                mList.setAdapter(adapter);
            }
        }
    }
}
