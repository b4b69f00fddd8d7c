package com.ralmevex.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.fragments.BillsFragment;
import com.ralmevex.selfservice.fragments.DashboardFragment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.AppHost;
import standin.StandInServer;
import standin.State;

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
    /** The URLs (path and query) of the requests forward handed on, in order. */
    protected final List<String> sent = new CopyOnWriteArrayList<>();
    private HttpServer front;

    @Before
    public void startServer() {
        server = StandInServer.start(0);
        System.setProperty("standin.url", server.url());
        host = new AppHost();
        // The app's statics outlive a test in this JVM: each test starts as a fresh install.
        SplashActivity.mUser = null;
        SplashActivity.mAccounts = null;
        SplashActivity.extraMessageId = null;
        SplashActivity.extraMessageType = null;
        DashboardFragment.mCurrentAccount = null;
        BillsFragment.mCurrentAccount = null;
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        for (String topic : fcm.getSubscribedTopics().toArray(new String[0])) fcm.unsubscribeFromTopic(topic);
    }

    @After
    public void stopServer() {
        if (front != null) front.stop(0);
        Db.CloseDb();
        server.stop();
    }

    /** Points the app at a front where handler answers every request (the remote config's too). */
    protected void front(HttpHandler handler) throws IOException {
        if (front != null) front.stop(0);
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", handler);
        front.start();
        System.setProperty("standin.url", "http://127.0.0.1:" + front.getAddress().getPort());
    }

    /** A front's handler: notes the request's URL and hands the request on to the stand-in server. */
    protected void forward(HttpExchange ex) throws IOException {
        sent.add(ex.getRequestURI().toString());
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + ex.getRequestURI()).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        ex.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, String.join(",", values)));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int status = c.getResponseCode();
        byte[] answer = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        ex.getResponseHeaders().set("Content-Type", c.getContentType());
        ex.sendResponseHeaders(status, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    /** Requests to path went through forward, and no URL forward saw holds the secret. */
    protected void assertSentWithout(String path, String secret) {
        assertTrue(path + " should be sent", sent.stream().anyMatch(url -> url.contains(path)));
        for (String url : sent) assertFalse(url, url.contains(secret));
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

    /** Signs aina in through Login and opens Main with the intent Login built, keeping its lifecycle. */
    protected ActivityController<MainActivity> signInMain() {
        LoginActivity login = startApp();
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);
        assertTrue(host.await(login::isFinishing, WAIT));
        ActivityController<MainActivity> main = open(MainActivity.class);
        host.settle(300);
        return main;
    }

    /** Opens the screen the app started last, as Android would. */
    protected <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent started = host.nextStarted();
        assertNotNull("the app should open " + screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return screen(screen, started);
    }

    /** Starts a screen with this intent (or a plain one), keeping its lifecycle. */
    protected <T extends Activity> ActivityController<T> screen(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
        host.settle(100);
        return c;
    }

    /** The stand-in server's record of a registered user. */
    protected State.User user(String name) {
        synchronized (server.state()) {
            return server.state().user(name);
        }
    }

    protected void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        host.settle(100);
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

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The latest toast's text; MyToast's in its content view. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        return t.getView() != null ? text(t.getView(), R.id.toast_content) : ShadowToast.getTextOfLatestToast();
    }

    protected void awaitToast(String text) {
        assertTrue("toast \"" + text + "\" should show", host.await(() -> text.equals(toast()), WAIT));
    }

    /** The message of the dialog showing; null when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
