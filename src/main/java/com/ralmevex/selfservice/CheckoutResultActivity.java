/*
 * Shows the outcome of a payment from the Intent extras: the reference number, transaction id and
 * amount as given, plus a success or failure status. The OK button only closes the screen.
 */
package com.ralmevex.selfservice;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class CheckoutResultActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_result);

        TextView tvRefNo = findViewById(R.id.tv_refno);
        TextView tvTransID = findViewById(R.id.tv_transid);
        TextView tvAmount = findViewById(R.id.tv_amount);
        TextView tvStatus = findViewById(R.id.tv_status);
        TextView tvErrorDesc = findViewById(R.id.tv_errdesc);

        Button btnOK = findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(v -> finish());

        String refNo = getIntent().getStringExtra("REFNO"),
                transID = getIntent().getStringExtra("TRANSID"),
                amount = getIntent().getStringExtra("AMOUNT"),
                errorDesc = getIntent().getStringExtra("ERRORDESC");
        // A missing STATUS defaults to 0 and counts as success. Any positive value is a failure
        // and also shows the error description; zero or a negative value hides it.
        int status = getIntent().getIntExtra("STATUS", 0);

        tvRefNo.setText(refNo);
        tvTransID.setText(transID);
        tvAmount.setText(amount);

        if(status > 0) {
            tvStatus.setText(R.string.failed);
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.Crimson));
            tvErrorDesc.setVisibility(View.VISIBLE);
            tvErrorDesc.setText(errorDesc);
        }else {
            tvStatus.setText(R.string.succeeded);
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.button_green));
            tvErrorDesc.setVisibility(View.GONE);
        }
    }
}
