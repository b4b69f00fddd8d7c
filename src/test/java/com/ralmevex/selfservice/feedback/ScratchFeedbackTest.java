package com.ralmevex.selfservice.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.State;

public class ScratchFeedbackTest extends AppTestBase {
    @Test
    public void guest() throws Exception {
        LoginActivity login = startApp();
        click(login, R.id.continue_as);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        host.settle(500);
        System.out.println("guest mUser " + SplashActivity.mUser + " id " + (SplashActivity.mUser == null ? null : SplashActivity.mUser.getUserId()));
        click(main, R.id.navigation_feedback);
        host.settle(300);
        System.out.println(AppHost.describe(main));
        RecyclerView list = main.findViewById(R.id.main_feedback_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_feedback_parent).performClick();
        host.settle(300);
        System.out.println("after tap: " + AppHost.describe(host.follow()) + " toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badrul() throws Exception {
        synchronized (server.state()) {
            for (State.User u : server.state().users) if (u.userName.equals("badrul")) u.isVerified = true;
        }
        LoginActivity login = startApp();
        type(login, R.id.username, "badrul");
        type(login, R.id.password, "Secret123");
        ((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(true);
        click(login, R.id.email_sign_in_button);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        System.out.println("main " + main + " cur " + host.current());
        host.settle(300);
        click(main, R.id.navigation_feedback);
        host.settle(300);
        RecyclerView list = main.findViewById(R.id.main_feedback_list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_feedback_parent).performClick();
        ListFeedbackActivity lf = host.awaitScreen(ListFeedbackActivity.class, WAIT);
        host.settle(2000);
        System.out.println(AppHost.describe(lf) + " empty vis " + lf.findViewById(R.id.fb_empty_view).getVisibility() + " swipe " + lf.findViewById(R.id.swipe_container).getVisibility());
        synchronized (server.state()) {
            State.HelpdeskUser h = server.state().helpdeskUser("badrul@mail.test");
            System.out.println("helpdesk " + (h == null ? null : h.email + " " + h.password + " " + h.name));
        }
    }

    @Test
    public void filter() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        ListFeedbackActivity lf = host.start(ListFeedbackActivity.class, null);
        RecyclerView tl = lf.findViewById(R.id.main_fb_list);
        host.await(() -> tl.getAdapter().getItemCount() == 3, WAIT);
        shadowOf(lf).clickMenuItem(R.id.action_filter);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog " + d + " showing " + d.isShowing());
        d.getListView().performItemClick(null, 4, 4); // Closed
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(1500);
        System.out.println(AppHost.describe(lf));
        synchronized (server.state()) { server.state().ticket(1003).statusId = 100; }
        lf.onRefresh();
        host.settle(1500);
        System.out.println(AppHost.describe(lf));
    }
}
