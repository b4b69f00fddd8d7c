/*
 * Covers the dashboard on Main: amount due, address, the six-bar chart in RM and then in m3 with
 * its axis labels and marker text, and the intents that View Bill and Pay start. A second test
 * switches accounts with pickAccount: View Bill shows a not_authorized dialog for one account,
 * while a bill-less account shows zero due, an empty chart, a hidden Pay and a dialog instead of
 * the viewer. A third clears a nickname, signs in with Remember me ticked and starts the app again
 * from SplashActivity, checking that the account goes by its number.
 */
package com.ralmevex.selfservice.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.ralmevex.selfservice.BillViewerActivity;
import com.ralmevex.selfservice.CheckoutActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.ds.DsBillInfo;
import com.ralmevex.selfservice.ds.DsDashboardDetails;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.XYMarkerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import standin.AppHost;
import standin.State;

/** B1: the dashboard's amount due, address, chart (RM and m3), View and Pay. */
public class DashboardTest extends BillsTestBase {

    @Test
    public void dashboardShowsTheAccountAndOpensViewAndPay() {
        ActivityController<MainActivity> mc = signInMain();
        MainActivity main = mc.get();
        BarChart chart = main.findViewById(R.id.chart_monthly_bill);
        // The chart fills once the dashboard data arrives, so the test waits for it before
        // comparing bars.
        assertTrue(host.await(() -> chart.getData() != null, WAIT));
        // Bar i is compared with bills.get(i), and the first two labels read Nov then Oct, so both
        // run newest first.
        List<State.Bill> bills = account(HOME).bills;

        assertEquals("Amount due: RM 18.50", text(main, R.id.txt_last_amount));
        assertEquals(account(HOME).address, text(main, R.id.txt_address));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_pay).getVisibility());
        IBarDataSet bars = chart.getData().getDataSets().get(0);
        assertEquals(6, bars.getEntryCount());
        for (int i = 0; i < 6; i++) {
            // Each bar is the bill's current charge rounded up to two decimals, compared within
            // 0.001 for float error.
            assertEquals(bills.get(i).currentCharge.setScale(2, RoundingMode.UP).floatValue(), bars.getEntryForIndex(i).getY(), 0.001);
        }
        assertEquals("Nov", chart.getXAxis().getValueFormatter().getAxisLabel(0, chart.getXAxis()));
        assertEquals("Oct", chart.getXAxis().getValueFormatter().getAxisLabel(1, chart.getXAxis()));
        // The marker shows the entry's value with an RM prefix and two decimals.
        assertEquals("RM18.52", marker(chart, bars.getEntryForIndex(0)));

        // m3: the same bills' consumption, fetched again
        click(main, R.id.tb_chart);
        // Non-null data is not enough after the toggle, since the chart still has the old RM data;
        // the first bar must already hold a consumption.
        assertTrue(host.await(() -> chart.getData() != null && chart.getData().getDataSets().get(0).getEntryForIndex(0).getY() == bills.get(0).consumption, WAIT));
        bars = chart.getData().getDataSets().get(0);
        for (int i = 0; i < 6; i++) assertEquals(bills.get(i).consumption, bars.getEntryForIndex(i).getY(), 0);
        // In m3 mode the marker shows the value with one decimal and the unit.
        assertEquals("24.0 m3", marker(chart, bars.getEntryForIndex(0)));

        click(main, R.id.btn_view_bill);
        Intent view = host.nextStarted();
        assertEquals(BillViewerActivity.class.getName(), view.getComponent().getClassName());
        // View Bill passes the latest bill's account, date, number and amount as string extras.
        assertEquals(HOME, view.getStringExtra("ACCOUNT_NO"));
        assertEquals("2026-11-15", view.getStringExtra("BILL_DATE"));
        assertEquals("B00012611", view.getStringExtra("BILL_NO"));
        assertEquals("18.50", view.getStringExtra("BILL_AMOUNT"));

        click(main, R.id.btn_pay);
        Intent pay = host.nextStarted();
        assertEquals(CheckoutActivity.class.getName(), pay.getComponent().getClassName());
        // Pay passes the user, the dashboard details and the bill as JSON strings, each parsed
        // back here with the app's parser.
        assertEquals("aina", GsonParser.getGsonParser().fromJson(pay.getStringExtra("USER"), DsUser.class).getUserName());
        DsDashboardDetails details = GsonParser.getGsonParser().fromJson(pay.getStringExtra("DETAILS"), DsDashboardDetails.class);
        assertEquals(HOME, details.getAccNo());
        // compareTo ignores scale, so both 18.5 and 18.50 pass.
        assertEquals(0, details.getAmountDue().compareTo(new BigDecimal("18.50")));
        assertEquals("B00012611", GsonParser.getGsonParser().fromJson(pay.getStringExtra("BILL"), DsBillInfo.class).getBillNo());
    }

    private static String marker(BarChart chart, Entry entry) {
        XYMarkerView marker = (XYMarkerView) chart.getMarker();
        // refreshContent fills the marker view for the entry; a null highlight is enough to set
        // its text.
        marker.refreshContent(entry, null);
        return ((TextView) marker.findViewById(R.id.tvContent)).getText().toString();
    }

    /** A General Customer may not view the bill; an account with no bill yet has nothing to view or pay. */
    @Test
    public void viewAndPayFollowTheAccount() {
        // Added before sign-in, so the account list loaded at sign-in already includes it.
        addAccountWithoutBills("New Flat");
        ActivityController<MainActivity> mc = signInMain();
        MainActivity main = mc.get();
        // Waits on Home's amount first, so the waits after each switch cannot be met by leftover
        // text.
        assertTrue(host.await(() -> text(main, R.id.txt_last_amount).equals("Amount due: RM 18.50"), WAIT));

        pickAccount(mc, R.id.txt_acc_no_dashboard, "Father's House");
        assertTrue(host.await(() -> text(main, R.id.txt_address).equals(account("05230000000003").address), WAIT));
        assertEquals("Amount due: RM 12.10", text(main, R.id.txt_last_amount));
        click(main, R.id.btn_view_bill);
        // For this account View Bill starts nothing and shows a dialog with the not_authorized
        // text.
        assertNull(host.nextStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The screen description doubles as the failure message, showing what was on screen if the
        // text is missing.
        assertTrue(AppHost.describe(main), AppHost.describe(main).contains(main.getString(R.string.not_authorized)));
        dialog.dismiss();

        pickAccount(mc, R.id.txt_acc_no_dashboard, "New Flat");
        assertTrue(host.await(() -> text(main, R.id.txt_address).equals("7 Jalan Baru"), WAIT));
        assertEquals("Amount due: RM 0.00", text(main, R.id.txt_last_amount));
        // With no bill the chart has no data, Pay is GONE, and View Bill still shows a dialog
        // instead of the viewer.
        assertNull(((BarChart) main.findViewById(R.id.chart_monthly_bill)).getData());
        assertEquals(View.GONE, main.findViewById(R.id.btn_pay).getVisibility());
        click(main, R.id.btn_view_bill);
        assertNull(host.nextStarted());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An account without a nickname goes by its number, also in the fresh account list of a start from the launcher. */
    @Test
    public void accountWithoutNicknameAfterAStartFromTheLauncher() {
        synchronized (server.state()) {
            // Clears the nickname of the user's first account link on the server before sign-in.
            server.state().user("aina").accounts.get(0).nickname = null;
        }
        LoginActivity login = startApp();
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        ((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(true);
        // Signing in with Remember me ticked lets the later start from SplashActivity sign in
        // again without the form.
        click(login, R.id.email_sign_in_button);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        assertTrue(host.await(() -> text(main, R.id.txt_acc_no_dashboard).equals(HOME), WAIT));

        // the remembered user is signed in again and the account list comes fresh from the server
        host.start(SplashActivity.class, null);
        // Splash keeps the fresh list in a static field, so its first account's nickname is
        // checked there as null.
        assertTrue(host.await(() -> SplashActivity.mAccounts.get(0).getAccNickname() == null, WAIT));
        MainActivity again = host.awaitScreen(MainActivity.class, WAIT);
        assertTrue(host.await(() -> text(again, R.id.txt_last_amount).equals("Amount due: RM 18.50"), WAIT));
        // With no nickname, the dashboard shows the account number in its place.
        assertEquals(HOME, text(again, R.id.txt_acc_no_dashboard));
    }
}
