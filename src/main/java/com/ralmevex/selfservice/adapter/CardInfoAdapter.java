/*
 * Lists saved cards from DsCardInfo records and starts a card payment when one is tapped. Each row
 * shows the masked card number, a selection mark and a Mastercard or Visa logo. A tap reads the
 * amount from the EditText shared with the screen and checks it is a number of at least 5.00. It
 * then opens CardPageActivity with the user, dashboard details and bill as JSON, plus the rounded
 * amount, the IP address and the card's token and token type. Finally it finishes the current
 * activity.
 */
package com.ralmevex.selfservice.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.CardPageActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ds.DsBillInfo;
import com.ralmevex.selfservice.ds.DsCardInfo;
import com.ralmevex.selfservice.ds.DsDashboardDetails;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.enumeration.GeneralEnum;
import com.ralmevex.selfservice.services.MyToast;
import com.ralmevex.selfservice.utils.GsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CardInfoAdapter extends RecyclerView.Adapter<CardInfoHolder> {

    private final Activity activity;
    private final List<DsCardInfo> list;
    private final DsUser mUser;
    private final DsDashboardDetails mDetails;
    private final DsBillInfo mBillInfo;
    private final String mIpAddress;
    /**
     * Read only when a row is tapped, so the amount typed at that moment is used.
     */
    private final EditText mAmount;

    public CardInfoAdapter(Activity activity, List<DsCardInfo> list, DsUser mUser, DsDashboardDetails mDetails, DsBillInfo mBillInfo, String mIpAddress, EditText amount) {
        this.activity = activity;
        this.list = list;
        this.mUser = mUser;
        this.mDetails = mDetails;
        this.mBillInfo = mBillInfo;
        this.mIpAddress = mIpAddress;
        this.mAmount = amount;
    }

    @NonNull
    @Override
    public CardInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.card_info_layout, parent, false);
        return new CardInfoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardInfoHolder holder, int position) {
        DsCardInfo dsCardInfo = list.get(position);
        // Every X is removed from the mask before the four-asterisk prefix is added, so
        // XXXXXXXXXXXX1234 shows as **** 1234.
        holder.txtCardMask.setText(String.format("**** %s", dsCardInfo.getCardNoMask().replace("X", "")));
        // Both branches set visibility so a recycled row does not keep the mark of an earlier
        // card.
        if (dsCardInfo.getIsSelected()) {
            holder.imgCardSelected.setVisibility(View.VISIBLE);
        } else {
            holder.imgCardSelected.setVisibility(View.GONE);
        }

        // M picks the Mastercard logo and V the Visa logo; any other type hides the logo view. The
        // card type must be non-null.
        if (dsCardInfo.getCardType().equals("M")) {
            holder.imgCardType.setVisibility(View.VISIBLE);
            holder.imgCardType.setImageResource(R.drawable.mastercard);
        } else if (dsCardInfo.getCardType().equals("V")) {
            holder.imgCardType.setVisibility(View.VISIBLE);
            holder.imgCardType.setImageResource(R.drawable.visa);
        } else {
            holder.imgCardType.setVisibility(View.GONE);
        }

        holder.parentLayout.setOnClickListener(view -> {
            // Empty input, or text that isn't a plain number such as "." or "1,5", only shows a
            // toast.
            if (!mAmount.getText().toString().equals("")){
                BigDecimal amount;
                try {
                    amount = new BigDecimal(mAmount.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, activity.getString(R.string.amount_is_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                // The 5.00 minimum is inclusive: 5 passes, while 4.99 shows the warning toast.
                if (amount.compareTo(BigDecimal.valueOf(5.00)) >= 0){
                    Intent intent = new Intent(activity, CardPageActivity.class);
                    intent.putExtra("USER", GsonParser.getGsonParser().toJson(mUser));
                    intent.putExtra("DETAILS", GsonParser.getGsonParser().toJson(mDetails));
                    intent.putExtra("BILL", GsonParser.getGsonParser().toJson(mBillInfo));
                    // HALF_UP to two places: 10.005 becomes 10.01, 10.004 becomes 10.00, and 7
                    // becomes 7.00.
                    intent.putExtra("AMOUNT", amount.setScale(2, RoundingMode.HALF_UP).toString());
                    intent.putExtra("IP_ADDRESS", mIpAddress);
                    intent.putExtra("TOKEN", dsCardInfo.getTokenValue());
                    intent.putExtra("TOKEN_TYPE", dsCardInfo.getTokenType());
                    activity.startActivity(intent);
                    // Finishing after the card page starts means going back from that page does
                    // not return to this screen.
                    activity.finish();
                } else {
                    new MyToast(activity).show(GeneralEnum.ToastType.WARNING, "Check amount", activity.getString(R.string.amount_is_less_than_five), null);
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.amount_is_empty), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
