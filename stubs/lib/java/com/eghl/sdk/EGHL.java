// Stand-in for the eGHL payment SDK's entry point (com.eghl.sdk.EGHL), which is not public.
// It starts the stand-in payment screen (PaymentActivity) for a result with request code 321.
package com.eghl.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EGHL {

    /** Request code of the payment result. */
    public static final int REQUEST_PAYMENT = 321;

    /** The stand-in answers every payment as failed unless a test in this package sets this. */
    static volatile boolean paid = false;

    private static EGHL instance;

    public static synchronized EGHL getInstance() {
        if (instance == null) {
            instance = new EGHL();
        }
        return instance;
    }

    public void executePayment(Bundle params, Activity activity) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_PAYMENT);
    }
}
