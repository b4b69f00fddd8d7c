/*
 * Drives the districts, profile and password screens for a signed-in user and checks each result
 * in up to three places: the server's state, Room, and the app's in-memory user or the Firebase
 * topic set. Each test signs in first, then starts its screen directly through the host. Server
 * and Room writes happen asynchronously, so final states are polled with host.await. In the
 * password flow each dialog is confirmed with okOnDialog before the next screen is awaited.
 */
package com.ralmevex.selfservice.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.ChangePasswordActivity;
import com.ralmevex.selfservice.MyProfileActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SelectDistrictActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.UpdatePasswordActivity;
import com.ralmevex.selfservice.VerifyCodeActivity;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.State;

/** A signed-in user's districts (D1), profile (U1) and password (U2), on the screens More opens. */
public class ProfileAndDistrictsTest extends SetupTestBase {

    /**
     * Presses OK on the most recently shown dialog. Callers first await that dialog's text, so the
     * press lands on the dialog just checked.
     */
    void okOnDialog() {
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void d1DistrictsScreenShowsAndSavesTheDevicesDistricts() {
        signIn("aina", "Water2024");
        // The device record starts as {1,1,0,1,1,1,1}, with district 2 off and the others on, and
        // the screen must show exactly this.
        device().districts = new int[]{1, 1, 0, 1, 1, 1, 1};
        SelectDistrictActivity screen = host.start(SelectDistrictActivity.class, null);
        assertTrue(host.await(() -> screen.findViewById(R.id.btn_submit_district).getVisibility() == View.VISIBLE, WAIT));
        assertFalse(((CompoundButton) screen.findViewById(R.id.district2)).isChecked());
        assertTrue(((CompoundButton) screen.findViewById(R.id.district5)).isChecked());

        ((CompoundButton) screen.findViewById(R.id.district2)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.district5)).setChecked(false);
        ((CompoundButton) screen.findViewById(R.id.district6)).setChecked(false);
        // Turning 2 on and 5 and 6 off gives {1,1,1,1,1,0,0}, which the server's device record
        // must hold once the success toast shows.
        click(screen, R.id.btn_submit_district);
        awaitToast(screen.getString(R.string.update_district_success));
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 0, 0}, device().districts);
        // Room and the topic set change asynchronously, so both are polled together. The Room rows
        // must list every district in id order with its new flag. Once district6 has left the
        // topics, the other two topic checks run without waiting.
        assertTrue(host.await(() -> "0=1 1=1 2=1 3=1 4=1 5=0 6=0 ".equals(districtRows(screen))
                && !FirebaseMessaging.getInstance().getSubscribedTopics().contains("district6"), WAIT));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("district5"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("district2"));
    }

    @Test
    public void u1ProfileEditSavesNamePhoneAndEmail() {
        signIn("aina", "Water2024");
        MyProfileActivity profile = host.start(MyProfileActivity.class, null);
        // The form starts filled from the signed-in user. The username is a label, not an editable
        // field.
        assertEquals("aina", text(profile, R.id.lbl_username));
        assertEquals("aina@mail.test", text(profile, R.id.et_email));
        assertEquals("Aina binti Rahman", text(profile, R.id.et_name));

        // The name contains an ampersand and the email a plus sign, so the checks below show both
        // pass through the request unchanged.
        type(profile, R.id.et_name, "Aina Rahman & Co");
        type(profile, R.id.et_email, "aina+home@mail.example");
        type(profile, R.id.et_phone, "0199988776");
        click(profile, R.id.btn_submit_profile);
        awaitToast(profile.getString(R.string.update_profile_success));

        State.User u = user("aina");
        assertEquals("Aina Rahman & Co", u.name);
        assertEquals("aina+home@mail.example", u.email);
        assertEquals("0199988776", u.phone);
        // The app's in-memory user is updated too, not only the server record.
        assertEquals("Aina Rahman & Co", SplashActivity.mUser.getName());
        // Room is written in the background, so it is polled and the lambda tolerates a null list.
        // Exactly one user row must exist, with the new email and phone and its token still set.
        assertTrue(host.await(() -> {
            List<DsUser> users = room(() -> Db.getInstance(profile).userDao().getAllUsers());
            return users != null && users.size() == 1 && "aina+home@mail.example".equals(users.get(0).getEmail())
                    && "0199988776".equals(users.get(0).getPhone()) && users.get(0).getUserToken() != null;
        }, WAIT));
    }

    @Test
    public void profileRulesAndAnEmailTakenByAnotherUser() {
        signIn("aina", "Water2024");
        MyProfileActivity profile = host.start(MyProfileActivity.class, null);
        // An empty email, an empty name and a phone starting with 60 each fail locally. All three
        // errors show at once, and the progress bar stays hidden.
        type(profile, R.id.et_email, "");
        type(profile, R.id.et_name, "");
        type(profile, R.id.et_phone, "60123344556");
        click(profile, R.id.btn_submit_profile);
        assertEquals("Email address is not valid", ((EditText) profile.findViewById(R.id.et_email)).getError().toString());
        assertEquals(profile.getString(R.string.name_is_empty), ((EditText) profile.findViewById(R.id.et_name)).getError().toString());
        assertEquals(profile.getString(R.string.phone_is_not_valid), ((EditText) profile.findViewById(R.id.et_phone)).getError().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.pb_profile).getVisibility());

        // Now every field passes the local checks, but the email belongs to another registered
        // user, so the server refuses it. The failure toast shows, and neither the server record
        // nor the in-memory user changes.
        type(profile, R.id.et_email, "badrul@mail.test");
        type(profile, R.id.et_name, "Aina");
        type(profile, R.id.et_phone, "0123456701");
        click(profile, R.id.btn_submit_profile);
        assertNull(((EditText) profile.findViewById(R.id.et_email)).getError());
        awaitToast(profile.getString(R.string.update_profile_failed));
        assertEquals("aina@mail.test", user("aina").email);
        assertEquals("Aina binti Rahman", user("aina").name);
        assertEquals("aina@mail.test", SplashActivity.mUser.getEmail());
    }

    @Test
    public void u2ChangePasswordFromProfile() {
        signIn("aina", "Water2024");
        MyProfileActivity profile = host.start(MyProfileActivity.class, null);
        // Change password opens a screen that sends a code to the user's email and says so in a
        // dialog. host.follow takes the screen just started.
        click(profile, R.id.txt_change_password);
        Activity update = host.follow();
        assertTrue(update instanceof UpdatePasswordActivity);
        String sent = String.format(update.getString(R.string.confirm_code_send_msg), "aina@mail.test");
        assertTrue(host.await(() -> sent.equals(dialogText()), WAIT));
        okOnDialog();
        VerifyCodeActivity verify = host.awaitScreen(VerifyCodeActivity.class, WAIT);
        // The code is read from the server's state for this user, so it matches whatever the
        // server generated.
        type(verify, R.id.txtCode, user("aina").verificationCode);
        click(verify, R.id.btnSubmitCode);
        assertTrue(host.await(() -> verify.getString(R.string.alert_user_verified1_msg).equals(dialogText()), WAIT));
        okOnDialog();
        ChangePasswordActivity change = host.awaitScreen(ChangePasswordActivity.class, WAIT);
        type(change, R.id.urNewPassword, "Newpass99");
        type(change, R.id.urNewConfirmPassword, "Newpass99");
        click(change, R.id.btnSubmitNewPassword);
        // The server's password must change before the confirmation dialog is checked. Pressing OK
        // on that dialog finishes the change screen.
        assertTrue(host.await(() -> "Newpass99".equals(user("aina").password), WAIT));
        assertTrue(host.await(() -> change.getString(R.string.password_changed_msg).equals(dialogText()), WAIT));
        okOnDialog();
        assertTrue(change.isFinishing());
    }
}
