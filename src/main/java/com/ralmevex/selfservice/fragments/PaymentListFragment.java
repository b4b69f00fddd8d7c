/*
 * Shows a vertical, divided list of payments for one account. newInstance stores the payment list
 * as JSON in the arguments bundle, along with the account number, and builds an adapter at once.
 * onCreate rebuilds the adapter from that JSON when the fragment is added, and onCreateView binds
 * whichever adapter is current. setVariables lets the owner replace the list later.
 */
package com.ralmevex.selfservice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.adapter.PaymentListAdapter;
import com.ralmevex.selfservice.ds.DsPaymentInfo;
import com.ralmevex.selfservice.utils.GsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PaymentListFragment extends Fragment {

    private static final String PAYMENTS = "payments";
    private static final String ACCOUNT_NO = "AccountNo";

    private List<DsPaymentInfo> payments;
    private PaymentListAdapter adapter;
    private RecyclerView mList;

    public PaymentListFragment() {
        // Required empty public constructor
    }

    /**
     * The list goes through Gson so the bundle holds only a string. Parsing it back at once gives
     * the fragment an adapter before onCreate runs. The arguments were set just above, so the null
     * check passes.
     */
    static PaymentListFragment newInstance(List<DsPaymentInfo> dsPaymentInfos, String accountNo,
                                           Activity activity) {

        PaymentListFragment fragment = new PaymentListFragment();

        Bundle args = new Bundle();
        args.putString(PAYMENTS, GsonParser.getGsonParser().toJson(dsPaymentInfos));
        args.putString(ACCOUNT_NO, accountNo);
        fragment.setArguments(args);

        if (fragment.getArguments() != null) {
            Type listType = new TypeToken<ArrayList<DsPaymentInfo>>() {
            }.getType();
            final List<DsPaymentInfo> objList = GsonParser.getGsonParser()
                    .fromJson(fragment.getArguments().getString(PAYMENTS), listType);

            fragment.adapter = new PaymentListAdapter(activity, objList);
        }

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the adapter from newInstance when there are no arguments or the fragment is not
        // added. Otherwise it decodes the list again from the bundle, which is all a recreated
        // fragment still has.
        if (getArguments() == null || !isAdded()) return;

        Type listType = new TypeToken<ArrayList<DsPaymentInfo>>() {
        }.getType();
        payments = GsonParser.getGsonParser()
                .fromJson(getArguments().getString(PAYMENTS), listType);
        adapter = new PaymentListAdapter(getActivity(), payments);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_list_payment, container, false);

        if (getActivity() == null || !isAdded()) return rootView;

        // This resets only the field; the adapter bound below keeps the list it was built with.
        payments = new ArrayList<>();

        mList = rootView.findViewById(R.id.payment_list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        final DividerItemDecoration decoration = new DividerItemDecoration(mList.getContext(),
                layoutManager.getOrientation());
        mList.setHasFixedSize(true);
        mList.setLayoutManager(layoutManager);
        for (int i = 0; i < mList.getItemDecorationCount(); i++) {
            mList.removeItemDecorationAt(i);
        }
        // The divider follows the layout manager's orientation, which is vertical by default.
        mList.addItemDecoration(decoration, 0);
        mList.setAdapter(adapter);

        return rootView;
    }

    /**
     * Stores the list and, while the fragment is attached, binds a new adapter over it. mList must
     * already be bound, so call this only after onCreateView has run with a host.
     */
    void setVariables(final List<DsPaymentInfo> payments) {
        this.payments = payments;
        if (getActivity() != null && isAdded()) {
            adapter = new PaymentListAdapter(getActivity(), this.payments);
            mList.setAdapter(adapter);
        }
    }
}
