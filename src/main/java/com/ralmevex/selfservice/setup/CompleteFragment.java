/*
 * The closing step of a stepper wizard. It inflates fragment_complete and passes every Next,
 * Complete and Back press straight to the callback the StepperLayout supplies. Because this is a
 * BlockingStep, navigation waits until the fragment calls one of those callbacks.
 */
package com.ralmevex.selfservice.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ralmevex.selfservice.R;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

/**
 * Last stepper step. Complete ends the wizard through the host's onCompleted.
 */
public class CompleteFragment extends Fragment implements BlockingStep {

    public CompleteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_complete, container, false);
    }

    @Override
    public VerificationError verifyStep() {
        // Returning null marks the step as valid, so the stepper never holds the user here for an
        // error.
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        callback.goToNextStep();
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
        // A BlockingStep must call its callback to go on; without complete() the stepper would
        // stay on this screen.
        callback.complete();
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        callback.goToPrevStep();
    }
}
