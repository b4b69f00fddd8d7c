package com.ralmevex.selfservice.accounts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.*;
import com.ralmevex.selfservice.ds.DsAccountInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AppHost;

public class ScratchAccountsTest extends AppTestBase {
    <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent i = host.nextStarted();
        System.out.println("open> " + i);
        return Robolectric.buildActivity(cls, i).setup();
    }

    static String accs() {
        StringBuilder b = new StringBuilder();
        if (SplashActivity.mAccounts == null) return "null";
        for (DsAccountInfo a : SplashActivity.mAccounts) b.append(a.getAccountNo()).append('/').append(a.getAccNickname()).append(' ');
        return b.toString();
    }

    @Test
    public void a2a1() throws Exception {
        MainActivity main = signIn("aina", "Water2024");
        host.nextStarted();
        main.findViewById(R.id.navigation_more).performClick();
        host.settle(300);
        System.out.println("MORE> " + AppHost.describe(main));
        main.findViewById(R.id.account_layout).performClick();
        ActivityController<ListAccountActivity> lc = open(ListAccountActivity.class);
        ListAccountActivity list = lc.get();
        RecyclerView rv = list.findViewById(R.id.fbu_list);
        host.await(() -> rv.getAdapter().getItemCount() == 3, WAIT);
        host.settle(300);
        System.out.println("LIST> " + AppHost.describe(list));
        list.findViewById(R.id.btn_add_account_2).performClick();
        lc.pause();
        ActivityController<AddAccountActivity> ac = open(AddAccountActivity.class);
        AddAccountActivity add = ac.get();
        System.out.println("ADD> " + AppHost.describe(add));
        click(add, R.id.btnAdd);
        System.out.println("ADD empty> " + AppHost.describe(add));
        type(add, R.id.urAccountNo, "0545");
        click(add, R.id.btnAdd);
        System.out.println("ADD short> " + AppHost.describe(add));
        type(add, R.id.urAccountNo, "05990000000009");
        click(add, R.id.btnAdd);
        host.settle(1500);
        System.out.println("ADD unknown> " + AppHost.describe(add));
        type(add, R.id.urAccountNo, "05450000000005");
        type(add, R.id.urAccountNickname, "My Home");
        click(add, R.id.btnAdd);
        host.settle(1500);
        System.out.println("ADD ok> " + AppHost.describe(add) + "\naccs " + accs());
        ac.pause().stop().destroy();
        lc.resume();
        host.settle(1500);
        System.out.println("LIST2> " + AppHost.describe(list));
        // edit row 1
        View row = rv.getLayoutManager().findViewByPosition(1);
        row.performClick();
        lc.pause();
        ActivityController<EditAccountActivity> ec = open(EditAccountActivity.class);
        EditAccountActivity edit = ec.get();
        System.out.println("EDIT> " + AppHost.describe(edit));
        type(edit, R.id.urAccountNickname, "Kedai & Co");
        click(edit, R.id.btnUpdate);
        host.settle(1500);
        System.out.println("EDIT upd> " + AppHost.describe(edit) + "\naccs " + accs());
        click(edit, R.id.btnRegEb);
        host.settle(1500);
        System.out.println("EDIT regeb> " + AppHost.describe(edit) + " vis reg " + edit.findViewById(R.id.btnRegEb).getVisibility() + " cancel " + edit.findViewById(R.id.btnCancelEb).getVisibility());
        click(edit, R.id.btnCancelEb);
        host.settle(1500);
        System.out.println("EDIT cancel> " + AppHost.describe(edit) + " vis reg " + edit.findViewById(R.id.btnRegEb).getVisibility() + " cancel " + edit.findViewById(R.id.btnCancelEb).getVisibility());
        click(edit, R.id.btnRemove);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("EDIT remove dlg> " + AppHost.describe(edit));
        ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(1500);
        System.out.println("EDIT removed> " + AppHost.describe(edit) + "\naccs " + accs());
    }
}
