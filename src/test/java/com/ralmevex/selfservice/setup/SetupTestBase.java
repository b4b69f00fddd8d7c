package com.ralmevex.selfservice.setup;

import android.app.Dialog;
import android.widget.TextView;

import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.SplashActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import standin.State;

/** What the wizard, districts and profile tests read: the stand-in's rows, Room, the dialog up. */
abstract class SetupTestBase extends AppTestBase {

    State.User serverUser(String name) {
        synchronized (server.state()) {
            return server.state().user(name);
        }
    }

    /** The stand-in's record of this device (its public user). */
    State.PublicUser device() {
        synchronized (server.state()) {
            for (State.PublicUser p : server.state().publicUsers) {
                if (p.uid.equals(SplashActivity.mUser.getUserUid())) return p;
            }
        }
        return null;
    }

    /** Reads Room as the app does, off the main thread; null while the app has the database closed. */
    static <T> T room(Callable<T> read) {
        try {
            return Executors.newSingleThreadExecutor().submit(read).get();
        } catch (Exception e) {
            return null;
        }
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
