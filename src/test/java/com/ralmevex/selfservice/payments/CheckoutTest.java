/*
 * Tests CheckoutActivity for the HOME account after its bills and payments are edited in the
 * server state under its lock. It checks which amount option fills the amount box, and that the
 * card list shows only when card is the method. Amounts under RM5.00, empty or not a number are
 * refused before anything starts. An inactive account is refused by the server and the submit
 * button comes back. An outstanding amount paid by online banking is followed through the gateway
 * to a failed result.
 */
package com.ralmevex.selfservice.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.CheckoutActivity;
import com.ralmevex.selfservice.CheckoutResultActivity;
import com.ralmevex.selfservice.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import standin.State;

/** C1: the checkout screen's amount choices and methods, and an online-banking payment (C3: its result). */
public class CheckoutTest extends PaymentsTestBase {

    private static boolean checked(CheckoutActivity checkout, int id) {
        return ((RadioButton) checkout.findViewById(id)).isChecked();
    }

    @Test
    public void payByOnlineBankingWithAnAmountChoice() {
        synchronized (server.state()) {
            State.Account home = server.state().account(HOME);
            home.bills.get(0).arrears = new BigDecimal("7.40"); // current 18.52, rounding -0.02: due 25.90
            home.lastPaymentMethod = "DD";
            home.lastTokenUsed = null; // her saved cards are none of this account's last payment
        }
        CheckoutActivity checkout = openCheckout();
        assertEquals(HOME, text(checkout, R.id.tv_acc_no));
        // With arrears outstanding, the amount-due option is chosen and its total fills the box.
        assertEquals("25.90", text(checkout, R.id.et_amount_ce));
        assertTrue(checked(checkout, R.id.rb_amountdue));
        assertTrue(checked(checkout, R.id.rb_bank));
        assertFalse(shown(checkout, R.id.clCards));

        click(checkout, R.id.rb_current);
        assertEquals("18.52", text(checkout, R.id.et_amount_ce));
        // Choosing Other puts the due amount back in the box, replacing the current amount.
        click(checkout, R.id.rb_other);
        assertEquals("25.90", text(checkout, R.id.et_amount_ce));
        click(checkout, R.id.rb_cc);
        assertTrue(shown(checkout, R.id.clCards));
        // The card list holds aina's two saved cards.
        assertEquals(2, ((RecyclerView) checkout.findViewById(R.id.cardList)).getChildCount());
        click(checkout, R.id.rb_bank);
        assertFalse(shown(checkout, R.id.clCards));

        // 4.99 is one sen under the minimum, so no payment reaches the server.
        type(checkout, R.id.et_amount_ce, "4.99");
        click(checkout, R.id.btn_ce_submit);
        assertEquals("The minimum payment is RM5.00", toast());
        assertEquals(0, paymentCount());

        click(checkout, R.id.rb_outstanding);
        // The outstanding option fills in the arrears alone, 7.40.
        assertEquals("7.40", text(checkout, R.id.et_amount_ce));
        click(checkout, R.id.btn_ce_submit);
        CheckoutResultActivity result = payAtGateway(checkout);
        State.Payment p = assertResult(result, "Payment failed", "7.40");
        // An online-banking payment is recorded with method DD, status FAILED and txnStatus "1";
        // the result screen shows Transaction Failed.
        assertEquals("DD", p.method);
        assertEquals("FAILED", p.status);
        assertEquals("1", p.txnStatus);
        assertEquals(HOME, p.accountNo);
        assertEquals("Transaction Failed", text(result, R.id.tv_errdesc));
    }

    @Test
    public void inCreditEmptyAmountAndRefusedPayment() {
        synchronized (server.state()) {
            State.Paid paid = new State.Paid();
            paid.receiptNo = "R1";
            paid.paidDate = "2026-11-20 10:00:00";
            paid.counter = "Pos Agent";
            paid.amount = new BigDecimal("30.00"); // more than the 18.50 due
            server.state().account(HOME).payments.add(0, paid);
        }
        CheckoutActivity checkout = openCheckout();
        // Having paid more than is due, the account is in credit: the due and outstanding options
        // are disabled and current is chosen.
        assertFalse(checkout.findViewById(R.id.rb_amountdue).isEnabled());
        assertFalse(checkout.findViewById(R.id.rb_outstanding).isEnabled());
        assertTrue(checked(checkout, R.id.rb_current));
        assertEquals("18.52", text(checkout, R.id.et_amount_ce));

        click(checkout, R.id.rb_bank);
        type(checkout, R.id.et_amount_ce, "");
        // An empty amount is refused by both submit and add card, and no screen is started.
        click(checkout, R.id.btn_ce_submit);
        assertEquals("Please enter the amount to pay", toast());
        click(checkout, R.id.btnAddCard);
        assertEquals("Please enter the amount to pay", toast());
        assertNull(host.nextStarted());
        // text that is no number is no amount either, also for a saved card
        type(checkout, R.id.et_amount_ce, ".");
        click(checkout, R.id.rb_cc);
        View card = ((RecyclerView) checkout.findViewById(R.id.cardList)).getChildAt(0).findViewById(R.id.card_parent);
        for (View pay : new View[]{checkout.findViewById(R.id.btn_ce_submit), checkout.findViewById(R.id.btnAddCard), card}) {
            // The toast is reset before each tap, so toast() reads this tap's message and not an
            // earlier one.
            ShadowToast.reset();
            pay.performClick();
            assertEquals("Please enter the amount to pay", toast());
        }
        assertNull(host.nextStarted());
        click(checkout, R.id.rb_bank);

        synchronized (server.state()) {
            // With status X the server answers that the account is inactive; the submit button
            // returns and the progress bar hides.
            server.state().account(HOME).status = "X";
        }
        type(checkout, R.id.et_amount_ce, "18.52");
        click(checkout, R.id.btn_ce_submit);
        awaitToast("The account is inactive.");
        assertTrue("Submit should be back", host.await(() -> shown(checkout, R.id.btn_ce_submit), WAIT));
        assertFalse(shown(checkout, R.id.pb_checkout));
    }
}
