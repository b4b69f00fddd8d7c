package com.ralmevex.selfservice.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.AppHost;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchFeedbackTest extends AppTestBase {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out; long t0 = System.currentTimeMillis();
        MainActivity main = signIn("aina", "Water2024");
        System.out.println("signin ms " + (System.currentTimeMillis() - t0));
        for (long id : new long[]{1001, 1002}) {
            FeedbackDetailActivity fd = host.start(FeedbackDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedbackDetailActivity.class).putExtra("ticketId", Long.valueOf(id)));
            RecyclerView resp = fd.findViewById(R.id.fbu_list);
            host.await(() -> resp.getAdapter().getItemCount() > 0 && ((TextView) fd.findViewById(R.id.tv_fbd_unit)).length() > 0, WAIT);
            host.settle(4000);
            System.out.println(AppHost.describe(fd));
            RecyclerView grid = fd.findViewById(R.id.show_photo_grid_view2);
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                View cell = grid.findViewHolderForAdapterPosition(i).itemView;
                View pb = ((FrameLayout) ((ViewGroup) cell).getChildAt(1)).getChildAt(0);
                System.out.println("cell " + i + " pb vis " + pb.getVisibility() + " alpha " + pb.getAlpha());
                cell.performClick();
                host.settle(100);
                Intent in = host.nextStarted();
                System.out.println("cell " + i + " -> " + (in != null ? " " + in.getParcelableExtra(Intent.EXTRA_INTENT) : "") + " toast " + ShadowToast.getTextOfLatestToast());
            }
            AppHost.screenshot(fd, new File("/tmp/jfeedback-fd-" + id + ".png"));
        }
        System.out.println("total ms " + (System.currentTimeMillis() - t0));
    }
}
