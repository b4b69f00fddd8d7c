package com.ralmevex.selfservice.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.*;
import com.ralmevex.selfservice.ds.*;
import com.ralmevex.selfservice.fragments.*;
import com.ralmevex.selfservice.utils.GsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppHost;
import standin.State;

public class Scratch3AccountsTest extends AppTestBase {
    <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent i = host.nextStarted();
        System.out.println("open> " + i);
        return Robolectric.buildActivity(cls, i).setup();
    }

    ActivityController<MainActivity> signInMain() {
        LoginActivity login = startApp();
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);
        host.await(login::isFinishing, WAIT);
        return open(MainActivity.class);
    }

    @Test
    public void a4() throws Exception {
        ActivityController<MainActivity> mc = signInMain();
        MainActivity main = mc.get();
        host.settle(1500);
        System.out.println("DASH> " + AppHost.describe(main));
        main.findViewById(R.id.txt_acc_no_dashboard).performClick();
        mc.pause();
        ActivityController<SelectAccountActivity> sc = open(SelectAccountActivity.class);
        SelectAccountActivity sel = sc.get();
        RecyclerView rv = sel.findViewById(R.id.account_list);
        host.settle(1500);
        rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.checked_text_item).performClick();
        sc.pause().stop().destroy();
        mc.resume();
        host.settle(2000);
        System.out.println("DASH2> " + AppHost.describe(main));
        main.findViewById(R.id.navigation_bill).performClick();
        host.settle(2000);
        System.out.println("BILLS> " + AppHost.describe(main));
    }

    @Test
    public void wizardEdit() throws Exception {
        startApp();
        System.out.println("splash user id " + SplashActivity.mUser.getUserId() + " token " + SplashActivity.mUser.getUserToken());
        synchronized (server.state()) { server.state().users.get(0).tokens.add("usr-wizard"); }
        DsUser u = new DsUser();
        u.setUserId(1); u.setUserName("aina"); u.setIcno("900101015566"); u.setEmail("aina@mail.example"); u.setUserToken("usr-wizard");
        DsAccountInfo acc = new DsAccountInfo();
        acc.setAccountNo("05120000000002"); acc.setAccNickname("Shop"); acc.setCanRegisterEB(true);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), EditAccountActivity.class);
        in.putExtra("accountInfo", GsonParser.getGsonParser().toJson(acc));
        in.putExtra("appsUser", GsonParser.getGsonParser().toJson(u));
        EditAccountActivity edit = host.start(EditAccountActivity.class, in);
        click(edit, R.id.btnRegEb);
        host.settle(2000);
        System.out.println("WIZ regeb> " + AppHost.describe(edit) + " mAccounts " + SplashActivity.mAccounts);
    }

    @Test
    public void ebNetworkFailure() throws Exception {
        ActivityController<MainActivity> mc = signInMain();
        DsAccountInfo acc = SplashActivity.mAccounts.get(1);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), EditAccountActivity.class);
        in.putExtra("accountInfo", GsonParser.getGsonParser().toJson(acc));
        in.putExtra("appsUser", GsonParser.getGsonParser().toJson(SplashActivity.mUser));
        EditAccountActivity edit = host.start(EditAccountActivity.class, in);
        System.out.println("EB0> " + AppHost.describe(edit));
        System.setProperty("standin.url", "http://127.0.0.1:1");
        click(edit, R.id.btnRegEb);
        host.settle(3000);
        System.out.println("EBfail> " + AppHost.describe(edit));
        System.setProperty("standin.url", server.url());
        type(edit, R.id.urAccountNickname, "");
        click(edit, R.id.btnUpdate);
        host.settle(1500);
        System.out.println("EBempty> " + AppHost.describe(edit) + " accs " + SplashActivity.mAccounts.get(1).getAccNickname());
    }
}
