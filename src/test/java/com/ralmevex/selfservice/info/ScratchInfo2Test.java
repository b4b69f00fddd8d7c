package com.ralmevex.selfservice.info;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.ralmevex.selfservice.*;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import android.app.AlertDialog;

import standin.AppHost;

public class ScratchInfo2Test extends AppTestBase {
    @Test
    public void news() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        main.findViewById(R.id.navigation_info).performClick();
        host.settle(1500);
        ((ViewPager) main.findViewById(R.id.view_pager_info)).setCurrentItem(2);
        host.settle(500);
        RecyclerView news = main.findViewById(R.id.news_list);
        news.getChildAt(1).performClick();
        ViewNewsActivity v = host.awaitScreen(ViewNewsActivity.class, WAIT);
        host.settle(1500);
        ViewGroup content = v.findViewById(android.R.id.content);
        System.out.println("NEWS> " + content.getChildCount() + " " + (content.getChildCount() > 0 ? content.getChildAt(0) : null));
        if (content.getChildCount() > 0) System.out.println("DATA> " + shadowOf((WebView) content.getChildAt(0)).getLastLoadData().data);
        System.out.println(AppHost.describe(v));
    }

    @Test
    public void notify_() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        System.out.println("TOPICS0> " + FirebaseMessaging.getInstance().getSubscribedTopics());
        main.findViewById(R.id.navigation_more).performClick();
        host.settle(500);
        main.findViewById(R.id.notify_layout).performClick();
        NotificationActivity n = host.awaitScreen(NotificationActivity.class, WAIT);
        host.settle(1500);
        System.out.println("NOTIFY> " + AppHost.describe(n) + " alert " + ((android.widget.Checkable) n.findViewById(R.id.opt_alert)).isChecked()+ " bill " + ((android.widget.Checkable) n.findViewById(R.id.opt_bill)).isChecked());
        n.findViewById(R.id.opt_alert).performClick();
        click(n, R.id.btn_submit_notify);
        host.settle(1500);
        System.out.println("NOTIFY2> " + AppHost.describe(n));
        System.out.println("TOPICS1> " + FirebaseMessaging.getInstance().getSubscribedTopics());
        synchronized (server.state()) { System.out.println("SERVER> " + server.state().publicUsers.get(server.state().publicUsers.size()-1).notifyAlert); }
    }

    @Test
    public void guest() throws Exception {
        LoginActivity login = startApp();
        click(login, R.id.continue_as);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        host.settle(1500);
        System.out.println("GUESTMAIN> " + AppHost.describe(main));
        main.findViewById(R.id.navigation_more).performClick();
        host.settle(500);
        System.out.println("GUESTMORE> " + AppHost.describe(main));
        main.findViewById(R.id.phone_layout).performClick();
        System.out.println("DIAL> " + host.nextStarted());
    }

    @Test
    public void logout() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        System.out.println("USERS> " + Db.getInstance(main).userDao().getAllUsers().size());
        main.findViewById(R.id.navigation_more).performClick();
        host.settle(500);
        main.findViewById(R.id.logout_layout).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DLG> " + AppHost.describe(main));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity a = host.awaitScreen(LoginActivity.class, WAIT);
        System.out.println("AFTER> " + a + " finishing " + main.isFinishing() + " user " + SplashActivity.mUser.getUserId() + " uid " + SplashActivity.mUser.getUserUid());
        System.out.println("USERS2> " + Db.getInstance(main).userDao().getAllUsers().size());
        System.out.println("PREF> " + main.getSharedPreferences(main.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void fcm() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        MyFirebaseMessagingService svc = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle b = new Bundle();
        b.putString("from", "/topics/district1");
        b.putString("gcm.notification.title", "Low pressure");
        b.putString("gcm.notification.body", "Crews on site");
        b.putString("messageType", "ALERT");
        b.putString("messageId", "302");
        svc.onMessageReceived(new RemoteMessage(b));
        host.settle(200);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTIF> ch=" + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " intent=" + shadowOf(n.contentIntent).getSavedIntent());
        }
        System.out.println("CHANNELS> " + nm.getNotificationChannels());
        Bundle b2 = new Bundle();
        b2.putString("gcm.notification.title", "No type");
        b2.putString("gcm.notification.body", "x");
        b2.putString("messageId", "1");
        svc.onMessageReceived(new RemoteMessage(b2));
        host.settle(200);
        for (Notification n : shadowOf(nm).getAllNotifications()) System.out.println("NOTIF2> ch=" + n.getChannelId());
    }

    @Test
    public void maps() throws Exception {
        startApp();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class);
        i.putExtra("lat", 3.1).putExtra("long", 101.7).putExtra("accuracy", 12.5f);
        ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class, i).setup();
        host.settle(1000);
        MapsActivity m = c.get();
        System.out.println("MAP> " + AppHost.describe(m));
        shadowOf(m).clickMenuItem(R.id.map_action_open_in);
        System.out.println("OPENIN> " + host.nextStarted());
        shadowOf(m).clickMenuItem(android.R.id.home);
        System.out.println("UP> finishing " + m.isFinishing() + " result " + shadowOf(m).getResultCode() + " " + shadowOf(m).getResultIntent());
    }
}
