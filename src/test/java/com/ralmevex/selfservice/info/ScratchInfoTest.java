package com.ralmevex.selfservice.info;

import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmevex.selfservice.*;

import org.junit.Test;

import standin.AppHost;
import standin.State;

public class ScratchInfoTest extends AppTestBase {
    @Test
    public void ann() throws Exception {
        synchronized (server.state()) {
            for (int i = 0; i < 6; i++) {
                State.Announcement a = new State.Announcement();
                a.id = 410 + i; a.title = "A" + i; a.imgUrl = "https://apps2.utility-portal.example/selfsvc/images/a" + i + ".png";
                a.hyperlink = i % 2 == 0 ? "https://utility-portal.example/link" + i : null;
                server.state().announcements.add(a);
            }
        }
        MainActivity main = signIn("aina", "Water2024");
        main.findViewById(R.id.navigation_info).performClick();
        host.settle(1000);
        ViewPager vp = main.findViewById(R.id.view_pager_info);
        vp.setCurrentItem(1);
        RecyclerView ann = main.findViewById(R.id.announcement_list);
        boolean loaded = host.await(() -> ann.getChildCount() > 0 && ((ImageView) ann.getChildAt(0).findViewById(R.id.img_announcement)).getDrawable() != null
            && ((ImageView) ann.getChildAt(0).findViewById(R.id.img_announcement)).getDrawable().getClass().getName().contains("Picasso"), WAIT);
        System.out.println("LOADED> " + loaded + " " + ((ImageView) ann.getChildAt(0).findViewById(R.id.img_announcement)).getDrawable());
        System.out.println("ROWS> " + ann.getAdapter().getItemCount() + " children " + ann.getChildCount());
        for (int i = 0; i < ann.getAdapter().getItemCount(); i++) {
            ann.scrollToPosition(i);
            host.settle(100);
            RecyclerView.ViewHolder h = ann.findViewHolderForAdapterPosition(i);
            h.itemView.findViewById(R.id.img_announcement).performClick();
            System.out.println("CLICK " + i + "> " + host.nextStarted());
        }
    }
}
