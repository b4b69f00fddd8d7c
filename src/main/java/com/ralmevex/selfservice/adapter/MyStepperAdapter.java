/*
 * Supplies the five steps of a stepper wizard. For each position it builds a fresh setup fragment
 * with its arguments in a Bundle, and it builds the title and button label the stepper shows for
 * that position. Steps 0 and 1 receive the tempUser given at construction, turned into JSON by the
 * shared Gson parser. Steps 2 to 4 receive registeredUser, which the caller sets through
 * setRegisteredUser before those steps are created; otherwise their Bundle carries no user.
 */
package com.ralmevex.selfservice.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.setup.AddAccountFragment;
import com.ralmevex.selfservice.setup.CompleteFragment;
import com.ralmevex.selfservice.setup.DistrictsInfoFragment;
import com.ralmevex.selfservice.setup.RegistrationFragment;
import com.ralmevex.selfservice.setup.VerificationCodeFragment;
import com.ralmevex.selfservice.utils.GsonParser;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

public class MyStepperAdapter extends AbstractFragmentStepAdapter {

    private static final String CURRENT_STEP_POSITION_KEY = "";
    private static final String REGISTERED_USER = "RegisteredUser";
    private static final String TEMP_USER = "TempUser";
    /**
     * Set from outside after construction and read each time a step at position 2, 3 or 4 is
     * created, so its value at that moment is what the fragment gets.
     */
    private DsUser registeredUser;

    public DsUser getRegisteredUser() {
        return registeredUser;
    }

    public void setRegisteredUser(DsUser registeredUser) {
        this.registeredUser = registeredUser;
    }

    /**
     * Fixed for the adapter's lifetime but serialized afresh into each of the first two steps, so
     * changes made to this object before a step is created show up in that step's JSON.
     */
    private final DsUser tempUser;

    public MyStepperAdapter(FragmentManager fm, Context context, DsUser tempUser) {
        super(fm, context);
        this.tempUser = tempUser;
    }

    /**
     * Returns a new fragment on every call. The position goes under the step-position key, and the
     * user goes in as a JSON string rather than as the object.
     */
    @Override
    public Step createStep(int position) {
        switch (position) {
            case 0:
                DistrictsInfoFragment step0 = new DistrictsInfoFragment();
                final Bundle b0 = new Bundle();
                b0.putInt(CURRENT_STEP_POSITION_KEY, position);
                b0.putString(TEMP_USER, GsonParser.getGsonParser().toJson(tempUser));
                step0.setArguments(b0);
                return step0;
            case 1:
                RegistrationFragment step1 = new RegistrationFragment();
                final Bundle b1 = new Bundle();
                b1.putInt(CURRENT_STEP_POSITION_KEY, position);
                b1.putString(TEMP_USER, GsonParser.getGsonParser().toJson(tempUser));
                step1.setArguments(b1);
                return step1;
            case 2:
                VerificationCodeFragment step2 = new VerificationCodeFragment();
                final Bundle b2 = new Bundle();
                b2.putInt(CURRENT_STEP_POSITION_KEY, position);
                // While registeredUser is still null the REGISTERED_USER key is left out, so the
                // fragment finds no entry under it.
                if (getRegisteredUser() != null)
                    b2.putString(REGISTERED_USER, GsonParser.getGsonParser().toJson(getRegisteredUser()));
                step2.setArguments(b2);
                return step2;
            case 3:
                AddAccountFragment step3 = new AddAccountFragment();
                final Bundle b3 = new Bundle();
                b3.putInt(CURRENT_STEP_POSITION_KEY, position);
                if (getRegisteredUser() != null)
                    b3.putString(REGISTERED_USER, GsonParser.getGsonParser().toJson(getRegisteredUser()));
                step3.setArguments(b3);
                return step3;
            case 4:
                CompleteFragment step4 = new CompleteFragment();
                final Bundle b4 = new Bundle();
                b4.putInt(CURRENT_STEP_POSITION_KEY, position);
                if (getRegisteredUser() != null)
                    b4.putString(REGISTERED_USER, GsonParser.getGsonParser().toJson(getRegisteredUser()));
                step4.setArguments(b4);
                return step4;
            // Any position outside 0 to 4 falls back to the district fragment, but without the
            // TEMP_USER entry that case 0 adds.
            default:
                DistrictsInfoFragment stepDefault = new DistrictsInfoFragment();
                final Bundle bDefault = new Bundle();
                bDefault.putInt(CURRENT_STEP_POSITION_KEY, position);
                stepDefault.setArguments(bDefault);
                return stepDefault;
        }
    }

    /**
     * Fixed at five; createStep and getViewModel handle positions 0 to 4 and must change together
     * with this count.
     */
    @Override
    public int getCount() {
        return 5;
    }

    /**
     * Position 0, and any position without its own case, gets the default "Select District" title.
     */
    @NonNull
    @Override
    public StepViewModel getViewModel(@IntRange(from = 0) int position) {
        StepViewModel viewModel;

        switch (position) {
            case 1:
                viewModel = new StepViewModel.Builder(context)
                        .setTitle("User Registration")
                        .create();
                break;
            // Only the verification step overrides the end button label, naming it "Submit"; the
            // other steps keep the library's default label.
            case 2:
                viewModel = new StepViewModel.Builder(context).setEndButtonLabel("Submit")
                        .setTitle("Verification Code")
                        .create();
                break;
            case 3:
                viewModel = new StepViewModel.Builder(context)
                        .setTitle("Add Water Account")
                        .create();
                break;
            case 4:
                viewModel = new StepViewModel.Builder(context)
                        .setTitle("Complete")
                        .create();
                break;
            default:
                viewModel = new StepViewModel.Builder(context).setTitle("Select District").create();
        }
        return viewModel;
    }
}
