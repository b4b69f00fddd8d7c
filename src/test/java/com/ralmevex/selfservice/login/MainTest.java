/*
 * Drives MainActivity through a signed-in and a guest session, checking each tab with assertTab:
 * it waits for the right fragment in frame_container, then compares the action bar title. The
 * first test walks all five bottom-bar tabs and answers the leave-app dialog both ways. The second
 * enters as a guest, checks that the bill tab is hidden and that Dashboard sends the guest to
 * Login. It then relaunches the splash screen with a pushed BILL message and checks the Bills tab
 * and the static extras SplashActivity keeps.
 */
package com.ralmevex.selfservice.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.fragments.BillsFragment;
import com.ralmevex.selfservice.fragments.DashboardFragment;
import com.ralmevex.selfservice.fragments.FeedbackFragment;
import com.ralmevex.selfservice.fragments.InfoFragment;
import com.ralmevex.selfservice.fragments.MoreFragment;

import org.junit.Test;

/** M1: Main's five tabs, the guest's limits, a pushed message's tab and leaving. */
public class MainTest extends LoginTestBase {

    /**
     * The wait comes first because the fragment swap may not have run when click returns. Reading
     * the title only after the right fragment is in the container keeps the title check from
     * racing the swap.
     */
    private void assertTab(MainActivity main, String title, Class<? extends Fragment> fragment) {
        assertTrue(title + " should show", host.await(() -> fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.frame_container)), WAIT));
        assertEquals(title, main.getSupportActionBar().getTitle());
    }

    @Test
    public void tabsSwitchByTheBottomBarAndBackAsksBeforeLeaving() {
        MainActivity main = signIn("aina", "Water2024");
        assertTab(main, "My Dashboard", DashboardFragment.class);
        click(main, R.id.navigation_info);
        assertTab(main, "Info", InfoFragment.class);
        click(main, R.id.navigation_bill);
        assertTab(main, "Bills", BillsFragment.class);
        click(main, R.id.navigation_feedback);
        assertTab(main, "Feedback", FeedbackFragment.class);
        click(main, R.id.navigation_more);
        assertTab(main, "More", MoreFragment.class);
        click(main, R.id.navigation_dashboard);
        assertTab(main, "My Dashboard", DashboardFragment.class);

        // The first Back is declined, so Main must still be running. The second Back is accepted
        // and must finish it.
        main.onBackPressed();
        press(awaitDialog(R.string.leave_app), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(awaitDialog(R.string.leave_app), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestHasNoBillsAndAPushedMessageTypePicksTheTab() {
        LoginActivity login = startApp();
        // Continuing as a guest skips sign-in, and a guest lands on Info rather than the
        // Dashboard.
        click(login, R.id.continue_as);
        MainActivity guest = host.awaitScreen(MainActivity.class, WAIT);
        assertTab(guest, "Info", InfoFragment.class);
        assertEquals(View.GONE, guest.findViewById(R.id.navigation_bill).getVisibility());
        // Dashboard is not open to a guest: the tap must bring up Login and finish the guest's
        // Main.
        click(guest, R.id.navigation_dashboard);
        login = host.awaitScreen(LoginActivity.class, WAIT);
        assertNotNull("Dashboard should send a guest to Login", login);
        assertTrue(guest.isFinishing());

        // The remembered sign-in lets the relaunched splash sign in again, and the push payload
        // arrives as the splash intent's extras.
        signInRemembered(login, "aina", "Water2024");
        relaunch(new Intent(app, SplashActivity.class).putExtra("messageType", "BILL").putExtra("messageId", "7"));
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        assertTab(main, "Bills", BillsFragment.class);
        // The id extra "7" is held as Integer 7, while the type is null once it has chosen the
        // tab.
        assertEquals(Integer.valueOf(7), SplashActivity.extraMessageId);
        assertNull(SplashActivity.extraMessageType);
    }
}
