// Stand-in for material-stepper's fragment step adapter (com.stepstone.stepper.adapter.AbstractFragmentStepAdapter):
// each step is a Fragment, created once through createStep, added to the stepper's container
// and shown while it is the current step (the others are hidden and keep their state).
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.Step;

public abstract class AbstractFragmentStepAdapter implements StepAdapter {

    private static final String TAG_PREFIX = "stepper_step:";

    protected final Context context;
    private final FragmentManager fragmentManager;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    @Override
    public Step showStep(int containerId, int position) {
        String tag = TAG_PREFIX + position;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment step = fragmentManager.findFragmentByTag(tag);
        if (step == null) {
            step = (Fragment) createStep(position);
            transaction.add(containerId, step, tag);
        } else {
            transaction.show(step);
        }
        for (Fragment other : fragmentManager.getFragments()) {
            if (other != step && other.getTag() != null && other.getTag().startsWith(TAG_PREFIX)) {
                transaction.hide(other);
            }
        }
        transaction.commitNowAllowingStateLoss();
        return (Step) step;
    }
}
