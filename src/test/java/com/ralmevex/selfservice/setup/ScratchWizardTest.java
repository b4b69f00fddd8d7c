package com.ralmevex.selfservice.setup;

import android.app.Activity;
import android.widget.CompoundButton;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SetupActivity;
import com.ralmevex.selfservice.db.Db;

import org.junit.Test;

import standin.AppHost;
import standin.State;

public class ScratchWizardTest extends AppTestBase {
    static final int NEXT = com.stepstone.stepper.R.id.ms_stepNextButton;
    static final int BACK = com.stepstone.stepper.R.id.ms_stepPrevButton;
    static final int DONE = com.stepstone.stepper.R.id.ms_stepCompleteButton;

    static <T> T off(java.util.concurrent.Callable<T> call) {
        try { return java.util.concurrent.Executors.newSingleThreadExecutor().submit(call).get(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    void show(Activity a, String label) {
        System.out.println("=== " + label + "\n" + AppHost.describe(a));
    }

    @Test
    public void explore() {
        LoginActivity login = startApp();
        System.out.println("topics at start " + FirebaseMessaging.getInstance().getSubscribedTopics());
        click(login, R.id.btn_reg_new);
        SetupActivity setup = host.awaitScreen(SetupActivity.class, WAIT);
        host.settle(1500);
        show(setup, "step0");
        ((CompoundButton) setup.findViewById(R.id.district1)).setChecked(false);
        ((CompoundButton) setup.findViewById(R.id.district4)).setChecked(false);
        click(setup, NEXT);
        host.settle(1500);
        show(setup, "after next step0");
        System.out.println("topics " + FirebaseMessaging.getInstance().getSubscribedTopics());
        System.out.println("rows " + off(() -> com.ralmevex.selfservice.utils.GsonParser.getGsonParser().toJson(Db.getInstance(setup).infoDistrictDao().getInfoDistricts())));
        for (State.PublicUser p : server.state().publicUsers) System.out.println(p.uid + " " + java.util.Arrays.toString(p.districts));
        type(setup, R.id.urUsername, "siti");
        click(setup, NEXT);
        show(setup, "bad reg");
        type(setup, R.id.urUsername, "sitiaminah");
        type(setup, R.id.urEmail, "siti@example.com");
        type(setup, R.id.urPassword, "Pass1234");
        type(setup, R.id.urConfirmPassword, "Pass1234");
        type(setup, R.id.urIcNo, "950505105577");
        type(setup, R.id.urName, "Siti Aminah");
        type(setup, R.id.urPhone, "0123344556");
        click(setup, NEXT);
        System.out.println("progress " + setup.findViewById(R.id.progresBar1).getVisibility());
        System.out.println("waited " + host.await(() -> server.state().user("sitiaminah") != null, 10000));
        host.settle(2000);
        System.out.println("progress " + setup.findViewById(R.id.progresBar1).getVisibility());
        show(setup, "after register");
        System.out.println("toasts " + org.robolectric.shadows.ShadowToast.shownToastCount());
        for (int id : new int[]{R.id.urUsername, R.id.urEmail, R.id.urPassword, R.id.urConfirmPassword, R.id.urIcNo, R.id.urName, R.id.urPhone})
            System.out.println("err " + ((android.widget.EditText) setup.findViewById(id)).getError());
        State.User u = server.state().user("sitiaminah");
        System.out.println("server user " + u.userId + " code " + u.verificationCode + " name " + u.name);
        System.out.println("room user " + off(() -> com.ralmevex.selfservice.utils.GsonParser.getGsonParser().toJson(Db.getInstance(setup).userDao().getAllUsers())));
        type(setup, R.id.txtCode, "11111");
        click(setup, NEXT);
        host.settle(1500);
        show(setup, "wrong code");
        click(setup, R.id.btnResend);
        host.settle(1500);
        show(setup, "resend");
        type(setup, R.id.txtCode, server.state().user("sitiaminah").verificationCode);
        click(setup, NEXT);
        host.settle(2000);
        show(setup, "step3");
        click(setup, R.id.btn_add_account_1);
        Activity add = host.follow();
        show(add, "add acc");
        type(add, R.id.urAccountNo, "05450000000005");
        type(add, R.id.urAccountNickname, "Mum");
        click(add, R.id.btnAdd);
        host.settle(1500);
        show(add, "added");
        type(add, R.id.urAccountNo, "05560000000006");
        type(add, R.id.urAccountNickname, "Office");
        click(add, R.id.btnAdd);
        host.settle(1500);
        show(add, "added2");
        add.finish();
        host.settle(1500);
        show(setup, "back in step3");
        click(setup, NEXT);
        host.settle(1000);
        show(setup, "step4");
        click(setup, DONE);
        show(host.follow(), "after complete");
    }
}
