/*
 * Checks the Bills tab of the main screen: customer details, the four charge figures, and the bill
 * and payment lists, measured against the server state read through account. awaitAccount is the
 * sync point after every switch: it waits until the header shows the account, the bill list has
 * one row per bill of that account and the first row shows that account's first bill number. A
 * tapped bill row opens the viewer with that bill's extras and PDF, while for one of the accounts
 * the view icon is hidden and a tap starts nothing.
 */
package com.ralmevex.selfservice.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.tabs.TabLayout;
import com.ralmevex.selfservice.BillViewerActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/** B4: the Bills tab's charges, bill history (a row opens the viewer) and payment history. */
public class BillsTabTest extends BillsTestBase {
    /**
     * Account number of the link nicknamed Shop.
     */
    private static final String SHOP = "05120000000002";

    /**
     * Looked up on every call instead of cached, so it keeps working after Main is recreated and
     * its views are replaced.
     */
    private static RecyclerView list(MainActivity main, int id) {
        return main.findViewById(id);
    }

    /** The row's texts once it is laid out (scrolled to). */
    private View row(MainActivity main, int list, int position) {
        // Scrolling first makes the RecyclerView bind a holder for rows off the first screen, and
        // the settle lets layout run; findViewHolderForAdapterPosition returns null for a row not
        // laid out, which would throw here.
        list(main, list).scrollToPosition(position);
        host.settle(50);
        return list(main, list).findViewHolderForAdapterPosition(position).itemView;
    }

    private void awaitAccount(MainActivity main, String accountNo) {
        // The null check covers a list not inflated yet, and comparing the first row's bill number
        // ensures the adapter holds this account's bills, not the previous account's with an equal
        // count.
        assertTrue(host.await(() -> text(main, R.id.txt_cust_acc).equals(accountNo)
                && list(main, R.id.bill_list) != null && list(main, R.id.bill_list).getAdapter().getItemCount() == account(accountNo).bills.size()
                && texts(row(main, R.id.bill_list, 0)).contains(account(accountNo).bills.get(0).billNo), WAIT));
    }

    @Test
    public void billsTabShowsChargesAndHistory() throws Exception {
        ActivityController<MainActivity> mc = signInMain();
        MainActivity main = mc.get();
        click(main, R.id.navigation_bill);
        awaitAccount(main, HOME);

        assertEquals("Aina binti Rahman", text(main, R.id.txt_cust_name));
        assertEquals(account(HOME).address, text(main, R.id.txt_cust_addr));
        assertEquals("RM18.52 RM0.00 RM18.50 RM18.50", text(main, R.id.txt_current_charge) + " " + text(main, R.id.txt_outstading_charge)
                + " " + text(main, R.id.txt_total_payable) + " " + text(main, R.id.txt_amount_due));
        TabLayout tabs = main.findViewById(R.id.tab_bill_history);
        assertEquals("Bills Payments", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());

        // Row 0 is the newest bill and row 2 two bills older, so the list runs newest first.
        assertEquals(12, list(main, R.id.bill_list).getAdapter().getItemCount());
        // texts appends a space after every TextView, hence the trailing space.
        assertEquals("15 Nov 26 B00012611 RM18.50 ", texts(row(main, R.id.bill_list, 0)));
        assertEquals("15 Sept 26 B00012609 RM16.45 ", texts(row(main, R.id.bill_list, 2)));
        assertEquals(account(HOME).payments.size(), list(main, R.id.payment_list).getAdapter().getItemCount());
        assertEquals("20 Oct 26 R0001261020 EGHL CARD RM15.45 ", texts(row(main, R.id.payment_list, 0)));
        assertEquals("19 Aug 26 R0001260819 POS AGENT RM19.55 ", texts(row(main, R.id.payment_list, 2)));

        // Tapping row 2 rather than row 0 checks that the viewer gets the tapped bill, not the
        // latest one.
        row(main, R.id.bill_list, 2).findViewById(R.id.bill_parent_layout).performClick();
        BillViewerActivity viewer = open(BillViewerActivity.class).get();
        Intent extras = viewer.getIntent();
        // The extras carry the bill date in year-month-day form, while the row shows a short one.
        assertEquals(HOME + " 2026-09-15 B00012609 16.45", extras.getStringExtra("ACCOUNT_NO") + " " + extras.getStringExtra("BILL_DATE")
                + " " + extras.getStringExtra("BILL_NO") + " " + extras.getStringExtra("BILL_AMOUNT"));
        PDFView pdf = viewer.findViewById(R.id.pdf_view);
        assertTrue(host.await(() -> pdf.getDocumentBytes() != null, WAIT));
        // The fetched PDF names the tapped bill.
        assertTrue(new String(pdf.getDocumentBytes(), StandardCharsets.ISO_8859_1).contains("(Bill No: B00012609)"));
    }

    /** A General Customer's bills do not open; the history follows the account, also after Main is recreated. */
    @Test
    public void historyFollowsTheAccount() {
        ActivityController<MainActivity> mc = signInMain();
        click(mc.get(), R.id.navigation_bill);
        awaitAccount(mc.get(), HOME);

        pickAccount(mc, R.id.txt_acc_no_bills, "Father's House");
        awaitAccount(mc.get(), "05230000000003");
        View first = row(mc.get(), R.id.bill_list, 0);
        // For this account the view icon is INVISIBLE, and a tap on the row starts no activity.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.img_view_bill).getVisibility());
        first.findViewById(R.id.bill_parent_layout).performClick();
        assertNull(host.nextStarted());

        pickAccount(mc, R.id.txt_acc_no_bills, "Shop");
        awaitAccount(mc.get(), SHOP);
        // The payment count is checked against the new account, so a list left on the old account
        // would fail.
        assertEquals(account(SHOP).payments.size(), list(mc.get(), R.id.payment_list).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(mc.get(), R.id.bill_list, 0).findViewById(R.id.img_view_bill).getVisibility());

        // recreate destroys and rebuilds Main; the tab must come back on Shop, the last account
        // picked, not on Home.
        mc.recreate();
        awaitAccount(mc.get(), SHOP);
        pickAccount(mc, R.id.txt_acc_no_bills, "Home");
        awaitAccount(mc.get(), HOME);
        // After switching back, the payment list shows Home's newest payment again.
        assertEquals("20 Oct 26 R0001261020 EGHL CARD RM15.45 ", texts(row(mc.get(), R.id.payment_list, 0)));
    }
}
