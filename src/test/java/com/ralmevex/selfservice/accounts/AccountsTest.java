/*
 * Drives the account screens through their real activities against a local server. Each test signs
 * in, then moves between the list, edit, add, select and barcode screens by opening the intents
 * the app itself started. It checks both the views and the server's state. Screens are kept as
 * ActivityControllers, so a test can pause a parent, destroy the child and resume the parent to
 * see its reload, as happens after Back. The helpers flatten RecyclerView rows into "|"-joined
 * text, read server state under its lock, and feed codes to the barcode reader's detector by
 * reflection.
 */
package com.ralmevex.selfservice.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.ralmevex.selfservice.AddAccountActivity;
import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.BarcodeReaderActivity;
import com.ralmevex.selfservice.EditAccountActivity;
import com.ralmevex.selfservice.ListAccountActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SelectAccountActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.fragments.BillsFragment;
import com.ralmevex.selfservice.fragments.DashboardFragment;
import com.ralmevex.selfservice.utils.GsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.State;

/** Jobs A1-A4 and B5: the account screens against the stand-in server. */
public class AccountsTest extends AppTestBase {
    /**
     * SHOP is the second account linked to the signed-in user at the start; NEW is not yet linked
     * to that user and is the number the add tests link.
     */
    private static final String SHOP = "05120000000002", NEW = "05450000000005";

    // ---- the jobs

    @Test
    public void a2ListsAccountsFromMoreTabAndOpensEditAndAdd() {
        // signInMain keeps Main's controller, but this test only needs the activity itself.
        MainActivity main = signInMain().get();
        click(main, R.id.navigation_more);
        click(main, R.id.account_layout);
        ListAccountActivity list = open(ListAccountActivity.class).get();
        RecyclerView rv = list.findViewById(R.id.fbu_list);
        // Rows arrive from the network, so the test waits for three; rows only sees laid-out
        // children, so the count is what the screen shows.
        assertTrue(host.await(() -> rows(rv).size() == 3, WAIT));
        // Each list row reads account number, nickname and address in view order.
        assertEquals("05010000000001|Home|12 Jalan Cempaka 3, Taman Seri Mawar, 43000 Kuala Selatan", rows(rv).get(0));
        assertEquals(SHOP + "|Shop|Lot 7, Jalan Niaga 2, Pusat Bandar Bukit Hijau, 44100 Bukit Hijau", rows(rv).get(1));

        // Tapping the second row must open the edit screen for that same account.
        rv.getChildAt(1).performClick();
        EditAccountActivity edit = open(EditAccountActivity.class).get();
        assertEquals(SHOP, text(edit, R.id.lblAccountNo));
        assertEquals("Shop", text(edit, R.id.urAccountNickname));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btnRegEb).getVisibility());

        // The add screen's intent is only inspected here and never opened.
        click(list, R.id.btn_add_account_2);
        Intent add = host.nextStarted();
        assertEquals(AddAccountActivity.class.getName(), add.getComponent().getClassName());
        // The intent carries the signed-in user as JSON under "RegisteredUser"; parsing it with
        // the app's Gson must give user id 1.
        assertEquals(Integer.valueOf(1), GsonParser.getGsonParser().fromJson(add.getStringExtra("RegisteredUser"), DsUser.class).getUserId());
    }

    @Test
    public void a1AddsAccountShowsAddressAndListRefreshes() {
        signInMain();
        // A null intent makes screen build a plain one, so the list starts as if opened fresh.
        ActivityController<ListAccountActivity> lc = screen(ListAccountActivity.class, null);
        RecyclerView rv = lc.get().findViewById(R.id.fbu_list);
        assertTrue(host.await(() -> rows(rv).size() == 3, WAIT));
        click(lc.get(), R.id.btn_add_account_2);
        // Pausing the list before the add screen opens lets the later resume trigger its reload,
        // as Android would on return.
        lc.pause();
        ActivityController<AddAccountActivity> ac = open(AddAccountActivity.class);
        AddAccountActivity add = ac.get();
        type(add, R.id.urAccountNo, NEW);
        type(add, R.id.urAccountNickname, "My Home & Co");
        click(add, R.id.btnAdd);
        // The address label fills only after the server answers, so its text is the sign that the
        // add went through.
        assertTrue(host.await(() -> text(add, R.id.lblAddress).startsWith("21 Jalan Sungai Jernih 2"), WAIT));
        assertEquals(add.getString(R.string.add_account_success), ShadowToast.getTextOfLatestToast());
        assertEquals("My Home & Co", link("aina", NEW).nickname);
        // The app refetches its accounts after adding, so the shared list grows from three to
        // four.
        assertTrue(host.await(() -> SplashActivity.mAccounts.size() == 4, WAIT));

        // Tearing down the add screen and then resuming the list acts like Back; the list must
        // reload and show the new fourth row.
        ac.pause().stop().destroy();
        lc.resume();
        assertTrue(host.await(() -> rows(rv).size() == 4, WAIT));
        assertTrue(rows(rv).get(3).startsWith(NEW + "|My Home & Co|21 Jalan"));
    }

    @Test
    public void a3RenamesRegistersAndCancelsEbThenRemoves() {
        // The email is changed before sign-in, under the state lock, because the server's threads
        // read the same state; registering e-billing later must copy this address.
        synchronized (server.state()) {
            user("aina").email = "aina+home@mail.test";
        }
        signInMain();
        ActivityController<ListAccountActivity> lc = screen(ListAccountActivity.class, null);
        RecyclerView rv = lc.get().findViewById(R.id.fbu_list);
        assertTrue(host.await(() -> rows(rv).size() == 3, WAIT));
        rv.getChildAt(1).performClick();
        // The list is paused so that resuming it at the end reloads it.
        lc.pause();
        ActivityController<EditAccountActivity> ec = open(EditAccountActivity.class);
        EditAccountActivity edit = ec.get();

        type(edit, R.id.urAccountNickname, "Kedai Aina");
        click(edit, R.id.btnUpdate);
        // The rename is observed through the app's shared account list, where index 1 is the shop
        // account.
        assertTrue(host.await(() -> "Kedai Aina".equals(SplashActivity.mAccounts.get(1).getAccNickname()), WAIT));
        assertEquals(edit.getString(R.string.edit_account_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Kedai Aina", link("aina", SHOP).nickname);

        click(edit, R.id.btnRegEb);
        // A successful registration swaps the buttons: cancel becomes visible and register is
        // hidden.
        assertTrue(host.await(() -> shown(edit, R.id.btnCancelEb) && !shown(edit, R.id.btnRegEb), WAIT));
        assertEquals(edit.getString(R.string.reg_eb_success), ShadowToast.getTextOfLatestToast());
        assertTrue(account(SHOP).eb);
        assertEquals("aina+home@mail.test", account(SHOP).ebEmail);

        click(edit, R.id.btnCancelEb);
        assertTrue(host.await(() -> shown(edit, R.id.btnRegEb) && !shown(edit, R.id.btnCancelEb), WAIT));
        assertFalse(account(SHOP).eb);

        // Remove asks for confirmation in a dialog; pressing its positive button confirms it.
        click(edit, R.id.btnRemove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After removal the screen stays open read-only: the removed label shows, the action
        // buttons hide and the nickname can no longer be edited.
        assertTrue(host.await(() -> shown(edit, R.id.txtRemoved), WAIT));
        assertFalse(shown(edit, R.id.btnUpdate) || shown(edit, R.id.btnRemove) || shown(edit, R.id.btnRegEb));
        assertFalse(edit.findViewById(R.id.urAccountNickname).isEnabled());
        assertNull(link("aina", SHOP));
        // The shared account list drops from three to two once the app refetches.
        assertTrue(host.await(() -> SplashActivity.mAccounts.size() == 2, WAIT));

        ec.pause().stop().destroy();
        lc.resume();
        // Back on the list, the reload must show only the two remaining accounts.
        assertTrue(host.await(() -> rows(rv).size() == 2, WAIT));
    }

    @Test
    public void a4PickedAccountIsWhatDashboardAndBillsLoad() {
        ActivityController<MainActivity> mc = signInMain();
        MainActivity main = mc.get();
        // Main first shows the first linked account, identified by its address.
        assertTrue(host.await(() -> text(main, R.id.txt_address).startsWith("12 Jalan Cempaka"), WAIT));
        // Tapping the account label on the dashboard opens the account picker.
        click(main, R.id.txt_acc_no_dashboard);
        mc.pause();
        ActivityController<SelectAccountActivity> sc = open(SelectAccountActivity.class);
        RecyclerView rv = sc.get().findViewById(R.id.account_list);
        // The picker starts with the current account, row 0, checked.
        assertTrue(host.await(() -> rows(rv).size() == 3 && checked(rv, 0), WAIT));
        // Picker rows show only the number and nickname, with no address.
        assertEquals(SHOP + "|Shop", rows(rv).get(1));

        // Tapping a row picks it and closes the picker at once, without a confirm step.
        rv.getChildAt(1).findViewById(R.id.checked_text_item).performClick();
        assertTrue(sc.get().isFinishing());
        // The pick is stored in the static current account of both the dashboard and bills
        // fragments.
        assertEquals(SHOP, DashboardFragment.mCurrentAccount.getAccountNo());
        assertEquals(SHOP, BillsFragment.mCurrentAccount.getAccountNo());
        sc.pause().stop().destroy();
        // Resuming Main reloads the dashboard for the picked account.
        mc.resume();
        assertTrue(host.await(() -> text(main, R.id.txt_address).startsWith("Lot 7, Jalan Niaga 2"), WAIT));
        assertEquals("Shop", text(main, R.id.txt_acc_no_dashboard));

        click(main, R.id.navigation_bill);
        // The bills views exist only after the bills fragment inflates, so the null check sits
        // inside the wait.
        assertTrue(host.await(() -> main.findViewById(R.id.txt_cust_acc) != null && SHOP.equals(text(main, R.id.txt_cust_acc)), WAIT));
        assertEquals("Shop", text(main, R.id.txt_acc_no_bills));

        // The process was lost: Android reopens the screen before Splash has a user again.
        SplashActivity.mUser = null;
        // With no user in SplashActivity, the picker must open with an empty list rather than
        // fail.
        RecyclerView empty = screen(SelectAccountActivity.class, null).get().findViewById(R.id.account_list);
        assertEquals(0, empty.getAdapter().getItemCount());
    }

    @Test
    public void b5ScannedAccountNumberFillsAddScreen() throws Exception {
        // With a camera feature declared, the add screen offers the scan icon; the test without it
        // expects none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        signIn("aina", "Water2024");
        AddAccountActivity add = host.start(AddAccountActivity.class, addIntent(SplashActivity.mUser));
        EditText no = add.findViewById(R.id.urAccountNo);
        tapScanIcon(no);
        // The scanner is started for a result, so the test takes that intent and answers for it.
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeReaderActivity.class.getName(), scan.getComponent().getClassName());

        // Back from the scanner without a code keeps the field.
        shadowOf(add).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled scan with no data must leave the number field empty.
        assertEquals("", no.getText().toString());

        tapScanIcon(no);
        scan = shadowOf(add).getNextStartedActivityForResult().intent;
        // Building the reader from the same intent lets its result be handed back to the add
        // screen.
        ActivityController<BarcodeReaderActivity> rc = screen(BarcodeReaderActivity.class, scan);
        // A code with three ";"-separated parts counts as complete; only the first part, the
        // account number, lands in the field.
        detect(rc.get(), NEW + ";B00022611;11980");
        assertTrue(rc.get().isFinishing());
        // The reader's result code and intent are passed back to the add screen, as Android would
        // do.
        shadowOf(add).receiveResult(scan, shadowOf(rc.get()).getResultCode(), shadowOf(rc.get()).getResultIntent());
        assertEquals(NEW, no.getText().toString());

        click(add, R.id.btnAdd);
        assertTrue(host.await(() -> link("aina", NEW) != null, WAIT));
    }

    // ---- rules and error branches

    @Test
    public void addChecksTheNumberAndDefaultsTheNickname() {
        signIn("aina", "Water2024");
        AddAccountActivity add = host.start(AddAccountActivity.class, addIntent(SplashActivity.mUser));
        EditText no = add.findViewById(R.id.urAccountNo);
        // Index 2 is the end drawable; without a camera feature the field has no scan icon.
        assertNull("no camera, no scan icon", no.getCompoundDrawables()[2]);

        // An empty number shows the same text both as a toast and as the field's error.
        click(add, R.id.btnAdd);
        assertEquals(add.getString(R.string.acc_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(add.getString(R.string.acc_empty), no.getError().toString());
        // A number shorter than the 14-digit ones used elsewhere gets the invalid-number error.
        type(add, R.id.urAccountNo, "0545000000");
        click(add, R.id.btnAdd);
        assertEquals(add.getString(R.string.acc_no_invalid), no.getError().toString());
        // A well-formed number the server does not know comes back as the server's message in a
        // toast.
        type(add, R.id.urAccountNo, "05990000000009");
        click(add, R.id.btnAdd);
        awaitToast("Account number not found.");
        // Adding an account that is already linked is refused, and the user still has three
        // accounts.
        type(add, R.id.urAccountNo, "05010000000001");
        click(add, R.id.btnAdd);
        awaitToast("This account is already linked to your profile.");
        assertEquals(3, user("aina").accounts.size());

        type(add, R.id.urAccountNo, NEW);
        // An empty nickname defaults to the account number, which is written back into the field
        // and saved on the server.
        type(add, R.id.urAccountNickname, "");
        click(add, R.id.btnAdd);
        assertEquals(NEW, text(add, R.id.urAccountNickname));
        assertTrue(host.await(() -> link("aina", NEW) != null, WAIT));
        assertEquals(NEW, link("aina", NEW).nickname);
    }

    @Test
    public void editDefaultsNicknameCancelsRemoveAndRestoresButtonsAfterFailure() {
        signIn("aina", "Water2024");
        // The edit screen is started directly, with the user and the second account passed as JSON
        // extras.
        EditAccountActivity edit = host.start(EditAccountActivity.class, editIntent(SplashActivity.mUser, SplashActivity.mAccounts.get(1)));
        type(edit, R.id.urAccountNickname, "");
        click(edit, R.id.btnUpdate);
        assertEquals(SHOP, text(edit, R.id.urAccountNickname));
        assertTrue(host.await(() -> SHOP.equals(link("aina", SHOP).nickname), WAIT));

        // The negative button cancels the removal, so after settling the link must still exist.
        click(edit, R.id.btnRemove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        assertNotNull(link("aina", SHOP));

        // The register button appears once the screen has the account's e-billing flags.
        assertTrue(host.await(() -> shown(edit, R.id.btnRegEb), WAIT));
        // rewriteUrl reads the property on each request, so only requests made after this line go
        // to the unreachable port.
        System.setProperty("standin.url", "http://127.0.0.1:1"); // the server cannot be reached
        click(edit, R.id.btnRegEb);
        // After the failed request the progress bar hides and the buttons come back.
        assertTrue(host.await(() -> !shown(edit, R.id.progressBar2) && shown(edit, R.id.btnUpdate), WAIT));
        assertTrue("Register E-Billing is offered again", shown(edit, R.id.btnRegEb));
    }

    /** The registration wizard passes its new user to these screens while SplashActivity.mUser is the public user. */
    @Test
    public void refreshesAfterAddAndEditUseTheScreensOwnUser() {
        // startApp stops on Login while SplashActivity still holds the public user; the test keeps
        // it to put back later.
        LoginActivity login = startApp();
        DsUser publicUser = SplashActivity.mUser;
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);
        assertNotNull(host.awaitScreen(MainActivity.class, WAIT));
        DsUser registered = SplashActivity.mUser;
        DsAccountInfo shop = SplashActivity.mAccounts.get(1);
        shop.setCanRegisterEB(false); // the wizard's list reads no e-billing flags
        // Restoring the public user and clearing the accounts, as the wizard leaves them, forces
        // both screens to rely only on the user in their intent.
        SplashActivity.mUser = publicUser;
        SplashActivity.mAccounts = null;

        AddAccountActivity add = host.start(AddAccountActivity.class, addIntent(registered));
        type(add, R.id.urAccountNo, NEW);
        click(add, R.id.btnAdd);
        // The refresh after adding must use the intent's user, whose account list grows to four.
        assertTrue(host.await(() -> SplashActivity.mAccounts != null && SplashActivity.mAccounts.size() == 4, WAIT));

        EditAccountActivity edit = host.start(EditAccountActivity.class, editIntent(registered, shop));
        // The edit screen starts from the account it was given, so the cleared flag hides the
        // register button until a refresh.
        assertFalse(shown(edit, R.id.btnRegEb));
        type(edit, R.id.urAccountNickname, "Kedai");
        click(edit, R.id.btnUpdate);
        assertTrue("the refresh brings the E-Billing button", host.await(() -> shown(edit, R.id.btnRegEb), WAIT));
    }

    @Test
    public void readerAsksForCameraAndReturnsOnlyFullBillCodes() throws Exception {
        BarcodeReaderActivity reader = screen(BarcodeReaderActivity.class, null).get();
        SurfaceView sv = reader.findViewById(R.id.sv_barcode);
        // No real surface is ever created, so the fake holder's callbacks are called by hand;
        // after that the reader must have asked for the camera.
        for (SurfaceHolder.Callback cb : ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sv.getHolder());
        }
        assertEquals(Manifest.permission.CAMERA, shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the camera permission must show the scanner_unable_to_work toast.
        reader.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(reader.getString(R.string.scanner_unable_to_work), ShadowToast.getTextOfLatestToast());

        // A bare number and a code with an empty last part are both incomplete, so the reader
        // keeps scanning.
        detect(reader, NEW);
        detect(reader, NEW + ";B00022611;");
        assertFalse("scanning goes on", reader.isFinishing());
    }

    // ---- helpers

    private static Intent addIntent(DsUser user) {
        // The user is serialised with the app's Gson so the screen parses it as it would a real
        // extra.
        return new Intent(RuntimeEnvironment.getApplication(), AddAccountActivity.class)
                .putExtra("RegisteredUser", GsonParser.getGsonParser().toJson(user));
    }

    private static Intent editIntent(DsUser user, DsAccountInfo account) {
        // The edit screen takes both the account, under "accountInfo", and the user, under
        // "appsUser", as JSON.
        return new Intent(RuntimeEnvironment.getApplication(), EditAccountActivity.class)
                .putExtra("accountInfo", GsonParser.getGsonParser().toJson(account))
                .putExtra("appsUser", GsonParser.getGsonParser().toJson(user));
    }

    private void tapScanIcon(EditText field) {
        int[] at = new int[2];
        field.getLocationOnScreen(at);
        // The touch point is 8 px inside the right edge at half height, where the end drawable
        // sits; a DOWN followed by an UP makes a tap there.
        float x = at[0] + field.getWidth() - 8, y = at[1] + field.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Stands in for the camera: hands one detected code to the processor the reader set on its detector. */
    @SuppressWarnings("unchecked")
    private void detect(BarcodeReaderActivity reader, String value) throws Exception {
        // The reader's private detector field is read by reflection because nothing exposes it.
        Field f = BarcodeReaderActivity.class.getDeclaredField("detector");
        f.setAccessible(true);
        Object detector = f.get(reader);
        SparseArray<Barcode> items = new SparseArray<>();
        Barcode code = new Barcode();
        code.displayValue = value;
        items.put(0, code);
        // Detector keeps its processor in a private field; matching fields by type finds it
        // without relying on its name.
        for (Field p : Detector.class.getDeclaredFields()) {
            if (p.getType() == Detector.Processor.class) {
                p.setAccessible(true);
                ((Detector.Processor<Barcode>) p.get(detector)).receiveDetections(new Detector.Detections<>(items, null, true));
            }
        }
        // Settling lets whatever the processor posted, such as finishing the reader, run before
        // the caller checks.
        host.settle(100);
    }

    /** Each shown row's texts joined with "|". */
    private static List<String> rows(RecyclerView rv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder s = new StringBuilder();
            texts(rv.getChildAt(i), s);
            // substring(1) drops the "|" that texts puts before the first text, so every row needs
            // at least one TextView.
            rows.add(s.substring(1));
        }
        return rows;
    }

    private static void texts(View v, StringBuilder s) {
        // The walk is depth-first in child order; a CheckedTextView is a TextView, so picker rows
        // include its text.
        if (v instanceof TextView) s.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }

    private static boolean checked(RecyclerView rv, int row) {
        return ((CheckedTextView) rv.getChildAt(row).findViewById(R.id.checked_text_item)).isChecked();
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; both INVISIBLE and GONE count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private State.Link link(String userName, String accountNo) {
        // Reads lock the server state because the server's handler threads change it while the
        // test runs.
        synchronized (server.state()) {
            return server.state().user(userName).link(accountNo);
        }
    }

    private State.Account account(String accountNo) {
        synchronized (server.state()) {
            return server.state().account(accountNo);
        }
    }
}
