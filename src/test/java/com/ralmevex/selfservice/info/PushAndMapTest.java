/*
 * Hands Firebase messages straight to MyFirebaseMessagingService and checks the notifications it
 * posts, their channels and the intents their taps carry, then starts Main with those intents to
 * check which tab and row it opens. deliver() builds the message, notes the notifications already
 * posted and returns the first new one, so a test can deliver several messages in turn. The map
 * test builds MapsActivity with coordinates as extras and checks that the open-in menu item and
 * the home button pass those coordinates on.
 */
package com.ralmevex.selfservice.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.MapsActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.AppHost;
import standin.State;

/** I5 (a pushed message's notification and its tap) and I6 (MapsActivity as far as the host's map goes). */
public class PushAndMapTest extends AppTestBase {

    @Test
    public void anAlertMessageNotifiesOnItsChannelAndItsTapOpensInfoAtThatAlert() {
        synchronized (server.state()) {
            // Enough newer alerts that the one the message names (302) is off screen at first.
            for (int i = 0; i < 8; i++) {
                State.Alert a = new State.Alert();
                // Ids 310 to 317; the assertions below expect 12 list rows in all, with alert 302
                // at row 9.
                a.id = 310 + i;
                // i stays below 10, so "0" + i always makes a two-digit hour and the eight times
                // follow each other in order.
                a.updateDate = "2026-12-17 0" + i + ":00:00";
                a.eventDesc = "Maintenance " + i;
                server.state().alerts.add(a);
            }
        }
        MainActivity main = signIn("aina", "Water2024");
        Notification shown = deliver("ALERT", "302", "Low pressure", "Crews are on site.");
        assertEquals("ALERT", shown.getChannelId());
        assertEquals("Low pressure", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Crews are on site.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ALERT channel must be created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel("ALERT").getImportance());

        deliver("BILL", "9", "New bill", "Your bill is ready."); // a newer message: the alert's tap still opens the alert
        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, which the
        // test then starts by hand.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Main is finished so that the tap's intent opens a new instance.
        main.finish();
        MainActivity opened;
        synchronized (server.state()) {
            // A real network answers after the tab's first frame; the stand-in, on this host, could answer before.
            opened = host.start(MainActivity.class, tap);
            // The wait has to stay inside the synchronized block: while the lock is held the
            // server cannot answer, so the pager gets its first page before the alert list
            // arrives.
            host.await(() -> ((ViewGroup) opened.findViewById(R.id.view_pager_info)).getChildCount() > 0, WAIT);
        }
        assertEquals("Info", opened.getSupportActionBar().getTitle().toString());
        RecyclerView alerts = opened.findViewById(R.id.alert_list);
        assertTrue(host.await(() -> alerts.getAdapter() != null && alerts.getAdapter().getItemCount() == 12, WAIT));
        // settle(100) gives the scroll to the named alert time to run after the list fills; the
        // check then accepts any window that has moved off row 0 and still includes row 9.
        host.settle(100);
        LinearLayoutManager rows = (LinearLayoutManager) alerts.getLayoutManager();
        String visible = rows.findFirstVisibleItemPosition() + ".." + rows.findLastVisibleItemPosition();
        assertTrue("the list shows alert 302 (row 9), not the top: " + visible,
                rows.findFirstVisibleItemPosition() > 0 && rows.findFirstVisibleItemPosition() <= 9 && rows.findLastVisibleItemPosition() >= 9);
        // The message id held in SplashActivity.extraMessageId must be back at 0 once the alert
        // has been shown.
        assertEquals(0, (int) SplashActivity.extraMessageId);
    }

    @Test
    public void billMessagesOpenBillsAndUntypedOnesUseTheGeneralChannel() {
        MainActivity main = signIn("aina", "Water2024");
        // A bill message needs no message id; its tap is tested only for the tab it opens.
        Notification bill = deliver("BILL", null, "New bill", "Your December bill is ready.");
        assertEquals("BILL", bill.getChannelId());
        main.finish();
        MainActivity opened = host.start(MainActivity.class, shadowOf(bill.contentIntent).getSavedIntent());
        // The Bills tab is identified by the action bar title.
        assertEquals("Bills", opened.getSupportActionBar().getTitle().toString());

        // A message without its type is logged as an error and still shown, on the app's general channel.
        Notification untyped = deliver(null, null, "Hello", "No type given.");
        assertEquals("sains_noti_xv", untyped.getChannelId());
        // Both this test's notifications are still posted, the bill and the untyped one.
        assertEquals(2, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void mapScreenOffersItsPlaceToMapsAppsAndHandsItBack() {
        startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("lat", 3.1).putExtra("long", 101.7).putExtra("accuracy", 12.5f);
        // buildActivity(...).setup() runs create, start and resume directly, not through the host.
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        MapsActivity maps = screen.get();
        host.settle(300);
        // Google's map fragment is there; without Google Play services on this host it shows its
        // notice and never calls onMapReady, so there is no marker and no map type to switch.
        assertTrue(maps.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        assertTrue(AppHost.describe(maps).contains("won't run without Google Play services"));

        assertTrue(shadowOf(maps).clickMenuItem(R.id.map_action_open_in));
        Intent openIn = host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, openIn.getAction());
        // The open-in item starts ACTION_VIEW on a geo: URI whose URL-encoded query carries a
        // label and the coordinates 3.1,101.7.
        assertEquals("geo:0,0?q=Tagged%20location%403.1%2C101.7", openIn.getDataString());

        assertTrue(shadowOf(maps).clickMenuItem(android.R.id.home));
        assertTrue(maps.isFinishing());
        // The home button finishes with RESULT_OK, and the three extras come back unchanged, which
        // is why the doubles are compared with zero tolerance.
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        Intent back = shadowOf(maps).getResultIntent();
        assertEquals(3.1, back.getDoubleExtra("lat", 0), 0);
        assertEquals(101.7, back.getDoubleExtra("long", 0), 0);
        assertEquals(12.5f, back.getFloatExtra("accuracy", 0), 0);
    }

    /** A message as FCM hands it to the app's service; returns the notification it shows. */
    private Notification deliver(String type, String id, String title, String body) {
        Bundle message = new Bundle();
        // The "gcm.notification" keys give the RemoteMessage a notification part with this title
        // and body.
        message.putString("from", "/topics/district1");
        message.putString("gcm.notification.title", title);
        message.putString("gcm.notification.body", body);
        // Type and id are added only when they are given, so passing null tests a message that
        // lacks the key.
        if (type != null) message.putString("messageType", type);
        if (id != null) message.putString("messageId", id);
        // Snapshot of the notifications already posted, used to pick out the new one.
        List<Notification> before = shadowOf(manager()).getAllNotifications();
        // Each call sets up a new service instance and calls onMessageReceived on the test thread.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        assertTrue(host.await(() -> shadowOf(manager()).getAllNotifications().size() > before.size(), WAIT));
        List<Notification> all = new ArrayList<>(shadowOf(manager()).getAllNotifications());
        all.removeAll(before);
        // The copy has the earlier notifications removed, leaving only what this message posted;
        // the first of those is returned.
        return all.get(0);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
