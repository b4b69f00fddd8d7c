/*
 * Checks what SplashActivity does at launch against the server's state. A fresh install creates a
 * public user and opens Login. A stored public user is checked and opens Main on Info. A
 * remembered user signs in again and opens Main on the Dashboard. Further tests cover a revoked or
 * corrupt stored user being replaced, a failed check closing the splash, and a required update.
 * relaunch starts the splash again in the same process, so statics such as SplashActivity.mUser,
 * the preferences and the database carry over between launches.
 */
package com.ralmevex.selfservice.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.BuildConfig;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsInfoDistrict;
import com.ralmevex.selfservice.ds.DsUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import standin.State;

/** S1-S4: what SplashActivity does when the app starts. */
public class StartTest extends LoginTestBase {

    @Test
    public void freshInstallMakesAPublicUserStoresItAndOpensLogin() {
        // Every topic is dropped first, so the seven subscriptions counted later come from this
        // start alone.
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        for (String topic : fcm.getSubscribedTopics()) fcm.unsubscribeFromTopic(topic);

        startApp();

        DsUser user = SplashActivity.mUser;
        // A public user has no user id. Its token and uid come from set_public_user.jsp, along
        // with the device's current FCM token.
        assertNull(user.getUserId());
        State.PublicUser onServer = publicUser(user.getPublicToken());
        assertNotNull("set_public_user.jsp should have made the user", onServer);
        assertEquals(onServer.uid, user.getUserUid());
        assertEquals(fcm.getToken().getResult(), onServer.fcmToken);
        awaitStored();
        // Subscribing happens after the start, so the test waits. Topics district0 to district6
        // are subscribed, and all seven districts are stored as selected.
        assertTrue(host.await(() -> fcm.getSubscribedTopics().size() == 7, WAIT));
        for (int i = 0; i < 7; i++) assertTrue(fcm.getSubscribedTopics().contains("district" + i));
        List<DsInfoDistrict> districts = room(() -> Db.getInstance(app).infoDistrictDao().getInfoDistricts());
        assertEquals(7, districts.size());
        for (DsInfoDistrict d : districts) assertEquals(Integer.valueOf(1), d.getIsSelected());
    }

    @Test
    public void storedPublicUserIsCheckedAndMainOpensOnInfo() {
        startApp();
        DsUser user = SplashActivity.mUser;
        awaitStored();
        // The public-user count before the relaunch must match the count after it, which shows the
        // stored user was only checked, not replaced.
        int publicUsers;
        synchronized (server.state()) {
            publicUsers = server.state().publicUsers.size();
        }

        Activity splash = relaunch(null);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);

        assertNotNull("get_alert_info.jsp should accept the stored user", main);
        assertTrue(splash.isFinishing());
        assertEquals(user.getPublicToken(), SplashActivity.mUser.getPublicToken());
        assertNull(SplashActivity.mUser.getUserId());
        assertEquals("Info", main.getSupportActionBar().getTitle());
        // Both the public token and the uid are kept in preferences under ss_public_token and
        // ss_user_uid.
        assertEquals(user.getPublicToken(), prefs().getString("ss_public_token", null));
        assertEquals(user.getUserUid(), prefs().getString("ss_user_uid", null));
        assertEquals(publicUsers, server.state().publicUsers.size());
    }

    @Test
    public void notAuthorizedStoredUserIsReplacedByANewPublicUser() {
        startApp();
        String old = SplashActivity.mUser.getPublicToken();
        awaitStored();
        // Once revoked, the stored user fails its check, so the splash makes a new public user and
        // goes to Login.
        revokePublicUser();

        relaunch(null);
        assertNotNull(host.awaitScreen(LoginActivity.class, WAIT));

        String fresh = SplashActivity.mUser.getPublicToken();
        assertNotEquals(old, fresh);
        assertNotNull(publicUser(fresh));
        awaitStored();
    }

    @Test
    public void rememberedUserIsSignedInAgainAndMainOpensOnTheDashboard() throws Exception {
        signInRemembered(startApp(), "aina", "Water2024");
        // tokens counts aina's sign-ins on the server; the relaunch must add exactly one.
        int tokens = user("aina").tokens.size();
        front(this::forward);

        Activity splash = relaunch(null);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);

        assertNotNull(main);
        assertEquals("set_login.jsp should sign in again", tokens + 1, user("aina").tokens.size());
        // The fresh sign-in restores aina's user id 1 and her three accounts in the splash
        // statics.
        assertEquals(Integer.valueOf(1), SplashActivity.mUser.getUserId());
        assertEquals(3, SplashActivity.mAccounts.size());
        assertEquals("My Dashboard", main.getSupportActionBar().getTitle());
        assertTrue(splash.isFinishing());
        assertSentWithout("set_login.jsp", "Water2024"); // the password goes in the form body

        System.setProperty("standin.url", "http://127.0.0.1:1"); // the server cannot be reached
        splash = relaunch(null);
        assertNotNull("Login should open", host.awaitScreen(LoginActivity.class, WAIT));
        // With the server out of reach, the remembered sign-in cannot run and Login opens instead.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aFailedCheckOfTheStoredPublicUserSaysSoAndCloses() throws Exception {
        startApp();
        awaitStored();
        for (int status : new int[] {500, 200}) { // an HTTP error, which carries no message; an answer without authResult
            // Each pass answers with its status and the two-byte body {}, whose length matches the
            // 2 given to sendResponseHeaders.
            front(ex -> {
                ex.sendResponseHeaders(status, 2);
                ex.getResponseBody().write("{}".getBytes());
                ex.close();
            });
            Activity splash = relaunch(null);
            press(awaitDialog(R.string.unable_to_proceed_title), AlertDialog.BUTTON_POSITIVE);
            // Pressing OK on the unable-to-proceed dialog leaves the splash finishing in both
            // cases.
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void aDatabaseFoundCorruptIsMadeAnew() throws Exception {
        startApp();
        awaitStored();
        String old = SplashActivity.mUser.getPublicToken();
        corrupt("DsInfoDistrict"); // a table the start does not read
        relaunch(null);
        // Once the damaged database is made anew, the stored user is lost, so a new public user
        // with a different token goes to Login.
        assertNotNull("a new public user goes to Login", host.awaitScreen(LoginActivity.class, WAIT));
        assertNotEquals(old, SplashActivity.mUser.getPublicToken());
        awaitStored();
    }

    /** Overwrites the head of the table's first page in the app's database file. */
    private void corrupt(String table) throws IOException {
        // Closes the app's database first, so the app holds no open handle while the file is read
        // and changed.
        Db.CloseDb();
        File file = app.getDatabasePath("poket");
        long at;
        // SQLite numbers pages from 1, so the root page starts at (rootpage - 1) times the page
        // size: rootpage 3 with 4096-byte pages gives offset 8192.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT (rootpage - 1) * (SELECT page_size FROM pragma_page_size()) FROM sqlite_master WHERE name = ?", new String[] {table})) {
            // The table must exist in sqlite_master, or there is no row to read.
            c.moveToFirst();
            at = c.getLong(0);
        }
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Overwrites the first eight bytes of that root page, its page header.
            f.seek(at);
            f.write(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1});
        }
    }

    @Test
    public void requiredUpdateOffersTheStoreOrGoesOn() {
        String store;
        synchronized (server.state()) {
            // Update required, with this build's own version code as current.
            server.state().remoteConfig.addProperty("ssvc_update_required", true);
            server.state().remoteConfig.addProperty("ssvc_current_version_code", BuildConfig.VERSION_CODE);
            store = server.state().remoteConfig.get("ssvc_store_url").getAsString();
        }
        startApp(); // this version is not older: no dialog
        assertNull(ShadowDialog.getLatestDialog());
        awaitStored();

        synchronized (server.state()) {
            // One above this build makes it older, so every later launch asks.
            server.state().remoteConfig.addProperty("ssvc_current_version_code", BuildConfig.VERSION_CODE + 1);
        }
        relaunch(null);
        press(awaitDialog(R.string.new_version_available), AlertDialog.BUTTON_POSITIVE);
        // The positive button starts an ACTION_VIEW intent on the store URL taken from the remote
        // config.
        Intent toStore = host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, toStore.getAction());
        assertEquals(store, toStore.getDataString());

        relaunch(null);
        // The negative button carries on starting, and the stored public user leads to Main.
        press(awaitDialog(R.string.new_version_available), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull("no thanks should go on starting", host.awaitScreen(MainActivity.class, WAIT));
    }
}
