/*
 * Runs a successful card payment from start to finish with the payment SDK's static paid flag
 * switched on. The test enters a new card, ticks consent and pays at the gateway. It then checks
 * the result screen and the server's records of the payment and the saved card. The flag is reset
 * after each test because, being static, it would carry into later tests in the same JVM.
 */
package com.eghl.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmevex.selfservice.CardPageActivity;
import com.ralmevex.selfservice.CheckoutResultActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.payments.PaymentsTestBase;

import org.junit.After;
import org.junit.Test;

import standin.State;

/** C2 and C3 with the payment SDK stand-in switched to paid: a new card saved with consent, and the succeeded result. */
public class PaidPaymentTest extends PaymentsTestBase {

    @After
    public void unpaid() {
        EGHL.paid = false;
    }

    @Test
    public void paidNewCardIsSaved() {
        EGHL.paid = true;
        CardPageActivity page = newCardPage(openCheckout(), "18.50");
        fillCard(page, "AINA RAHMAN", "5105105105105100", "1229", "123");
        click(page, R.id.checkBoxCustomerConsent);
        click(page, R.id.buttonMakePayment);
        CheckoutResultActivity result = payAtGateway(page);

        State.Payment p = assertResult(result, "Payment succeeded", "18.50");
        assertFalse(shown(result, R.id.tv_errdesc));
        assertEquals("PAID", p.status);
        // The card is saved by a separate request after the result shows, so the test polls
        // savedMask instead of reading the state once.
        assertTrue("set_card_info.jsp should save the card", host.await(() -> savedMask() != null, WAIT));
        synchronized (server.state()) {
            State.Account home = server.state().account(HOME);
            assertEquals(0, home.payments.get(0).amount.compareTo(p.amount));
            assertEquals("eGHL Card", home.payments.get(0).counter);
            State.Card card = server.state().user("aina").cards.get(2);
            assertEquals("XXXXXXXXXXXX5100", card.cardNoMask);
            // The expiry typed as "1229" is stored year first, as "202912".
            assertEquals("202912", card.exp);
            assertEquals("M", card.type);
            assertEquals(card.token, home.lastTokenUsed);
        }
    }

    private String savedMask() {
        synchronized (server.state()) {
            var cards = server.state().user("aina").cards;
            // A mask is returned only once the user holds exactly three cards, since the user
            // starts with two.
            return cards.size() == 3 ? cards.get(2).cardNoMask : null;
        }
    }
}
