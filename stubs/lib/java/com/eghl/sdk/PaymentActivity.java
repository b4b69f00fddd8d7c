// Stand-in for the eGHL SDK's payment screen. It shows nothing and finishes at once with the
// gateway's answer for the payment in its extras (the Bundle from PaymentParams.Builder):
// extras "RawResponse" (the transaction as JSON), "TxnStatus" (int) and "TxnMessage".
// The transaction fails (TxnStatus 1) unless EGHL.paid is set by a test.
package com.eghl.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        boolean paid = EGHL.paid;
        int txnStatus = paid ? 0 : 1;
        String txnMessage = paid ? "Transaction Successful" : "Transaction Failed";
        String txnId = "SI" + System.currentTimeMillis();
        String authCode = paid ? String.valueOf(100000 + (System.nanoTime() & 0x7fffffff) % 900000) : "";

        String password = text(params, "Password");
        String serviceId = text(params, "ServiceID");
        String paymentId = text(params, "PaymentID");
        String amount = text(params, "Amount");
        String currency = text(params, "CurrencyCode");
        String orderNumber = text(params, "OrderNumber");
        String hash = Utils.getHash(password + txnId + serviceId + paymentId + txnStatus + amount + currency + authCode);
        String hash2 = Utils.getHash(password + txnId + serviceId + paymentId + txnStatus + amount + currency + authCode + orderNumber);

        JSONObject raw = new JSONObject();
        try {
            raw.put("TransactionType", text(params, "TransactionType"));
            raw.put("PymtMethod", text(params, "PymtMethod"));
            raw.put("ServiceID", serviceId);
            raw.put("PaymentID", paymentId);
            raw.put("OrderNumber", orderNumber);
            raw.put("Amount", amount);
            raw.put("CurrencyCode", currency);
            raw.put("HashValue", hash);
            raw.put("HashValue2", hash2);
            raw.put("TxnID", txnId);
            raw.put("IssuingBank", "Stand-in Bank");
            raw.put("TxnStatus", txnStatus);
            raw.put("AuthCode", authCode);
            raw.put("TxnMessage", txnMessage);
            raw.put("Param6", text(params, "Param6"));
            raw.put("Param7", text(params, "Param7"));
            // A paid card sale with the customer's consent returns a token for the saved card,
            // named after the SOP token that carried the card details.
            if (paid && params.getBoolean("CustConsent") && "CC".equals(params.getString("PymtMethod"))
                    && !text(params, "Token").isEmpty()) {
                raw.put("Token", "OCP-" + params.getString("Token"));
                raw.put("TokenType", "OCP");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        Intent result = new Intent();
        result.putExtra("RawResponse", raw.toString());
        result.putExtra("TxnStatus", txnStatus);
        result.putExtra("TxnMessage", txnMessage);
        setResult(paid ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    private static String text(Bundle params, String key) {
        String value = params.getString(key);
        return value != null ? value : "";
    }
}
