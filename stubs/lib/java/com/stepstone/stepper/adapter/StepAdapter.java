// Stand-in for material-stepper's step adapter interface (com.stepstone.stepper.adapter.StepAdapter).
package com.stepstone.stepper.adapter;

import androidx.annotation.IdRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

public interface StepAdapter {

    Step createStep(int position);

    int getCount();

    @NonNull
    StepViewModel getViewModel(@IntRange(from = 0) int position);

    /** Shows the step at position in the container, alone, creating it the first time; returns it. */
    Step showStep(@IdRes int containerId, int position);
}
