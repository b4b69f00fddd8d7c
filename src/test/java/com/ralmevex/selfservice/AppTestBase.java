package com.ralmevex.selfservice;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralmevex.selfservice.db.Db;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.AppHost;
import standin.StandInServer;

/**
 * Runs the app as its users do: a fresh stand-in server for each test, the app pointed at it, and
 * the host that starts screens and lets the server's answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {
    protected static final long WAIT = 10000;
    private static final ExecutorService DB = Executors.newSingleThreadExecutor();
    protected StandInServer server;
    protected AppHost host;

    @Before
    public void startServer() {
        server = StandInServer.start(0);
        System.setProperty("standin.url", server.url());
        host = new AppHost();
        SplashActivity.mUser = null;
        SplashActivity.mAccounts = null;
    }

    @After
    public void stopServer() {
        Db.CloseDb();
        server.stop();
    }

    /** A fresh install started from the launcher: it ends on the Login screen. */
    protected LoginActivity startApp() {
        host.start(SplashActivity.class, null);
        LoginActivity login = host.awaitScreen(LoginActivity.class, WAIT);
        assertNotNull("the app should reach Login", login);
        return login;
    }

    /** A fresh install, then sign-in on the Login screen: it ends on Main. */
    protected MainActivity signIn(String username, String password) {
        LoginActivity login = startApp();
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        click(login, R.id.email_sign_in_button);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        assertNotNull("signing in should open Main", main);
        host.settle(300);
        return main;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        host.settle(100);
    }

    /** Reads Room as the app does, off the main thread; null while the app has the database closed. */
    protected static <T> T room(Callable<T> read) {
        try {
            return DB.submit(read).get();
        } catch (Exception e) {
            return null;
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
