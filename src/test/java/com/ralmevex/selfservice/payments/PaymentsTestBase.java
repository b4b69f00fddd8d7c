package com.ralmevex.selfservice.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.eghl.sdk.EGHL;
import com.eghl.sdk.PaymentActivity;
import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.CardPageActivity;
import com.ralmevex.selfservice.CheckoutActivity;
import com.ralmevex.selfservice.CheckoutResultActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.State;

/** Checkout as aina starts it: sign-in, the dashboard's Pay, and the payment SDK's answer. */
public abstract class PaymentsTestBase extends AppTestBase {
    protected static final String HOME = "05010000000001";

    /** Signs aina in and taps Pay on the dashboard (her first account, Home). */
    protected CheckoutActivity openCheckout() {
        MainActivity main = signIn("aina", "Water2024");
        assertTrue("Pay should show", host.await(() -> main.findViewById(R.id.btn_pay).isShown(), WAIT));
        click(main, R.id.btn_pay);
        CheckoutActivity checkout = host.awaitScreen(CheckoutActivity.class, WAIT);
        assertNotNull("Pay should open checkout", checkout);
        return checkout;
    }

    /** From checkout, "Pay with a new card" for this amount. */
    protected CardPageActivity newCardPage(CheckoutActivity checkout, String amount) {
        type(checkout, R.id.et_amount_ce, amount);
        click(checkout, R.id.btnAddCard);
        CardPageActivity page = host.awaitScreen(CardPageActivity.class, WAIT);
        assertNotNull(page);
        return page;
    }

    protected void fillCard(Activity page, String holder, String number, String mmyy, String cvv) {
        type(page, R.id.cardHolderNameEditText, holder);
        type(page, R.id.cardNumberEditText, number);
        type(page, R.id.cardExpEditText, mmyy);
        type(page, R.id.cardCVVEditText, cvv);
    }

    /**
     * The SDK's payment page, started for a result, answers at once; its answer goes back to the
     * screen that started it, as Android returns it, and the result screen opens.
     */
    protected CheckoutResultActivity payAtGateway(Activity caller) {
        ShadowActivity shadow = shadowOf(caller);
        assertTrue("the payment SDK should open", host.await(() -> sdkOpened(caller), WAIT));
        ShadowActivity.IntentForResult sdk = shadow.getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), host.nextStarted().getComponent().getClassName());
        assertEquals(EGHL.REQUEST_PAYMENT, sdk.requestCode);
        PaymentActivity page = Robolectric.buildActivity(PaymentActivity.class, sdk.intent).setup().get();
        shadow.receiveResult(sdk.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        CheckoutResultActivity result = host.awaitScreen(CheckoutResultActivity.class, WAIT);
        assertNotNull("the result screen should open", result);
        return result;
    }

    /** Whether the newest screen started (Robolectric keeps every start, newest last) is the SDK's payment page. */
    protected static boolean sdkOpened(Activity caller) {
        ShadowActivity.IntentForResult last = shadowOf(caller).peekNextStartedActivityForResult();
        return last != null && PaymentActivity.class.getName().equals(last.intent.getComponent().getClassName());
    }

    /** The server's payment of this order number, once update_payment_eg.jsp has recorded the answer. */
    protected State.Payment recorded(String orderNumber) {
        assertTrue("update_payment_eg.jsp should record order " + orderNumber,
                host.await(() -> { State.Payment p = payment(orderNumber); return p != null && !"PENDING".equals(p.status); }, WAIT));
        return payment(orderNumber);
    }

    protected State.Payment payment(String orderNumber) {
        synchronized (server.state()) {
            for (State.Payment p : server.state().payments) if (p.orderNumber.equals(orderNumber)) return p;
            return null;
        }
    }

    protected int paymentCount() {
        synchronized (server.state()) {
            return server.state().payments.size();
        }
    }

    /** The result screen shows the payment as the server recorded it; returns the record. */
    protected State.Payment assertResult(CheckoutResultActivity result, String status, String amount) {
        State.Payment p = recorded(text(result, R.id.tv_refno));
        assertEquals(status, text(result, R.id.tv_status));
        assertEquals(amount, text(result, R.id.tv_amount));
        assertEquals(p.txnId, text(result, R.id.tv_transid));
        assertEquals(0, new java.math.BigDecimal(amount).compareTo(p.amount));
        return p;
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }
}
