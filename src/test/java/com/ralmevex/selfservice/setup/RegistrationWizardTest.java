/*
 * Walks the five-step registration wizard the way the app reaches it, from Login's register
 * button, and checks each step against the server's state, Room and the Firebase topic set. The
 * wizard is built from the exact intent Login started and is kept in a controller, so tests can
 * pause, stop, restart or destroy it as Android would. step() reads which step fragment is
 * visible, and next() presses the stepper's Next and waits for the expected step. register() and
 * registerAndVerify() chain these helpers, so later tests begin on step 2 or 3 with a fresh user
 * on the server.
 */
package com.ralmevex.selfservice.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.AddAccountActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SetupActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import standin.State;

/** The registration wizard (W1-W5), opened from Login's "register" as the app opens it. */
public class RegistrationWizardTest extends SetupTestBase {
    /**
     * Ids of the stepper library's own Next, Back and Complete buttons, which the wizard shows
     * below its steps.
     */
    static final int NEXT = com.stepstone.stepper.R.id.ms_stepNextButton;
    static final int BACK = com.stepstone.stepper.R.id.ms_stepPrevButton;
    static final int COMPLETE = com.stepstone.stepper.R.id.ms_stepCompleteButton;
    /**
     * Indexed by district number, so SWITCHES[i] is the switch for district i and lines up with
     * the device record's districts array.
     */
    static final int[] SWITCHES = {R.id.district0, R.id.district1, R.id.district2, R.id.district3,
            R.id.district4, R.id.district5, R.id.district6};

    /**
     * Set by openWizardFrom. The controller drives the wizard's lifecycle, and setup is the
     * running activity.
     */
    ActivityController<SetupActivity> wizard;
    SetupActivity setup;

    /** Fresh install, Login's "register"; the wizard starts with the intent Login built, on step 0 loaded. */
    void openWizard() {
        openWizardFrom(startApp());
    }

    /**
     * Under Robolectric, clicking register only records the start, so the intent is taken from the
     * host and the wizard is built from it. The step-0 progress bar turning GONE marks the
     * districts step as loaded.
     */
    void openWizardFrom(LoginActivity login) {
        click(login, R.id.btn_reg_new);
        Intent intent = host.nextStarted();
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        wizard = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        setup = wizard.get();
        assertTrue(host.await(() -> setup.findViewById(R.id.simpleProgress0) != null
                && setup.findViewById(R.id.simpleProgress0).getVisibility() == View.GONE, WAIT));
    }

    /** The step shown: the position of the step fragment that is visible. */
    int step() {
        // The order matches the wizard's step positions 0 to 4. The first visible fragment decides
        // the result. A visible fragment not in this list makes indexOf give -1, and so does
        // having none visible.
        List<Class<?>> steps = List.of(DistrictsInfoFragment.class, RegistrationFragment.class, VerificationCodeFragment.class,
                AddAccountFragment.class, CompleteFragment.class);
        for (Fragment f : setup.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) return steps.indexOf(f.getClass());
        }
        return -1;
    }

    /**
     * Fails if the wizard does not reach expectedStep within WAIT. Afterwards it lets the host run
     * briefly, so work started by the step change can proceed before the caller continues.
     */
    void next(int expectedStep) {
        click(setup, NEXT);
        assertTrue("should reach step " + expectedStep, host.await(() -> step() == expectedStep, WAIT));
        host.settle(100);
    }

    void fillForm(String username, String email, String password, String confirm, String ic, String name, String phone) {
        type(setup, R.id.urUsername, username);
        type(setup, R.id.urEmail, email);
        type(setup, R.id.urPassword, password);
        type(setup, R.id.urConfirmPassword, confirm);
        type(setup, R.id.urIcNo, ic);
        type(setup, R.id.urName, name);
        type(setup, R.id.urPhone, phone);
    }

    /** Steps 0 and 1: default districts, then a new user "sitiaminah"; ends on step 2. */
    void register() {
        openWizard();
        next(1);
        fillForm("sitiaminah", "siti+home@example.com", "Pass1234", "Pass1234", "950505105577", "Siti Aminah", "0123344556");
        next(2);
    }

    /** Through step 2 with the code the server holds; ends on step 3. */
    void registerAndVerify() {
        register();
        type(setup, R.id.txtCode, user("sitiaminah").verificationCode);
        next(3);
    }

    /**
     * Returns the field's error text, or null when the field shows none.
     */
    String error(int id) {
        CharSequence error = ((EditText) setup.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void w1DistrictsStepShowsAndSavesTheDevicesDistricts() {
        LoginActivity login = startApp();
        // Set before the wizard opens, so step 0 loads {0,1,1,1,1,1,0} from the device record,
        // with districts 0 and 6 off.
        device().districts = new int[]{0, 1, 1, 1, 1, 1, 0};
        openWizardFrom(login);
        boolean[] shown = new boolean[7];
        for (int i = 0; i < 7; i++) shown[i] = ((CompoundButton) setup.findViewById(SWITCHES[i])).isChecked();
        assertArrayEquals(new boolean[]{false, true, true, true, true, true, false}, shown);

        ((CompoundButton) setup.findViewById(R.id.district0)).setChecked(true);
        ((CompoundButton) setup.findViewById(R.id.district3)).setChecked(false);
        // Leaving step 0 saves the switches. Turning 0 on and 3 off gives {1,1,1,0,1,1,0}.
        next(1);

        assertArrayEquals(new int[]{1, 1, 1, 0, 1, 1, 0}, device().districts);
        // Room and the topics change asynchronously, so both are polled. Once district6 is
        // unsubscribed, the remaining topic checks need no wait.
        assertTrue(host.await(() -> "0=1 1=1 2=1 3=0 4=1 5=1 6=0 ".equals(districtRows(setup))
                && !FirebaseMessaging.getInstance().getSubscribedTopics().contains("district6"), WAIT));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("district3"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("district0"));
    }

    @Test
    public void w2RegistrationStoresTheUserAndGoesToTheCode() {
        register();
        State.User u = user("sitiaminah");
        assertNotNull(u);
        assertEquals("Pass1234", u.password);
        assertEquals("Siti Aminah", u.name);
        assertEquals("siti+home@example.com", u.email);
        assertEquals("950505105577", u.icno);
        assertEquals("0123344556", u.phone);
        assertFalse(u.isVerified);
        // The server's user is tied to this device's uid, the same uid device() matches the device
        // record by.
        assertEquals(SplashActivity.mUser.getUserUid(), u.userUid);
        assertNotNull(u.verificationCode);

        // Room is filled in the background. Exactly one user row must appear, and it must carry
        // the server's user id and first token.
        assertTrue(host.await(() -> {
            List<DsUser> users = room(() -> Db.getInstance(setup).userDao().getAllUsers());
            return users != null && users.size() == 1 && "sitiaminah".equals(users.get(0).getUserName());
        }, WAIT));
        DsUser stored = room(() -> Db.getInstance(setup).userDao().getUser());
        assertEquals(Integer.valueOf(u.userId), stored.getUserId());
        assertEquals(u.tokens.get(0), stored.getUserToken());
        // Once the user is registered, the username can no longer be edited.
        assertFalse(setup.findViewById(R.id.urUsername).isEnabled());
    }

    @Test
    public void w3CorrectCodeVerifiesTheUser() throws IOException {
        register();
        // Resend starts locked behind a countdown. The pattern accepts both 15:00 and 14:xx.
        assertFalse(setup.findViewById(R.id.btnResend).isEnabled());
        assertTrue(text(setup, R.id.btnResend).matches("Resend code in 1[45]:\\d\\d"));
        // The code is taken from the server before typing, so it is the one the server will check.
        String code = user("sitiaminah").verificationCode;
        front(this::forward);
        type(setup, R.id.txtCode, code);
        next(3);
        assertTrue(user("sitiaminah").isVerified);
        assertSentWithout("check_verification.jsp", code); // the code goes in the form body
    }

    @Test
    public void w4AccountsStepListsWhatAddAccountLinks() {
        registerAndVerify();
        // Verification leaves its success dialog open on step 3. The list starts empty because the
        // new user has no accounts yet.
        assertEquals(setup.getString(R.string.alert_user_verified), dialogText());
        RecyclerView list = setup.findViewById(R.id.main_list);
        assertTrue(host.await(() -> list.getAdapter() != null && setup.findViewById(R.id.progressBar3).getVisibility() == View.GONE, WAIT));
        assertEquals(0, list.getAdapter().getItemCount());

        // Add account opens a separate screen, so the wizard is paused and stopped as Android does
        // when it is covered, and later restarted. After the restart, the list must show the two
        // linked accounts.
        click(setup, R.id.btn_add_account_1);
        wizard.pause().stop();
        Activity add = host.follow();
        assertTrue(add instanceof AddAccountActivity);
        String[][] accounts = {{"05450000000005", "Mum"}, {"05560000000006", "Office"}};
        for (String[] acc : accounts) {
            type(add, R.id.urAccountNo, acc[0]);
            type(add, R.id.urAccountNickname, acc[1]);
            click(add, R.id.btnAdd);
            // Each link must appear on the server before the next account is typed.
            assertTrue(host.await(() -> user("sitiaminah").link(acc[0]) != null, WAIT));
        }
        add.finish();
        wizard.restart().resume();
        assertTrue(host.await(() -> list.getAdapter().getItemCount() == 2, WAIT));

        // Back from step 3 does not return to the code step. It stays on 3 and shows the
        // already-registered dialog.
        click(setup, BACK);
        assertEquals(3, step());
        assertEquals(setup.getString(R.string.alert_already_registered), dialogText());
    }

    @Test
    public void w5CompleteLeadsToLogin() {
        registerAndVerify();
        // Step 4 opens with its own dialog and shows the stepper's Complete button. Complete
        // finishes the wizard and starts Login.
        next(4);
        assertEquals(setup.getString(R.string.able_to_manage), dialogText());
        assertEquals(View.VISIBLE, setup.findViewById(COMPLETE).getVisibility());
        click(setup, COMPLETE);
        assertTrue(setup.isFinishing());
        assertEquals(LoginActivity.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void verifiedUserSkipsToTheAccountsStep() {
        // register() ends on step 2. Back returns to the form, now locked: the password field is
        // gone and the username is fixed.
        register();
        click(setup, BACK);
        assertEquals(1, step());
        assertEquals(View.GONE, setup.findViewById(R.id.urPassword).getVisibility());
        assertFalse(setup.findViewById(R.id.urUsername).isEnabled());
        // The flag is set under the same lock that device() uses on the server state.
        synchronized (server.state()) {
            user("sitiaminah").isVerified = true; // verified meanwhile (as Login's VerifyCode does)
        }
        // Because the server now reports the user verified, Next from step 1 jumps straight to
        // step 3 and skips the code step.
        next(3);
        RecyclerView list = setup.findViewById(R.id.main_list);
        assertTrue(host.await(() -> list.getAdapter() != null && setup.findViewById(R.id.progressBar3).getVisibility() == View.GONE, WAIT));
    }

    /** Back closes the wizard while its request runs: the answer comes to a step that has gone. */
    @Test
    public void answersArrivingAfterTheWizardClosedShowNothing() {
        // Each half starts a request with a plain performClick and destroys the wizard at once. It
        // then waits for the server to record the request's effect and gives the answer time to
        // arrive. The test fails if handling that late answer throws.
        LoginActivity login = startApp();
        openWizardFrom(login);
        next(1);
        fillForm("sitiaminah", "siti@example.com", "Pass1234", "Pass1234", "950505105577", "Siti Aminah", "0123344556");
        setup.findViewById(NEXT).performClick();
        wizard.pause().stop().destroy();
        assertTrue(host.await(() -> user("sitiaminah") != null, WAIT));
        host.settle(300);

        // The same Login screen opens a second wizard. This time the late answer is the reply to
        // the code check on step 2.
        openWizardFrom(login);
        next(1);
        fillForm("nurulhuda", "nurul@example.com", "Pass1234", "Pass1234", "960606106688", "Nurul Huda", "0124455667");
        next(2);
        type(setup, R.id.txtCode, user("nurulhuda").verificationCode);
        setup.findViewById(NEXT).performClick();
        wizard.pause().stop().destroy();
        assertTrue(host.await(() -> user("nurulhuda").isVerified, WAIT));
        host.settle(300);
    }

    @Test
    public void registrationFormRulesAndTakenUsernameOrEmail() {
        // An empty form stays on step 1, shows a summary toast and marks every required field.
        openWizard();
        next(1);
        click(setup, NEXT);
        assertEquals(1, step());
        assertEquals("Please check the user registration form and fix the error to continue", ShadowToast.getTextOfLatestToast());
        assertEquals("Username cannot be empty", error(R.id.urUsername));
        assertEquals("Email cannot be empty", error(R.id.urEmail));
        assertEquals("Password cannot be empty", error(R.id.urPassword));
        assertEquals("MyKad/IC No cannot be empty", error(R.id.urIcNo));
        assertEquals("Name cannot be empty", error(R.id.urName));
        assertEquals("Phone no cannot be empty", error(R.id.urPhone));

        // Each value breaks one rule: a three-letter username, an email the form rejects, a
        // letters-only password, a letter in the IC number and a phone starting with 60.
        fillForm("sit", "siti@mail.example", "abcdefgh", "abcdefgh", "95050510557A", "Siti", "60123344556");
        click(setup, NEXT);
        assertEquals("Username must be more than 5 characters", error(R.id.urUsername));
        assertEquals("Email address is not valid", error(R.id.urEmail));
        assertEquals("Password must contains a mix of alphabets and numbers only with minimum 8 characters", error(R.id.urPassword));
        assertEquals("MyKad/IC No cannot be empty and must contains 12 digit numbers", error(R.id.urIcNo));
        assertEquals("Phone must contains numbers only (ex: 0123456789)", error(R.id.urPhone));

        // Here only the username's space and the differing confirmation fail.
        fillForm("siti aminah", "siti@example.com", "Pass1234", "Pass1235", "950505105577", "Siti", "0123344556");
        click(setup, NEXT);
        assertEquals("Must not contain whitespace or blank", error(R.id.urUsername));
        assertEquals("Password not match. Please confirm password.", error(R.id.urConfirmPassword));
        assertEquals(1, step());

        // This username belongs to another user, so the server's check refuses it with a toast and
        // a field error.
        fillForm("badrul", "siti@example.com", "Pass1234", "Pass1234", "950505105577", "Siti", "0123344556");
        click(setup, NEXT);
        awaitToast(setup.getString(R.string.alertUsernameExist));
        assertEquals("Specified username already exists.", error(R.id.urUsername));

        // With a free username but another user's email, the email check fails the same way. Since
        // every attempt was refused, no user exists on the server afterwards.
        type(setup, R.id.urUsername, "sitiaminah");
        type(setup, R.id.urEmail, "badrul@mail.test");
        click(setup, NEXT);
        awaitToast(setup.getString(R.string.alertEmailExisted));
        assertEquals("Email address is already registered", error(R.id.urEmail));
        assertEquals(1, step());
        assertNull(user("sitiaminah"));
    }

    @Test
    public void codeStepRejectsEmptyShortAndWrongCodesAndResendsANewOne() {
        // Empty and too-short codes are refused locally and their toasts show at once. A wrong
        // code of full length goes to the server, which refuses it, and the field is cleared.
        register();
        click(setup, NEXT);
        assertEquals(setup.getString(R.string.alertEmpty), ShadowToast.getTextOfLatestToast());
        type(setup, R.id.txtCode, "123");
        click(setup, NEXT);
        assertEquals(setup.getString(R.string.alertLength), ShadowToast.getTextOfLatestToast());
        type(setup, R.id.txtCode, "00000");
        click(setup, NEXT);
        awaitToast(setup.getString(R.string.alertCodeNotValid));
        assertEquals("", text(setup, R.id.txtCode));
        assertEquals(2, step());

        // After a minute, resend puts a new code on the server and shows a confirmation dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        String oldCode = user("sitiaminah").verificationCode;
        click(setup, R.id.btnResend);
        assertTrue(host.await(() -> setup.getString(R.string.alert_resend).equals(dialogText()), WAIT));
        String newCode = user("sitiaminah").verificationCode;
        assertFalse(oldCode.equals(newCode));
        // the first countdown ends now; the new one has a minute left and keeps resend locked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14).plusSeconds(1));
        assertFalse(setup.findViewById(R.id.btnResend).isEnabled());
        assertTrue(text(setup, R.id.btnResend).matches("Resend code in 00:5\\d"));

        // The old code now fails and the field clears. The new code moves on to step 3.
        type(setup, R.id.txtCode, oldCode);
        click(setup, NEXT);
        assertTrue(host.await(() -> "".equals(text(setup, R.id.txtCode)), WAIT));
        type(setup, R.id.txtCode, newCode);
        next(3);
    }
}
