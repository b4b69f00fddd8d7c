/*
 * Drives the More tab and the notification settings screen through the host, the server's recorded
 * state and Robolectric shadows, checking what each kind of user sees and what each row does. Each
 * test starts the app or signs in with AppTestBase helpers, switches to the tab with more(), and
 * reads the visible rows with shownRows(). Logout is checked in four places together: the static
 * SplashActivity fields, the Room user table, the shared preferences and the screen that opens.
 * The notification tests compare the settings checkboxes with the server's record for the app's
 * public token and with the Firebase topics whose names start with "district".
 */
package com.ralmevex.selfservice.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.ListAccountActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.MyProfileActivity;
import com.ralmevex.selfservice.NotificationActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SelectDistrictActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsInfoDistrict;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.stream.Collectors;

import standin.State;

/** I3 (notification settings) and I4 (the More tab for a guest and a signed-in user, the hotline, log out). */
public class MoreTabTest extends AppTestBase {
    /**
     * shownRows walks this array in order, so every expected row string lists the visible rows in
     * this order; reordering the array changes all of those strings.
     */
    private static final int[] ROWS = {R.id.profile_layout, R.id.account_layout, R.id.logout_layout, R.id.district_layout,
            R.id.phone_layout, R.id.signup_layout, R.id.notify_layout, R.id.trx_layout, R.id.version_layout};

    @Test
    public void guestSeesSignUpRowAndCanCallTheHotline() {
        LoginActivity login = startApp();
        // continue_as enters Main without signing in, which gives the guest rows: no profile,
        // account or logout, but a signup row.
        click(login, R.id.continue_as);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        more(main);
        assertEquals("district phone signup notify version", shownRows(main));
        assertEquals("Version 3.5", text(main, R.id.txt_version));

        click(main, R.id.phone_layout);
        // With no activity that resolves ACTION_DIAL, the row click starts nothing, so the row
        // only launches something the package manager can resolve.
        assertNull("no dialer app: nothing opens", host.nextStarted());
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1300000000"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        // Registers a handler for this dial intent, with this action and number, so that the
        // second click finds something to start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        click(main, R.id.phone_layout);
        Intent started = host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:1300000000", started.getDataString());

        click(main, R.id.signup_layout);
        // For a guest, sign-up finishes Main and goes back to the Login screen.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void signedInUserSeesAccountRowsAndLogsOut() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        // Drops the intent queued by signing in, so that each later nextStarted() returns the
        // intent a row click started.
        host.nextStarted();
        more(main);
        assertEquals("profile account logout district phone notify version", shownRows(main));
        int[] rows = {R.id.profile_layout, R.id.account_layout, R.id.district_layout, R.id.notify_layout};
        // rows and screens are parallel arrays: rows[i] must open screens[i], so a new row needs
        // its screen at the same index.
        Class<?>[] screens = {MyProfileActivity.class, ListAccountActivity.class, SelectDistrictActivity.class, NotificationActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            assertEquals(screens[i].getName(), host.nextStarted().getComponent().getClassName());
        }

        // The device uid is read before logout because logout must keep it while it clears the
        // user id.
        String uid = SplashActivity.mUser.getUserUid();
        assertEquals(1, (int) room(() -> Db.getInstance(main).userDao().getAllUsers().size()));
        click(main, R.id.logout_layout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the confirmation and must leave the session alone;
        // settle(200) gives any queued work time to run before the user id is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(200);
        assertEquals(1, (int) SplashActivity.mUser.getUserId());
        click(main, R.id.logout_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming opens Login, finishes Main, clears the user id and the accounts, empties the
        // Room user table and sets "logged" to 0; the -1 default would show if the key were gone.
        assertTrue(host.awaitScreen(LoginActivity.class, WAIT) != null);
        assertTrue(main.isFinishing());
        assertNull(SplashActivity.mUser.getUserId());
        assertEquals(uid, SplashActivity.mUser.getUserUid());
        assertNull(SplashActivity.mAccounts);
        assertEquals(0, (int) room(() -> Db.getInstance(main).userDao().getAllUsers().size()));
        assertEquals(0, main.getSharedPreferences(main.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt("logged", -1));
    }

    @Test
    public void notificationSettingsAreKeptOnTheServerAndFollowTheChosenDistricts() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        host.nextStarted();
        // The user followed districts 0 to 5 only; district 6 stays as it is.
        room(() -> {
            Db.getInstance(main).infoDistrictDao().insert(new DsInfoDistrict("6", 0));
            return null;
        });
        // Unsubscribing district6 here means the count of six topics later on can only be reached
        // by subscribing districts 0 to 5.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("district6");
        more(main);
        click(main, R.id.notify_layout);
        NotificationActivity settings = host.awaitScreen(NotificationActivity.class, WAIT);
        // The submit button is shown once the saved settings have loaded, so the checkboxes are
        // read only after that.
        assertTrue(host.await(() -> settings.findViewById(R.id.btn_submit_notify).isShown(), WAIT));
        assertTrue(checked(settings, R.id.opt_alert) && checked(settings, R.id.opt_bill));

        click(settings, R.id.opt_alert);
        click(settings, R.id.opt_bill);
        click(settings, R.id.btn_submit_notify);
        awaitToast("Notification settings updated");
        // With both options off, submitting must drop every district topic and store 0 for both
        // flags; the record is read under the server state's lock.
        assertTrue(host.await(() -> districtTopics().isEmpty(), WAIT));
        synchronized (server.state()) {
            State.PublicUser device = server.state().publicByToken(SplashActivity.mUser.getPublicToken());
            assertEquals(0, device.notifyAlert);
            assertEquals(0, device.notifyBill);
        }

        // Opened again, the screen shows what the server kept; alerts back on follow the chosen districts again.
        NotificationActivity again = host.start(NotificationActivity.class, null);
        assertTrue(host.await(() -> again.findViewById(R.id.btn_submit_notify).isShown(), WAIT));
        // The new screen loads both flags as 0 from the server; only alerts is then turned back
        // on.
        assertTrue(!checked(again, R.id.opt_alert) && !checked(again, R.id.opt_bill));
        click(again, R.id.opt_alert);
        click(again, R.id.btn_submit_notify);
        assertTrue(host.await(() -> districtTopics().size() == 6, WAIT));
        // districtTopics sorts the names, so this string comparison does not depend on the order
        // the subscriptions were made in.
        assertEquals("[district0, district1, district2, district3, district4, district5]", districtTopics().toString());
        synchronized (server.state()) {
            assertEquals(1, server.state().publicByToken(SplashActivity.mUser.getPublicToken()).notifyAlert);
        }
    }

    @Test
    public void notificationSettingsTheServerRefusesShowAnError() {
        startApp();
        synchronized (server.state()) {
            // Changing the uid on the server's record for this token makes the server refuse the
            // settings request, which the screen reports with its generic error toast.
            server.state().publicByToken(SplashActivity.mUser.getPublicToken()).uid = "another-device";
        }
        NotificationActivity settings = host.start(NotificationActivity.class, null);
        assertTrue(host.await(() -> settings.findViewById(R.id.btn_submit_notify).isShown(), WAIT));
        assertEquals("Oops, error occurred during processing apps command", ShadowToast.getTextOfLatestToast());
    }

    private void more(MainActivity main) {
        // Waits for the navigation item, taps it, then waits for version_layout as the sign that
        // the tab is inflated; neither wait is asserted, so a timeout only shows at the next view
        // lookup.
        host.await(() -> main.findViewById(R.id.navigation_more) != null, WAIT);
        main.findViewById(R.id.navigation_more).performClick();
        host.await(() -> main.findViewById(R.id.version_layout) != null, WAIT);
    }

    /**
     * Turns each visible row's resource entry name into a word by dropping "_layout", so
     * R.id.phone_layout gives "phone", and joins the words with single spaces and no leading
     * space.
     */
    private static String shownRows(MainActivity main) {
        StringBuilder out = new StringBuilder();
        for (int id : ROWS) {
            if (main.findViewById(id).getVisibility() == View.VISIBLE) {
                out.append(out.length() > 0 ? " " : "").append(main.getResources().getResourceEntryName(id).replace("_layout", ""));
            }
        }
        return out.toString();
    }

    private static boolean checked(NotificationActivity settings, int id) {
        // Reads the view through Checkable, so the same helper works for any checkable widget.
        return ((android.widget.Checkable) settings.findViewById(id)).isChecked();
    }

    /**
     * Keeps only the topics that start with "district", sorts them and collects them into a
     * LinkedHashSet that keeps that order, so toString gives "[district0, district1, ...]".
     */
    private static Set<String> districtTopics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics().stream()
                .filter(t -> t.startsWith("district")).sorted().collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
}
