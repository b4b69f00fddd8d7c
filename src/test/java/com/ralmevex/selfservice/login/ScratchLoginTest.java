package com.ralmevex.selfservice.login;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.*;
import com.ralmevex.selfservice.db.Db;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;

public class ScratchLoginTest extends AppTestBase {
    @Test
    public void s1() throws Exception {
        LoginActivity login = startApp();
        System.out.println("S1> " + AppHost.describe(login));
        System.out.println("S1> mUser " + SplashActivity.mUser.getUserUid() + " / " + SplashActivity.mUser.getPublicToken());
        host.settle(1000);
        System.out.println("S1> topics " + FirebaseMessaging.getInstance().getSubscribedTopics());
        Context c = RuntimeEnvironment.getApplication();
        System.out.println("S1> prefs " + c.getSharedPreferences(c.getString(R.string.preference_file_key), 0).getAll());
        System.out.println("S1> db " + java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            com.ralmevex.selfservice.ds.DsUser u = Db.getInstance(c).userDao().getUser();
            String s = (u == null ? "null" : u.getUserUid() + "/" + u.getPublicToken()) + " districts " + Db.getInstance(c).infoDistrictDao().getInfoDistricts().size();
            return s;
        }).get());
        System.out.println("S1> publicUsers " + server.state().publicUsers.size());
    }

    @Test
    public void l1() throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.username, "aina");
        type(login, R.id.password, "wrong");
        click(login, R.id.email_sign_in_button);
        host.settle(2000);
        System.out.println("L1wrong> " + AppHost.describe(host.current()));
        ((android.widget.CheckBox) login.findViewById(R.id.cbRemember)).setChecked(true);
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);
        Activity main = host.awaitScreen(MainActivity.class, WAIT);
        host.settle(1500);
        System.out.println("L1> " + AppHost.describe(host.current()));
        Context c = RuntimeEnvironment.getApplication();
        System.out.println("L1> prefs " + c.getSharedPreferences(c.getString(R.string.preference_file_key), 0).getAll());
        System.out.println("L1> mUser " + SplashActivity.mUser.getUserId() + " " + SplashActivity.mUser.getPublicToken() + " " + SplashActivity.mUser.getUserUid());
    }

    @Test
    public void l2p2() throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.username, "badrul");
        type(login, R.id.password, "Secret123");
        click(login, R.id.email_sign_in_button);
        host.settle(3000);
        System.out.println("L2> " + AppHost.describe(host.current()));
    }

    @Test
    public void p1() throws Exception {
        LoginActivity login = startApp();
        click(login, R.id.forgot_password);
        Activity fp = host.awaitScreen(ForgotPasswordActivity.class, WAIT);
        type(fp, R.id.fp_email, "aina@mail.example");
        click(fp, R.id.btnReset);
        host.settle(3000);
        System.out.println("P1> " + AppHost.describe(host.current()));
        synchronized (server.state()) { System.out.println("P1> code " + server.state().users.get(0).verificationCode); }
    }
}
