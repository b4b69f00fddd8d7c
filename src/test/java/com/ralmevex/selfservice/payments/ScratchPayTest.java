package com.ralmevex.selfservice.payments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.eghl.sdk.PaymentActivity;
import com.ralmevex.selfservice.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.AppHost;
import standin.State;

public class ScratchPayTest extends AppTestBase {
    @org.junit.Before
    public void freshDashboard() { com.ralmevex.selfservice.fragments.DashboardFragment.mCurrentAccount = null; }

    Activity gateway(Activity caller) {
        ShadowActivity sa = shadowOf(caller);
        if (!host.await(() -> sa.peekNextStartedActivityForResult() != null, WAIT)) { System.out.println("NO SDK START; " + AppHost.describe(caller)); return null; }
        ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
        System.out.println("dropped " + host.nextStarted());
        System.out.println("SDK req " + req.requestCode + " " + req.intent.getExtras());
        PaymentActivity pa = Robolectric.buildActivity(PaymentActivity.class, req.intent).setup().get();
        sa.receiveResult(req.intent, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
        System.out.println("after result: finishing=" + caller.isFinishing() + " peek=" + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        long t = System.currentTimeMillis();
        Activity r = host.awaitScreen(CheckoutResultActivity.class, WAIT);
        System.out.println("awaited " + (System.currentTimeMillis() - t) + " current=" + host.current());
        return r;
    }

    CheckoutActivity openCheckout(MainActivity main) {
        host.await(() -> main.findViewById(R.id.btn_pay) != null && main.findViewById(R.id.btn_pay).isShown(), WAIT);
        System.out.println(AppHost.describe(main));
        click(main, R.id.btn_pay);
        return host.awaitScreen(CheckoutActivity.class, WAIT);
    }

    void dumpPayments() {
        synchronized (server.state()) {
            for (State.Payment p : server.state().payments)
                System.out.println("PAYMENT " + p.paymentId + " order=" + p.orderNumber + " m=" + p.method + " amt=" + p.amount + " st=" + p.status + " txn=" + p.txnId + "/" + p.txnStatus + " msg=" + p.txnMessage + " desc=" + p.desc + " email=" + p.custEmail + " ip=" + p.custIp + " rem=" + p.remarks);
        }
    }

    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t == null) return "none";
        if (t.getView() != null) return "MyToast " + ((TextView) t.getView().findViewById(R.id.toast_content)).getText();
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cardNew() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        CheckoutActivity co = openCheckout(main);
        System.out.println("rb_cc=" + ((android.widget.RadioButton) co.findViewById(R.id.rb_cc)).isChecked());
        type(co, R.id.et_amount_ce, "4");
        click(co, R.id.btnAddCard);
        System.out.println("toast: " + toast());
        type(co, R.id.et_amount_ce, "25");
        click(co, R.id.btnAddCard);
        CardPageActivity cp = host.awaitScreen(CardPageActivity.class, WAIT);
        host.settle(500);
        System.out.println(AppHost.describe(cp));
        type(cp, R.id.cardHolderNameEditText, "AINA RAHMAN");
        type(cp, R.id.cardNumberEditText, "4111111111111111");
        type(cp, R.id.cardExpEditText, "1226");
        type(cp, R.id.cardCVVEditText, "12");
        System.out.println("number=" + text(cp, R.id.cardNumberEditText));
        click(cp, R.id.buttonMakePayment);
        host.settle(1500);
        System.out.println(AppHost.describe(cp) + " errors: exp=" + ((TextView) cp.findViewById(R.id.cardExpEditText)).getError() + " cvv=" + ((TextView) cp.findViewById(R.id.cardCVVEditText)).getError() + " no=" + ((TextView) cp.findViewById(R.id.cardNumberEditText)).getError());
        dumpPayments();
        type(cp, R.id.cardCVVEditText, "123");
        type(cp, R.id.cardExpEditText, "0128");
        click(cp, R.id.buttonMakePayment);
        Activity res = gateway(cp);
        System.out.println(res == null ? "no result" : AppHost.describe(res));
        host.settle(1000);
        dumpPayments();
    }

    @Test
    public void cardSaved() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        CheckoutActivity co = openCheckout(main);
        type(co, R.id.et_amount_ce, "30");
        RecyclerView list = co.findViewById(R.id.cardList);
        list.getChildAt(1).findViewById(R.id.card_parent).performClick();
        CardPageActivity cp = host.awaitScreen(CardPageActivity.class, WAIT);
        host.settle(1500);
        System.out.println(AppHost.describe(cp) + " remove shown=" + cp.findViewById(R.id.txtRemoveCard).isShown() + " consent shown=" + cp.findViewById(R.id.checkBoxCustomerConsent).isShown());
        type(cp, R.id.cardCVVEditText, "321");
        click(cp, R.id.buttonMakePayment);
        Activity res = gateway(cp);
        System.out.println(res == null ? "no result" : AppHost.describe(res));
        host.settle(1000);
        dumpPayments();
    }

    @Test
    public void cardRemove() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        CheckoutActivity co = openCheckout(main);
        click(co, R.id.btn_ce_submit);
        CardPageActivity cp = host.awaitScreen(CardPageActivity.class, WAIT);
        host.settle(1500);
        System.out.println(AppHost.describe(cp));
        click(cp, R.id.txtRemoveCard);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(AppHost.describe(cp));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(cp::isFinishing, WAIT);
        System.out.println("finishing=" + cp.isFinishing() + " cards=" + server.state().user("aina").cards.size());
    }

    @Test
    public void account2() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        click(main, R.id.txt_acc_no_dashboard);
        SelectAccountActivity sel = host.awaitScreen(SelectAccountActivity.class, WAIT);
        RecyclerView list = sel.findViewById(R.id.account_list);
        host.await(() -> list.getChildCount() > 2, WAIT);
        list.getChildAt(1).findViewById(R.id.checked_text_item).performClick();
        host.settle(2000);
        CheckoutActivity co = openCheckout(main);
        System.out.println(AppHost.describe(co));
    }

    @Test
    public void ddRun() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        CheckoutActivity co = openCheckout(main);
        System.out.println(AppHost.describe(co));
        for (int id : new int[]{R.id.rb_current, R.id.rb_outstanding, R.id.rb_other, R.id.rb_amountdue}) {
            click(co, id);
            System.out.println(co.getResources().getResourceEntryName(id) + " -> " + text(co, R.id.et_amount_ce));
        }
        click(co, R.id.rb_bank);
        System.out.println("clCards shown=" + co.findViewById(R.id.clCards).isShown());
        type(co, R.id.et_amount_ce, "4.99");
        click(co, R.id.btn_ce_submit);
        System.out.println(AppHost.describe(co));
        type(co, R.id.et_amount_ce, "12.30");
        click(co, R.id.btn_ce_submit);
        Activity res = gateway(co);
        System.out.println(res == null ? "no result" : AppHost.describe(res));
        host.settle(1000);
        dumpPayments();
    }
}
