package com.ralmevex.selfservice.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import standin.AppHost;

public class ScratchFeedbackTest extends AppTestBase {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        SplashActivity.mUser = null;
        MainActivity main = signIn("aina", "Water2024");
        ShadowLog.clear();
        click(main, R.id.navigation_feedback);
        host.settle(300);
        RecyclerView list = main.findViewById(R.id.main_feedback_list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_feedback_parent).performClick();
        ListFeedbackActivity lf = host.awaitScreen(ListFeedbackActivity.class, WAIT);
        RecyclerView tl = lf.findViewById(R.id.main_fb_list);
        host.await(() -> tl.getAdapter().getItemCount() == 3, WAIT);
        tl.findViewHolderForAdapterPosition(2).itemView.performClick();
        FeedbackDetailActivity fd = host.awaitScreen(FeedbackDetailActivity.class, WAIT);
        RecyclerView resp = fd.findViewById(R.id.fbu_list);
        host.await(() -> resp.getAdapter().getItemCount() == 3 && ((TextView) fd.findViewById(R.id.tv_fbd_unit)).length() > 0, WAIT);
        host.settle(3000);
        System.out.println(AppHost.describe(fd));
        System.out.println("ll_ticket vis " + fd.findViewById(R.id.ll_ticket).getVisibility() + " class " + fd.findViewById(R.id.ll_class).getVisibility()+ " info " + fd.findViewById(R.id.ll_info).getVisibility());
        RecyclerView grid = fd.findViewById(R.id.show_photo_grid_view2);
        System.out.println("grid " + grid.getAdapter().getItemCount());
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            cell.performClick();
            host.settle(100);
            Intent in = host.nextStarted();
            System.out.println("cell " + i + " -> " + in + (in != null ? " " + in.getParcelableExtra(Intent.EXTRA_INTENT) : "") + " toast " + ShadowToast.getTextOfLatestToast());
        }
        ((TextView) fd.findViewById(R.id.fb_response)).setText("Thank you, the crew can enter by the side gate.");
        fd.findViewById(R.id.send_my_feedback).performClick();
        host.await(() -> resp.getAdapter().getItemCount() == 4, WAIT);
        host.settle(500);
        System.out.println(AppHost.describe(fd));
        fd.onOptionsItemSelected(new RoboMenuItem(R.id.action_ticket_print));
        TicketViewerActivity tv = host.awaitScreen(TicketViewerActivity.class, WAIT);
        host.settle(2000);
        System.out.println(AppHost.describe(tv));
    }
}
