package com.ralmevex.selfservice.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.*;
import com.ralmevex.selfservice.db.Db;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.AppHost;

public class ScratchLoginTest extends AppTestBase {
    void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
    }

    @Test
    public void p1() throws Exception {
        LoginActivity login = startApp();
        click(login, R.id.forgot_password);
        Activity fp = host.awaitScreen(ForgotPasswordActivity.class, WAIT);
        type(fp, R.id.fp_email, "aina@mail");
        click(fp, R.id.btnReset);
        System.out.println("P1bad> " + ((android.widget.TextView) fp.findViewById(R.id.fp_email)).getError());
        type(fp, R.id.fp_email, "nobody@mail.test");
        click(fp, R.id.btnReset);
        host.await(() -> ShadowDialog.getLatestDialog() != null, WAIT);
        System.out.println("P1unknown> " + AppHost.describe(fp));
        ok();
        type(fp, R.id.fp_email, "aina@mail.test");
        click(fp, R.id.btnReset);
        host.await(() -> fp.findViewById(R.id.btnReset).getVisibility() == 0 && ShadowDialog.getLatestDialog().isShowing(), WAIT);
        System.out.println("P1> " + AppHost.describe(fp));
        ok();
        Activity v = host.awaitScreen(VerifyCodeActivity.class, WAIT);
        String code; synchronized (server.state()) { code = server.state().users.get(0).verificationCode; }
        type(v, R.id.txtCode, code);
        click(v, R.id.btnSubmitCode);
        host.settle(1500);
        ok();
        Activity cp = host.awaitScreen(ChangePasswordActivity.class, WAIT);
        type(cp, R.id.urNewPassword, "short1");
        click(cp, R.id.btnSubmitNewPassword);
        System.out.println("P3short> " + ((android.widget.TextView) cp.findViewById(R.id.urNewPassword)).getError());
        type(cp, R.id.urNewPassword, "NewPass99");
        type(cp, R.id.urNewConfirmPassword, "NewPass98");
        click(cp, R.id.btnSubmitNewPassword);
        System.out.println("P3confirm> " + ((android.widget.TextView) cp.findViewById(R.id.urNewConfirmPassword)).getError());
        type(cp, R.id.urNewConfirmPassword, "NewPass99");
        click(cp, R.id.btnSubmitNewPassword);
        host.settle(1500);
        System.out.println("P3> " + AppHost.describe(cp));
        ok();
        System.out.println("P3> finishing " + cp.isFinishing() + " login finishing " + login.isFinishing());
        synchronized (server.state()) { System.out.println("P3> pw " + server.state().users.get(0).password); }
    }

    @Test
    public void s3() throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);
        host.awaitScreen(MainActivity.class, WAIT);
        host.settle(500);
        SplashActivity.mUser = null;
        Activity sp = host.start(SplashActivity.class, null);
        LoginActivity l2 = host.awaitScreen(LoginActivity.class, WAIT);
        System.out.println("S3notremembered> " + l2 + " splash finishing " + sp.isFinishing());
        type(l2, R.id.username, "aina");
        type(l2, R.id.password, "Water2024");
        ((android.widget.CheckBox) l2.findViewById(R.id.cbRemember)).setChecked(true);
        click(l2, R.id.email_sign_in_button);
        host.awaitScreen(MainActivity.class, WAIT);
        host.settle(500);
        SplashActivity.mUser = null;
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("messageType", "BILL").putExtra("messageId", "7");
        sp = host.start(SplashActivity.class, push);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        host.settle(1500);
        System.out.println("S3> " + AppHost.describe(main) + " splash finishing " + sp.isFinishing() + " user " + SplashActivity.mUser.getUserName());
    }

    @Test
    public void notAuth() throws Exception {
        LoginActivity login = startApp();
        synchronized (server.state()) { server.state().publicUsers.removeIf(p -> p.token.equals(SplashActivity.mUser.getPublicToken())); }
        type(login, R.id.username, "aina");
        type(login, R.id.password, "Water2024");
        click(login, R.id.email_sign_in_button);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        System.out.println("NA> " + main + " " + SplashActivity.mUser.getUserName());
        host.settle(500);
        SplashActivity.mUser = null;
        String old = null;
        synchronized (server.state()) { server.state().publicUsers.clear(); }
        // guest-stored public user revoked
    }

    @Test
    public void s2s3m1() throws Exception {
        LoginActivity login = startApp();
        host.settle(500);
        SplashActivity.mUser = null;
        host.start(SplashActivity.class, null);
        MainActivity main = host.awaitScreen(MainActivity.class, WAIT);
        host.settle(1500);
        System.out.println("S2bill> " + main.findViewById(R.id.navigation_bill).isShown() + " " + main.findViewById(R.id.navigation_bill).getVisibility());
        System.out.println("S2> " + (main == null ? host.current() : AppHost.describe(main)));
        main.onBackPressed();
        host.settle(200);
        System.out.println("M1back> " + AppHost.describe(main));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        main.findViewById(R.id.navigation_dashboard).performClick();
        host.settle(300);
        System.out.println("M1guestdash> " + host.follow());
    }
}
