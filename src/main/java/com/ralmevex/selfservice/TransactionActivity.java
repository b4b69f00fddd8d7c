package com.ralmevex.selfservice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Transactions screen opened from the More tab. Its menu row is hidden in every state, so it is
 * never reached; it shows only its layout.
 */
public class TransactionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
    }
}
