package com.ralmevex.selfservice.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.*;
import com.ralmevex.selfservice.ds.DsAccountInfo;
import com.ralmevex.selfservice.fragments.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppHost;

public class Scratch2AccountsTest extends AppTestBase {
    <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent i = host.nextStarted();
        System.out.println("open> " + i);
        return Robolectric.buildActivity(cls, i).setup();
    }

    @Test
    public void a4() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        host.settle(1500);
        System.out.println("DASH> " + AppHost.describe(main));
        host.nextStarted();
        main.findViewById(R.id.txt_acc_no_dashboard).performClick();
        ActivityController<SelectAccountActivity> sc = open(SelectAccountActivity.class);
        SelectAccountActivity sel = sc.get();
        RecyclerView rv = sel.findViewById(R.id.account_list);
        host.settle(1500);
        System.out.println("SEL> " + AppHost.describe(sel) + " count " + rv.getAdapter().getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.widget.CheckedTextView c = rv.getChildAt(i).findViewById(R.id.checked_text_item);
            System.out.println("row " + c.getText() + " checked " + c.isChecked());
        }
        rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.checked_text_item).performClick();
        System.out.println("picked finishing=" + sel.isFinishing() + " dash=" + DashboardFragment.mCurrentAccount.getAccountNo() + " bills=" + BillsFragment.mCurrentAccount.getAccountNo());
        sc.pause().stop().destroy();
        ActivityController.of(main).resume();
        host.settle(2000);
        System.out.println("DASH2> " + AppHost.describe(main));
        main.findViewById(R.id.navigation_bill).performClick();
        host.settle(2000);
        System.out.println("BILLS> " + AppHost.describe(main));
    }

    @Test
    public void b5() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Intent in = new Intent(main, AddAccountActivity.class);
        in.putExtra("RegisteredUser", com.ralmevex.selfservice.utils.GsonParser.getGsonParser().toJson(SplashActivity.mUser));
        AddAccountActivity add = host.start(AddAccountActivity.class, in);
        host.settle(200);
        EditText no = add.findViewById(R.id.urAccountNo);
        int[] loc = new int[2];
        no.getLocationOnScreen(loc);
        System.out.println("field left " + no.getLeft() + " right " + no.getRight() + " screenX " + loc[0] + " width " + no.getWidth());
        float x = loc[0] + no.getWidth() - 10, y = loc[1] + no.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        no.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        no.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        org.robolectric.shadows.ShadowActivity.IntentForResult ifr = shadowOf(add).getNextStartedActivityForResult();
        System.out.println("started for result: " + (ifr == null ? null : ifr.intent + " rc " + ifr.requestCode));
        try {
            ActivityController<BarcodeReaderActivity> bc = Robolectric.buildActivity(BarcodeReaderActivity.class, ifr.intent).setup();
            host.settle(500);
            System.out.println("READER> " + AppHost.describe(bc.get()));
            System.out.println("perm requests: " + shadowOf(bc.get()).getLastRequestedPermission());
        } catch (Throwable e) {
            System.out.println("READER failed: " + e);
            e.printStackTrace(System.out);
        }
        Intent data = new Intent();
        data.putExtra("ACCOUNTNO", "05450000000005");
        shadowOf(add).receiveResult(ifr.intent, 100, data);
        host.settle(200);
        System.out.println("ADD after result> " + AppHost.describe(add));
    }
}
