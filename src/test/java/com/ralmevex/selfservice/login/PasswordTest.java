/*
 * Tests the password recovery path. ForgotPasswordActivity asks the server for a code and opens
 * VerifyCodeActivity, which checks the code and passes it on to ChangePasswordActivity in the
 * VERIFIED_CODE extra. Tests plant or read codes and passwords in the server's state while holding
 * its lock. The verify and change helpers build the intents each screen expects, so a screen can
 * be started directly without walking the earlier ones. Other checks: assertSentWithout confirms
 * that codes and passwords are not sent outside the form body, and answers that arrive after a
 * screen is destroyed raise no dialog.
 */
package com.ralmevex.selfservice.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralmevex.selfservice.ChangePasswordActivity;
import com.ralmevex.selfservice.ForgotPasswordActivity;
import com.ralmevex.selfservice.ListAccountActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.VerifyCodeActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** P1-P3: forgot password, the e-mailed code, and the new password. */
public class PasswordTest extends LoginTestBase {

    /**
     * NEXT names where a right code leads: these tests use change_password, which opens
     * ChangePasswordActivity, and list_accounts, which opens ListAccountActivity.
     */
    private Intent verify(String username, String email, String next) {
        return new Intent(app, VerifyCodeActivity.class).putExtra("USERNAME", username).putExtra("EMAIL", email).putExtra("NEXT", next);
    }

    /**
     * Always for aina; the code given need not be hers on the server, which lets
     * wrongCodesAreRefused test a refused change.
     */
    private Intent change(String code) {
        return new Intent(app, ChangePasswordActivity.class)
                .putExtra("USERNAME", "aina").putExtra("EMAIL", "aina@mail.test").putExtra("VERIFIED_CODE", code);
    }

    private ChangePasswordActivity changePassword(String code) {
        // Starts the change screen on its own, with no earlier forgot or verify screens behind it.
        return host.start(ChangePasswordActivity.class, change(code));
    }

    /** The user taps, then leaves the screen (or turns the phone) before the server has answered. */
    private void leaveBeforeTheAnswer(ActivityController<?> screen, int button, BooleanSupplier answered) {
        // The tap and the whole pause-stop-destroy happen while this thread holds the server
        // state's lock, so any server work that synchronizes on that state waits until the screen
        // is gone.
        synchronized (server.state()) {
            screen.get().findViewById(button).performClick();
            screen.pause().stop().destroy();
        }
        // answered reads the server state the request changes, proving the request was handled;
        // the settle then gives any late callback time to try a dialog.
        assertTrue(host.await(answered, WAIT));
        host.settle(300);
        assertNull("the screen is gone: no dialog", dialogText());
    }

    @Test
    public void forgotPasswordSendsACodeAndVerifyCodeOpens() {
        synchronized (server.state()) { // an e-mail address with a plus sign reaches the server as typed
            user("aina").email = "aina+home@mail.test";
        }
        LoginActivity login = startApp();
        click(login, R.id.forgot_password);
        ForgotPasswordActivity forgot = host.awaitScreen(ForgotPasswordActivity.class, WAIT);
        type(forgot, R.id.fp_email, "aina+home@mail.test");
        click(forgot, R.id.btnReset);

        AlertDialog sent = awaitDialog(R.string.confirm_code_send);
        assertTrue(message(sent).contains("aina+home@mail.test"));
        // The code held in the static SplashActivity.mUser must equal the copy the server stored
        // for aina.
        assertEquals("the X-API-Key carries the code", SplashActivity.mUser.getVerificationCode(), user("aina").verificationCode);
        press(sent, AlertDialog.BUTTON_POSITIVE);
        VerifyCodeActivity verify = host.awaitScreen(VerifyCodeActivity.class, WAIT);
        assertNotNull(verify);
        assertEquals("aina", verify.getIntent().getStringExtra("USERNAME"));
        assertEquals("change_password", verify.getIntent().getStringExtra("NEXT"));
        // The forgot screen finishes once VerifyCodeActivity has opened.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void emailMustBeGivenValidAndRegistered() {
        startApp();
        // Started with no intent extras; the forgot screen needs none.
        ForgotPasswordActivity forgot = host.start(ForgotPasswordActivity.class, null);
        click(forgot, R.id.btnReset);
        assertEquals("Email cannot be empty", error(forgot, R.id.fp_email));
        // aina@mail is refused on the device. The hidden progress bar shows that no request went
        // out.
        type(forgot, R.id.fp_email, "aina@mail");
        click(forgot, R.id.btnReset);
        assertEquals("Email address is not valid", error(forgot, R.id.fp_email));
        assertEquals(View.GONE, forgot.findViewById(R.id.pbReset).getVisibility());

        type(forgot, R.id.fp_email, "nobody@mail.test");
        click(forgot, R.id.btnReset);
        // A well-formed but unknown address gets past the device checks, the server refuses it in
        // a dialog, and the screen stays open.
        assertEquals("This e-mail address is not registered.", message(awaitDialog("Unable to proceed")));
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void codeIsResentAfterTheWaitAndTheRightCodeOpensChangePassword() throws Exception {
        startApp();
        front(this::forward);
        VerifyCodeActivity verify = host.start(VerifyCodeActivity.class, verify("aina", "aina@mail.test", "change_password"));
        View resend = verify.findViewById(R.id.btnResendCode);
        assertFalse(resend.isEnabled());
        // The main looper is paused under Robolectric, so the test moves its clock five minutes
        // ahead, enough for the resend wait to end. Before that, the button is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(resend.isEnabled());
        assertEquals("Resend code", text(verify, R.id.btnResendCode));

        click(verify, R.id.btnResendCode);
        press(awaitDialog(R.string.confirm_code_send), AlertDialog.BUTTON_POSITIVE);
        assertFalse("a new wait starts", resend.isEnabled());
        // The fresh code is read from the server's state, since the e-mail itself is never seen.
        String code = user("aina").verificationCode;
        assertNotNull("renew_verification.jsp should have sent a code", code);

        type(verify, R.id.txtCode, code);
        click(verify, R.id.btnSubmitCode);
        press(awaitDialog(R.string.alert_user_verified1), AlertDialog.BUTTON_POSITIVE);
        ChangePasswordActivity change = host.awaitScreen(ChangePasswordActivity.class, WAIT);
        assertNotNull(change);
        // The verified code is carried to the change screen unchanged, and the verify screen
        // finishes behind it.
        assertEquals(code, change.getIntent().getStringExtra("VERIFIED_CODE"));
        assertTrue(verify.isFinishing());
        assertSentWithout("check_verification.jsp", code); // the code goes in the form body
    }

    @Test
    public void answersThatComeAfterTheScreenIsGoneShowNoDialog() {
        startApp();
        // screen returns controllers rather than activities, so leaveBeforeTheAnswer can drive
        // each one through teardown.
        ActivityController<ForgotPasswordActivity> forgot = screen(ForgotPasswordActivity.class, null);
        type(forgot.get(), R.id.fp_email, "aina@mail.test");
        // Each answered check looks at what the request changes on the server: a code appears, the
        // password becomes NewPass99, badrul's code is replaced, or he becomes verified.
        leaveBeforeTheAnswer(forgot, R.id.btnReset, () -> user("aina").verificationCode != null);

        // The change screen uses the code the forgot request has just made, so the server accepts
        // the new password.
        ActivityController<ChangePasswordActivity> change = screen(ChangePasswordActivity.class, change(user("aina").verificationCode));
        type(change.get(), R.id.urNewPassword, "NewPass99");
        type(change.get(), R.id.urNewConfirmPassword, "NewPass99");
        leaveBeforeTheAnswer(change, R.id.btnSubmitNewPassword, () -> "NewPass99".equals(user("aina").password));

        ActivityController<LoginActivity> login = screen(LoginActivity.class, null);
        type(login.get(), R.id.username, "badrul");
        type(login.get(), R.id.password, "Secret123");
        leaveBeforeTheAnswer(login, R.id.email_sign_in_button, () -> !"48213".equals(user("badrul").verificationCode)); // a new code is sent

        ActivityController<VerifyCodeActivity> verify = screen(VerifyCodeActivity.class, verify("badrul", "badrul@mail.test", "list_accounts"));
        // Submits badrul's current code, the one the sign-in step just replaced.
        type(verify.get(), R.id.txtCode, user("badrul").verificationCode);
        leaveBeforeTheAnswer(verify, R.id.btnSubmitCode, () -> user("badrul").isVerified);
    }

    @Test
    public void newPasswordIsSetAndLoginTakesIt() throws Exception {
        LoginActivity login = startApp();
        front(this::forward);
        synchronized (server.state()) {
            user("aina").verificationCode = "24680"; // the code e-mailed to aina
        }
        ChangePasswordActivity change = changePassword("24680");
        type(change, R.id.urNewPassword, "NewPass99");
        type(change, R.id.urNewConfirmPassword, "NewPass99");
        click(change, R.id.btnSubmitNewPassword);

        AlertDialog done = awaitDialog(R.string.password_changed);
        // Once the change succeeds, the submit button is relabelled Go to Login.
        assertEquals("Go to Login", text(change, R.id.btnSubmitNewPassword));
        press(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
        assertEquals("NewPass99", user("aina").password);
        assertSentWithout("change_password.jsp", "NewPass99"); // the password and the code go in the form body
        assertSentWithout("change_password.jsp", "24680");

        // The LoginActivity from startApp is reused to sign in with the new password.
        type(login, R.id.username, "aina");
        type(login, R.id.password, "NewPass99");
        click(login, R.id.email_sign_in_button);
        assertNotNull(host.awaitScreen(MainActivity.class, WAIT));
    }

    @Test
    public void wrongCodesAreRefused() {
        startApp();
        VerifyCodeActivity verify = host.start(VerifyCodeActivity.class, verify("badrul", "badrul@mail.test", "list_accounts"));
        // 11111 is not badrul's code. The server refuses it, a toast shows, the field is cleared
        // and the screen stays open.
        type(verify, R.id.txtCode, "11111");
        click(verify, R.id.btnSubmitCode);
        awaitToast("Invalid code or code has expired.");
        assertEquals("", text(verify, R.id.txtCode));
        assertFalse(verify.isFinishing());

        type(verify, R.id.txtCode, "48213"); // badrul's code (data.json)
        click(verify, R.id.btnSubmitCode);
        // A right code with NEXT list_accounts leads to ListAccountActivity, and the server now
        // marks badrul verified.
        press(awaitDialog(R.string.alert_user_verified1), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(host.awaitScreen(ListAccountActivity.class, WAIT));
        assertTrue(user("badrul").isVerified);

        // 99999 is not aina's code, so the change is refused and her password stays Water2024.
        ChangePasswordActivity change = changePassword("99999");
        type(change, R.id.urNewPassword, "NewPass99");
        type(change, R.id.urNewConfirmPassword, "NewPass99");
        click(change, R.id.btnSubmitNewPassword);
        awaitToast("Invalid code or code has expired.");
        assertEquals("Water2024", user("aina").password);
        assertFalse(change.isFinishing());
    }

    @Test
    public void newPasswordRules() {
        startApp();
        ChangePasswordActivity change = changePassword("24680");
        // The device checks run one at a time: abc1 fails on length; abcdefgh is long enough but
        // letters only and fails the second rule; abcd1234 passes both but its confirmation
        // differs.
        type(change, R.id.urNewPassword, "abc1");
        click(change, R.id.btnSubmitNewPassword);
        assertEquals("This password is too short", error(change, R.id.urNewPassword));
        type(change, R.id.urNewPassword, "abcdefgh");
        click(change, R.id.btnSubmitNewPassword);
        assertEquals(app.getString(R.string.error_invalid_password1), error(change, R.id.urNewPassword));
        type(change, R.id.urNewPassword, "abcd1234");
        type(change, R.id.urNewConfirmPassword, "abcd1235");
        click(change, R.id.btnSubmitNewPassword);
        assertEquals(app.getString(R.string.error_confirm_password), error(change, R.id.urNewConfirmPassword));
        assertEquals("nothing is sent", View.GONE, change.findViewById(R.id.pbNewPassword).getVisibility());
    }
}
