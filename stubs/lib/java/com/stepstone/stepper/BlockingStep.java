// Stand-in for material-stepper's blocking step (com.stepstone.stepper.BlockingStep): a step that
// decides itself, through the callback, when the stepper moves on.
package com.stepstone.stepper;

public interface BlockingStep extends Step {

    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
