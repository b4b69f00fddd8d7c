package com.ralmevex.selfservice.bills;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmevex.selfservice.*;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import standin.AppHost;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScratchBills2Test extends AppTestBase {
    @SuppressWarnings("unchecked")
    ActivityController<?> ctrl(Activity a) throws Exception {
        Field f = AppHost.class.getDeclaredField("screens"); f.setAccessible(true);
        for (ActivityController<?> c : (List<ActivityController<?>>) f.get(host)) if (c.get() == a) return c;
        return null;
    }
    void pick(Activity from, int id, String nick) throws Exception {
        ActivityController<?> c = ctrl(from);
        c.pause();
        click(from, id);
        SelectAccountActivity sel = host.awaitScreen(SelectAccountActivity.class, WAIT);
        RecyclerView list = sel.findViewById(R.id.account_list);
        host.await(() -> list.getChildCount() > 2, WAIT);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (nick.equals(String.valueOf(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.txt_nickname)).getText()))) { list.getChildAt(i).findViewById(R.id.checked_text_item).performClick(); break; }
        }
        ctrl(sel).pause().stop().destroy();
        c.resume();
        host.settle(1500);
    }
    static void lists(Activity main) {
        ViewPager vp = main.findViewById(R.id.view_pager_bill);
        System.out.println("pager adapter count " + (vp.getAdapter() == null ? -1 : vp.getAdapter().getCount()) + " children " + vp.getChildCount());
        for (int p = 0; p < vp.getChildCount(); p++) {
            View page = vp.getChildAt(p);
            RecyclerView rv = page.findViewById(R.id.bill_list);
            if (rv == null) rv = page.findViewById(R.id.payment_list);
            StringBuilder s = new StringBuilder("  page " + p + ": ");
            for (int i = 0; i < rv.getChildCount(); i++) { s.append(" | "); rows(rv.getChildAt(i), s); }
            System.out.println(s);
        }
    }
    static void rows(View v, StringBuilder s) {
        if (v instanceof android.widget.TextView) s.append(((android.widget.TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), s);
    }

    @Test
    public void bills() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        host.settle(1000);
        main.findViewById(R.id.navigation_bill).performClick();
        host.settle(2000);
        System.out.println(AppHost.describe(main));
        lists(main);
        AppHost.screenshot(main, new java.io.File("/tmp/jbills/bills1.png"));
        RecyclerView rv = main.findViewById(R.id.bill_list);
        System.out.println("items " + rv.getAdapter().getItemCount() + " h=" + rv.getHeight());
        rv.scrollToPosition(2); host.settle(200);
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bill_parent_layout).performClick();
        Intent i = host.nextStarted();
        System.out.println("row -> " + i + " " + (i == null ? null : i.getExtras()));
        pick(main, R.id.txt_acc_no_bills, "Shop");
        System.out.println(AppHost.describe(main));
        lists(main);
        pick(main, R.id.txt_acc_no_bills, "Father's House");
        System.out.println(AppHost.describe(main));
        lists(main);
        rv = main.findViewById(R.id.bill_list);
        rv.getChildAt(0).findViewById(R.id.bill_parent_layout).performClick();
        System.out.println("GC row -> " + host.nextStarted() + " img vis " + rv.getChildAt(0).findViewById(R.id.img_view_bill).getVisibility());
        // go to dashboard and back
        main.findViewById(R.id.navigation_dashboard).performClick();
        host.settle(1500);
        System.out.println(AppHost.describe(main));
        main.findViewById(R.id.navigation_bill).performClick();
        host.settle(1500);
        lists(main);
        pick(main, R.id.txt_acc_no_bills, "Home");
        lists(main);
        // recreate
        ActivityController<?> c = ctrl(main);
        c.recreate();
        host.settle(2000);
        MainActivity m2 = (MainActivity) c.get();
        System.out.println("after recreate: " + AppHost.describe(m2));
        lists(m2);
        pick(m2, R.id.txt_acc_no_bills, "Shop");
        System.out.println(AppHost.describe(m2));
        lists(m2);
    }
}
