/*
 * Runs registration setup as a multi-step stepper and carries the user being registered between
 * its steps. onCreate reads that user from a JSON intent extra and hands it to MyStepperAdapter.
 * The step fragments then read and replace the user through the OnFragmentInteractionListener
 * callbacks, and each of these goes through the adapter. Completing the stepper opens the login
 * screen and closes this one.
 */
package com.ralmevex.selfservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralmevex.selfservice.adapter.MyStepperAdapter;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.setup.OnFragmentInteractionListener;
import com.ralmevex.selfservice.utils.GsonParser;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

public class SetupActivity extends AppCompatActivity
        implements StepperLayout.StepperListener, OnFragmentInteractionListener {

    private static final String TEMP_USER = "TempUser";
    private StepperLayout mStepperLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Registration Setup");

        setContentView(R.layout.setup_stepper);

        // Get registered user
        Intent intent = getIntent();
        // The TEMP_USER extra holds the user as JSON, which the shared Gson instance parses back
        // into a DsUser.
        DsUser registeredUser = GsonParser.getGsonParser().fromJson(intent.getStringExtra(TEMP_USER), DsUser.class);

        mStepperLayout = findViewById(R.id.stepperLayout);

        mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this, registeredUser));
        mStepperLayout.setListener(this);
    }

    @Override
    public void onCompleted(View completeButton) {
        // Go to login once setup is complete
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);

        // finish removes setup from the back stack, so pressing back on the login screen does not
        // return here.
        finish();
    }

    @Override
    public void onError(VerificationError verificationError) {

        //Handle error
        Toast.makeText(this, "Please check the user registration form and fix the error to continue", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStepSelected(int newStepPosition) {

        // Without an action bar there is nowhere to show the step name, so the method returns
        // early.
        if (getSupportActionBar() == null) return;

        // Step positions 0 to 4 each get their own subtitle, and any other position clears it.
        switch (newStepPosition) {
            case 0:
                getSupportActionBar().setSubtitle(R.string.choose_districts);
                break;
            case 1:
                getSupportActionBar().setSubtitle(R.string.reg_self);
                break;
            case 2:
                getSupportActionBar().setSubtitle(R.string.verify_code);
                break;
            case 3:
                getSupportActionBar().setSubtitle(R.string.add_wtr_account);
                break;
            case 4:
                getSupportActionBar().setSubtitle(R.string.setup_complete);
                break;
            default:
                getSupportActionBar().setSubtitle(null);
                break;
        }
    }

    @Override
    public void onReturn() {
        finish();
    }

    @Override
    public void onUserVerified(DsUser user) {
        // Only a verified user moves the stepper. The adapter gets the new user first, then the
        // stepper jumps straight to step 3, the step titled add_wtr_account.
        if (user.getVerified()) {
            MyStepperAdapter adapter = (MyStepperAdapter) mStepperLayout.getAdapter();
            if (adapter != null) {
                adapter.setRegisteredUser(user);
            }

            mStepperLayout.setCurrentStepPosition(3);
        }
    }

    @Override
    public void onSetUser(DsUser user) {
        MyStepperAdapter adapter = (MyStepperAdapter) mStepperLayout.getAdapter();
        if (adapter != null) {
            adapter.setRegisteredUser(user);
        }
    }

    @Override
    public DsUser onGetUser() {
        MyStepperAdapter adapter = (MyStepperAdapter) mStepperLayout.getAdapter();
        if (adapter != null) {
            return adapter.getRegisteredUser();
        }

        return null;
    }

    /**
     * Unlike onUserVerified, this marks the user verified and stores it, but leaves the current
     * step unchanged.
     */
    @Override
    public void onUserIsVerified(DsUser user) {

        // Mark user as verified
        user.setVerified(true);

        MyStepperAdapter adapter = (MyStepperAdapter) mStepperLayout.getAdapter();
        if (adapter != null) {
            adapter.setRegisteredUser(user);
        }
    }
}
