/*
 * Exercises the Login screen: sign-in with remember me, field checks and a refused password,
 * recovery when the server no longer knows the app's public user, failure when no push token can
 * be had, the code path for an unverified user, and the register, forgot-password and guest
 * buttons. Each test types into the fields, presses a button, then reads the result from
 * SplashActivity's static user and account list, Room, the shared preferences, the server's
 * records and dialogs, using LoginTestBase helpers.
 */
package com.ralmevex.selfservice.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.View;

import com.ralmevex.selfservice.ForgotPasswordActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SetupActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.VerifyCodeActivity;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.utils.GsonParser;

import org.junit.Test;

/** L1-L3: the Login screen. */
public class LoginTest extends LoginTestBase {

    @Test
    public void signInWithRememberMeOpensMainAndKeepsTheCredentials() throws Exception {
        LoginActivity login = startApp();
        front(this::forward);
        signInRemembered(login, "aina", "Water2024");

        DsUser user = SplashActivity.mUser;
        assertEquals(Integer.valueOf(1), user.getUserId());
        // The user's token must be one the server issued for this username, and the stored copy in
        // Room must carry the same user id.
        assertTrue(user("aina").tokens.contains(user.getUserToken()));
        assertEquals(Integer.valueOf(1), stored().getUserId());
        assertEquals(3, SplashActivity.mAccounts.size());
        assertEquals("aina", prefs().getString("ss_username", null));
        // The password is stored Base64-encoded, so it is decoded before it is compared.
        assertEquals("Water2024", new String(Base64.decode(prefs().getString("ss_password", ""), Base64.DEFAULT)));
        assertSentWithout("set_login.jsp", "Water2024"); // the password goes in the form body
    }

    @Test
    public void fieldsAreRequiredAndAWrongPasswordShowsTheServersMessage() {
        LoginActivity login = startApp();
        click(login, R.id.email_sign_in_button);
        // With both fields empty, the username is flagged as required and the empty password as
        // too short.
        assertEquals("This field is required", error(login, R.id.username));
        assertEquals("This password is too short", error(login, R.id.password));
        type(login, R.id.username, "aina");
        click(login, R.id.email_sign_in_button);
        assertNull(error(login, R.id.username));
        assertEquals("This password is too short", error(login, R.id.password));
        // A hidden progress view shows that the failed checks stopped the request from being sent.
        assertEquals("nothing is sent", View.GONE, login.findViewById(R.id.login_progress).getVisibility());

        type(login, R.id.password, "Water2025");
        click(login, R.id.email_sign_in_button);
        // A wrong password shows the server's message as a toast, keeps the Login screen open,
        // leaves the user id null and brings the sign-in button back.
        awaitToast("Invalid username or password.");
        assertFalse(login.isFinishing());
        assertNull(SplashActivity.mUser.getUserId());
        assertTrue(host.await(() -> login.findViewById(R.id.email_sign_in_button).getVisibility() == View.VISIBLE, WAIT));
    }

    @Test
    public void notAuthorizedMakesANewPublicUserAndSignsInAgain() throws Exception {
        LoginActivity login = startApp();
        String old = SplashActivity.mUser.getPublicToken();
        // The server has forgotten the public token, so sign-in is refused at first and the app
        // must make a new public user before it tries again.
        revokePublicUser();
        front(this::forward);
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);

        assertNotNull(host.awaitScreen(MainActivity.class, WAIT));
        DsUser user = SplashActivity.mUser;
        assertEquals("aina", user.getUserName());
        // The new token differs from the revoked one and is known to the server.
        assertNotEquals(old, user.getPublicToken());
        assertNotNull(publicUser(user.getPublicToken()));
        assertSentWithout("set_login.jsp", "Water2024");
    }

    @Test
    public void withoutAPushTokenSignInComesBackAndTheStartSaysItCannotGoOn() throws Exception {
        LoginActivity login = startApp();
        // The user is known to be stored before FCM is broken, so the later relaunch reads that
        // stored public user.
        awaitStored();
        fcmFails();
        revokePublicUser(); // signing in now needs a new public user, and so a push token
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);
        // With no push token, no new public user can be made; sign-in gives up, shows its button
        // again and hides the progress view.
        host.settle(1000);
        assertTrue("Sign in should be back", host.await(() -> login.findViewById(R.id.email_sign_in_button).getVisibility() == View.VISIBLE, WAIT));
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());

        relaunch(null); // the stored public user is refused, and no new one can be made
        // The unable_to_proceed dialog must be showing, and its positive button is pressed.
        press(awaitDialog(R.string.unable_to_proceed_title), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void unverifiedUserIsSentACodeAndVerifyCodeOpens() {
        LoginActivity login = startApp();
        type(login, R.id.username, "badrul");
        type(login, R.id.password, "Secret123");
        click(login, R.id.email_sign_in_button);

        AlertDialog sent = awaitDialog(R.string.confirm_code_send);
        // The confirmation dialog names the user's mail address, and the code the app holds
        // matches the server's record for that user.
        assertTrue(message(sent).contains("badrul@mail.test"));
        assertEquals("renew_verification.jsp should keep the X-API-Key's code", SplashActivity.mUser.getVerificationCode(), user("badrul").verificationCode);
        press(sent, AlertDialog.BUTTON_POSITIVE);
        VerifyCodeActivity verify = host.awaitScreen(VerifyCodeActivity.class, WAIT);
        assertNotNull(verify);
        assertEquals("badrul", verify.getIntent().getStringExtra("USERNAME"));
        // VerifyCodeActivity gets the username and a NEXT step of "list_accounts", and Login
        // finishes.
        assertEquals("list_accounts", verify.getIntent().getStringExtra("NEXT"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerForgotPasswordAndGuestOpenTheirScreens() {
        LoginActivity login = startApp();
        click(login, R.id.btn_reg_new);
        SetupActivity setup = host.awaitScreen(SetupActivity.class, WAIT);
        assertNotNull(setup);
        DsUser temp = GsonParser.getGsonParser().fromJson(setup.getIntent().getStringExtra("TempUser"), DsUser.class);
        assertEquals(SplashActivity.mUser.getUserUid(), temp.getUserUid());
        // Register opens SetupActivity with a TempUser JSON carrying the app's current uid and
        // public token.
        assertEquals(SplashActivity.mUser.getPublicToken(), temp.getPublicToken());

        click(login, R.id.forgot_password);
        assertNotNull(host.awaitScreen(ForgotPasswordActivity.class, WAIT));
        // Forgot password opens its screen without finishing Login, so the test can go on using
        // it.
        assertFalse(login.isFinishing());

        click(login, R.id.continue_as);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        assertNotNull(main);
        assertEquals("Info", main.getSupportActionBar().getTitle());
        // The guest path opens Main on the Info tab and finishes Login.
        assertTrue(login.isFinishing());
    }
}
