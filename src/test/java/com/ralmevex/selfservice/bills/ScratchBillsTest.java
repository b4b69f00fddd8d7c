package com.ralmevex.selfservice.bills;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ToggleButton;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.barteksc.pdfviewer.PDFView;
import com.ralmevex.selfservice.*;
import com.ralmevex.selfservice.fragments.DashboardFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import standin.AppHost;
import standin.State;

public class ScratchBillsTest extends AppTestBase {
    static String chart(Activity a) {
        BarChart c = a.findViewById(R.id.chart_monthly_bill);
        BarData d = c.getData();
        if (d == null) return "chart: null";
        StringBuilder s = new StringBuilder("chart " + d.getDataSets().get(0).getLabel() + ":");
        for (int i = 0; i < d.getDataSets().get(0).getEntryCount(); i++) s.append(' ').append(d.getDataSets().get(0).getEntryForIndex(i).getY());
        return s.toString();
    }

    void pick(Activity from, int id, String nick) {
        click(from, id);
        SelectAccountActivity sel = host.awaitScreen(SelectAccountActivity.class, WAIT);
        RecyclerView list = sel.findViewById(R.id.account_list);
        host.await(() -> list.getChildCount() > 3, WAIT);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (nick.equals(text(list.getChildAt(i), R.id.txt_nickname))) { list.getChildAt(i).findViewById(R.id.checked_text_item).performClick(); break; }
        }
        host.settle(300);
        System.out.println("picked; finishing=" + sel.isFinishing());
    }
    static String text(android.view.View v, int id) { return String.valueOf(((android.widget.TextView) v.findViewById(id)).getText()); }

    @Test
    public void explore() throws Exception {
        synchronized (server.state()) {
            State.Account a = new State.Account();
            a.accountNo = "05670000000007"; a.customerName = "Aina binti Rahman"; a.address = "7 Jalan Baru"; a.ownership = "Owner"; a.meterNo = "M7"; a.tariff = "Domestic";
            server.state().accounts.add(a);
            State.Link l = new State.Link(); l.accountNo = a.accountNo; l.nickname = "New Flat";
            server.state().user("aina").accounts.add(l);
        }
        MainActivity main = signIn("aina", "Water2024");
        host.settle(1500);
        System.out.println(chart(main));
        pick(main, R.id.txt_acc_no_dashboard, "Father's House");
        // back on main: resume
        host.settle(2000);
        Activity cur = host.current();
        System.out.println("current=" + cur);
        System.out.println(AppHost.describe(main));
        System.out.println(chart(main));
        click(main, R.id.btn_view_bill);
        System.out.println(AppHost.describe(main));
        System.out.println("started: " + host.nextStarted());
        try {
            DashboardFragment.mCurrentAccount = null;
            for (com.ralmevex.selfservice.ds.DsAccountInfo acc : SplashActivity.mAccounts) if ("New Flat".equals(acc.getAccNickname())) DashboardFragment.mCurrentAccount = acc;
            // resume
            Object ctrl = null;
            main.getSupportFragmentManager().getFragments().get(0).onResume();
            host.settle(2000);
            System.out.println(AppHost.describe(main));
            System.out.println(chart(main));
        } catch (Throwable t) { System.out.println("NOBILL CRASH: " + t); }
    }

    @Test
    public void viewer() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        host.settle(1500);
        click(main, R.id.btn_view_bill);
        BillViewerActivity v = host.awaitScreen(BillViewerActivity.class, WAIT);
        PDFView pdf = v.findViewById(R.id.pdf_view);
        host.await(() -> pdf.getDocumentBytes() != null, WAIT);
        System.out.println(AppHost.describe(v));
        System.out.println("PDF: " + new String(pdf.getDocumentBytes(), "ISO-8859-1").replaceAll("(?s).*BT", "BT").replaceAll("(?s)ET.*", ""));
        shadowOf(v).clickMenuItem(R.id.action_download);
        host.settle(2000);
        System.out.println("download no perms: " + AppHost.describe(v) + " requested " + shadowOf(v).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(v).clickMenuItem(R.id.action_download);
        host.settle(2000);
        NotificationManager nm = (NotificationManager) v.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notifs: " + shadowOf(nm).getAllNotifications().size() + " inserts " + shadowOf(v.getContentResolver()).getInsertStatements().size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(v).clickMenuItem(R.id.action_download);
        host.settle(2000);
        System.out.println("notifs: " + shadowOf(nm).getAllNotifications().size() + " inserts " + shadowOf(v.getContentResolver()).getInsertStatements().size());
        for (ShadowContentResolver.InsertStatement s : shadowOf(v.getContentResolver()).getInsertStatements()) System.out.println(" insert " + s.getUri() + " " + s.getContentValues());
        System.out.println(AppHost.describe(v));
        shadowOf(v).clickMenuItem(R.id.qr_code);
        BarQRCodeBillActivity q = host.awaitScreen(BarQRCodeBillActivity.class, WAIT);
        System.out.println(AppHost.describe(q));
        Bitmap b = ((BitmapDrawable) ((ImageView) q.findViewById(R.id.img_code)).getDrawable()).getBitmap();
        System.out.println("bitmap " + b.getWidth() + "x" + b.getHeight() + " px(0,0)=" + Integer.toHexString(b.getPixel(0,0)) + " mid=" + Integer.toHexString(b.getPixel(b.getWidth()/2, b.getHeight()/2)));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        com.google.zxing.BinaryBitmap bb = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        try { System.out.println("QR decoded: " + new com.google.zxing.MultiFormatReader().decode(bb)); } catch (Exception e) { System.out.println("decode fail " + e); }
        shadowOf(v).clickMenuItem(R.id.barcode_code);
        host.settle(200);
        Activity q2 = host.follow();
        System.out.println(AppHost.describe(q2));
        b = ((BitmapDrawable) ((ImageView) q2.findViewById(R.id.img_code)).getDrawable()).getBitmap();
        px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        System.out.println("bitmap " + b.getWidth() + "x" + b.getHeight());
        bb = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        try { System.out.println("BAR decoded: " + new com.google.zxing.MultiFormatReader().decode(bb) + " " ); } catch (Exception e) { System.out.println("decode fail " + e); }
    }
}
