/*
 * Tests the card page reached from checkout, with aina's account and cards held in the server's
 * state. newCardPage and fillCard open and fill a blank card form. A tap on a saved card opens the
 * form prefilled. payAtGateway and assertResult follow a payment through the gateway to the result
 * screen and the server's payment record. CVV and expiry checks stop a payment before the SDK
 * opens, while payWithGateway points the app at a temporary local HTTP server to make the gateway
 * fail.
 */
package com.ralmevex.selfservice.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.CardPageActivity;
import com.ralmevex.selfservice.CheckoutActivity;
import com.ralmevex.selfservice.CheckoutResultActivity;
import com.ralmevex.selfservice.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import standin.State;

/** C2: card payments from checkout (new card, saved card) and removing a saved card; C3: their results. */
public class CardPageTest extends PaymentsTestBase {

    /**
     * Formats expiry as MMyy, counting months from today: 0 is the current month, -1 is last month
     * and so already expired, 12 is a year ahead.
     */
    private static String monthsFromNow(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        return new SimpleDateFormat("MMyy", Locale.UK).format(c.getTime());
    }

    private static CharSequence error(CardPageActivity page, int id) {
        // getError is null when the field shows no error.
        return ((TextView) page.findViewById(id)).getError();
    }

    private int savedCards() {
        synchronized (server.state()) {
            return server.state().user("aina").cards.size();
        }
    }

    @Test
    public void payWithANewCardNotSaved() {
        CheckoutActivity checkout = openCheckout();
        CardPageActivity page = newCardPage(checkout, "25");
        assertFalse(shown(page, R.id.txtRemoveCard));
        assertTrue(shown(page, R.id.checkBoxCustomerConsent));
        // A card that expires this month is still good; a 2-digit CVV is not.
        fillCard(page, "AINA RAHMAN", "5555555555554444", monthsFromNow(0), "12");
        // The typed number is shown grouped in fours with dashes.
        assertEquals("5555-5555-5555-4444", text(page, R.id.cardNumberEditText));
        click(page, R.id.buttonMakePayment);
        // After a refused tap the pay button comes back; the test waits for it before reading the
        // field errors.
        assertTrue(host.await(() -> shown(page, R.id.buttonMakePayment), WAIT));
        assertNotNull(error(page, R.id.cardCVVEditText));
        assertNull(error(page, R.id.cardExpEditText));
        assertFalse(sdkOpened(page));

        type(page, R.id.cardCVVEditText, "123");
        click(page, R.id.buttonMakePayment);
        CheckoutResultActivity result = payAtGateway(page);
        State.Payment p = assertResult(result, "Payment failed", "25.00");
        assertEquals("CC", p.method);
        assertEquals("FAILED", p.status);
        // A payment with a new card leaves aina's two saved cards unchanged.
        assertEquals(2, savedCards());
    }

    @Test
    public void payWithASavedCard() {
        CheckoutActivity checkout = openCheckout();
        RecyclerView cards = checkout.findViewById(R.id.cardList);
        // Visa is the first row and Mastercard the second; only the last-used card shows the
        // select mark.
        View visa = cards.getChildAt(0), mastercard = cards.getChildAt(1);
        assertEquals("**** 1111", text(visa, R.id.txt_card_mask));
        assertTrue(visa.findViewById(R.id.img_card_select).isShown()); // the card she used last
        assertEquals("**** 4444", text(mastercard, R.id.txt_card_mask));
        assertFalse(mastercard.findViewById(R.id.img_card_select).isShown());

        // 4 is below the RM5.00 minimum, so the card tap only shows a toast and no page opens.
        type(checkout, R.id.et_amount_ce, "4");
        mastercard.findViewById(R.id.card_parent).performClick();
        assertEquals("The minimum payment is RM5.00", toast());
        type(checkout, R.id.et_amount_ce, "30");
        mastercard.findViewById(R.id.card_parent).performClick();
        CardPageActivity page = host.awaitScreen(CardPageActivity.class, WAIT);
        assertNotNull(page);
        // The saved card's details arrive after the page opens, so the test waits for the expiry
        // text before reading the fields.
        assertTrue("SOPCard should prefill the card", host.await(() -> text(page, R.id.cardExpEditText).length() > 0, WAIT));
        assertEquals("AINA BINTI RAHMAN", text(page, R.id.cardHolderNameEditText));
        assertEquals("XXXX-XXXX-XXXX-4444", text(page, R.id.cardNumberEditText));
        assertEquals("0630", text(page, R.id.cardExpEditText));
        // A saved card's number is masked and cannot be edited. The consent box is hidden and
        // Remove is shown instead.
        assertFalse(page.findViewById(R.id.cardNumberEditText).isEnabled());
        assertFalse(shown(page, R.id.checkBoxCustomerConsent));
        assertTrue(shown(page, R.id.txtRemoveCard));

        type(page, R.id.cardCVVEditText, "321");
        click(page, R.id.buttonMakePayment);
        State.Payment p = assertResult(payAtGateway(page), "Payment failed", "30.00");
        assertEquals("CC", p.method);
        assertEquals(2, savedCards());
    }

    @Test
    public void removeTheLastUsedCard() {
        CheckoutActivity checkout = openCheckout();
        click(checkout, R.id.btn_ce_submit); // by card: the last used one
        CardPageActivity page = host.awaitScreen(CardPageActivity.class, WAIT);
        assertNotNull(page);
        // Waits for the last-used card, ending 1111, to fill the page before removing it.
        assertTrue(host.await(() -> "XXXX-XXXX-XXXX-1111".equals(text(page, R.id.cardNumberEditText)), WAIT));

        click(page, R.id.txtRemoveCard);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to remove this card?", shadowOf(confirm).getMessage().toString());
        // Confirming the removal finishes the page, and the server keeps only the other card's
        // token.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(page::isFinishing, WAIT));
        synchronized (server.state()) {
            assertEquals(1, savedCards());
            assertEquals("ocp-aina-mc-4d82b6f1", server.state().user("aina").cards.get(0).token);
        }
    }

    /**
     * Taps Pay with the app pointed at a front that hands the gateway's calls to gateway and the
     * app server's to the stand-in, so the gateway's trouble is there before the tap.
     */
    private void payWithGateway(CardPageActivity page, HttpHandler gateway, String message) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back to build standin.url.
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer picks the longest matching context, so /IPG/ paths go to gateway and every
        // other path is forwarded.
        front.createContext("/IPG/", gateway);
        front.createContext("/", this::forward);
        front.start();
        System.setProperty("standin.url", "http://127.0.0.1:" + front.getAddress().getPort());
        try {
            click(page, R.id.buttonMakePayment);
            awaitToast(message);
            assertTrue("Make payment should be back", host.await(() -> shown(page, R.id.buttonMakePayment), WAIT));
            assertFalse(shown(page, R.id.pbMakePayment));
            assertFalse(sdkOpened(page));
        } finally {
            System.setProperty("standin.url", server.url());
            front.stop(0);
        }
    }

    @Test
    public void expiredCardAndGatewayTrouble() throws Exception {
        CardPageActivity page = newCardPage(openCheckout(), "20");
        // A card that expired last month stops at the expiry error, and the SDK never opens.
        fillCard(page, "AINA RAHMAN", "4111111111111111", monthsFromNow(-1), "123");
        click(page, R.id.buttonMakePayment);
        assertTrue(host.await(() -> shown(page, R.id.buttonMakePayment), WAIT));
        assertEquals("Card expired", error(page, R.id.cardExpEditText).toString());
        assertFalse(sdkOpened(page));

        type(page, R.id.cardExpEditText, monthsFromNow(12));
        payWithGateway(page, HttpExchange::close, "Network connection error"); // closed with no answer
        // The gateway answers 200 with an HTML page, and the page reports this as a parsing error.
        payWithGateway(page, ex -> {
            byte[] body = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        }, "Parsing error");
    }
}
