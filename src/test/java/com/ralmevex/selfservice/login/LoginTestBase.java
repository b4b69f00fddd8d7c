package com.ralmevex.selfservice.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsUser;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;

import standin.State;

/** What the start and sign-in tests share: the stored state, dialogs, toasts and the server's records. */
abstract class LoginTestBase extends AppTestBase {
    protected final Context app = RuntimeEnvironment.getApplication();
    private FirebaseMessaging fcm;

    @After
    public void restore() throws ReflectiveOperationException {
        if (fcm != null) fcmInstance().set(null, fcm);
    }

    /** From now on FCM hands out no token, as when Google's servers can't be reached. */
    protected void fcmFails() throws ReflectiveOperationException {
        fcm = FirebaseMessaging.getInstance();
        fcmInstance().set(null, new FirebaseMessaging() {
            @Override
            public Task<String> getToken() {
                return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
            }
        });
    }

    private static Field fcmInstance() throws NoSuchFieldException {
        Field instance = FirebaseMessaging.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    /** A new start from the launcher after the process ended: the app's statics are gone. */
    protected Activity relaunch(Intent intent) {
        SplashActivity.mUser = null;
        SplashActivity.mAccounts = null;
        return host.start(SplashActivity.class, intent);
    }

    protected DsUser stored() {
        return room(() -> Db.getInstance(app).userDao().getUser());
    }

    /** Waits until the user the app holds is the one stored in Room. */
    protected void awaitStored() {
        DsUser now = SplashActivity.mUser;
        assertTrue("the user should be stored", host.await(() -> {
            DsUser u = stored();
            return u != null && now.getPublicToken().equals(u.getPublicToken()) && java.util.Objects.equals(now.getUserId(), u.getUserId());
        }, WAIT));
    }

    /** Signs in with "remember me"; returns Main once the app has kept the user and the credentials. */
    protected MainActivity signInRemembered(LoginActivity login, String username, String password) {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        ((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(true);
        click(login, R.id.email_sign_in_button);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        assertNotNull("signing in should open Main", main);
        assertTrue(host.await(() -> prefs().getInt("logged", 0) == 1, WAIT));
        awaitStored();
        return main;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    protected AlertDialog awaitDialog(String title) {
        assertTrue("dialog \"" + title + "\" should show", host.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        }, WAIT));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected AlertDialog awaitDialog(int title) {
        return awaitDialog(app.getString(title));
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected String error(Activity activity, int id) {
        CharSequence e = ((android.widget.TextView) activity.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    // ---- the stand-in server's records (read under its lock)

    protected State.PublicUser publicUser(String token) {
        synchronized (server.state()) {
            for (State.PublicUser p : server.state().publicUsers) if (p.token.equals(token)) return p;
            return null;
        }
    }

    /** The server forgets the app's public user, as when its token is revoked. */
    protected void revokePublicUser() {
        String token = SplashActivity.mUser.getPublicToken();
        synchronized (server.state()) {
            server.state().publicUsers.removeIf(p -> p.token.equals(token));
        }
    }
}
