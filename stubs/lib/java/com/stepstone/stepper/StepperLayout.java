// Stand-in for material-stepper's wizard layout (com.stepstone.stepper.StepperLayout), which is not
// served here. A vertical LinearLayout built in code: the current step's title, a container that
// shows one step fragment at a time, and Back / Next / Complete buttons. The buttons move as the
// steps' verifyStep() and BlockingStep callbacks say, and the StepperListener is told.
// XML attributes (declare-styleable StepperLayout in stubs/lib/res/values/ms_attrs.xml):
// ms_stepperType (tabs: the step's title is shown) and ms_showBackButtonOnFirstStep (Back on step 0
// calls onReturn).
package com.stepstone.stepper;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.stepstone.stepper.adapter.StepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

public class StepperLayout extends LinearLayout {

    /** Told about the wizard's progress; implemented by the hosting activity. */
    public interface StepperListener {

        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    /** Given to BlockingStep.onNextClicked; the step calls it when it may move on. */
    public class OnNextClickedCallback {

        public void goToNextStep() {
            showStep(currentStepPosition + 1);
        }
    }

    /** Given to BlockingStep.onBackClicked; the step calls it when it may go back. */
    public class OnBackClickedCallback {

        public void goToPrevStep() {
            goBack();
        }
    }

    /** Given to BlockingStep.onCompleteClicked; the step calls it when the wizard may finish. */
    public class OnCompleteClickedCallback {

        public void complete() {
            if (listener != null) {
                listener.onCompleted(completeButton);
            }
        }
    }

    private final TextView titleView;
    private final Button backButton;
    private final Button nextButton;
    private final Button completeButton;
    private final boolean showBackButtonOnFirstStep;

    private StepAdapter adapter;
    private StepperListener listener;
    private Step currentStep;
    private int currentStepPosition;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // Only ms_showBackButtonOnFirstStep is read here; ms_stepperType and the library's other
        // attributes are ignored, so the title line always shows, whereas material-stepper draws
        // tabs, dots, a progress bar or nothing as ms_stepperType says.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepperLayout);
        showBackButtonOnFirstStep = a.getBoolean(R.styleable.StepperLayout_ms_showBackButtonOnFirstStep, false);
        a.recycle();
        int color = ContextCompat.getColor(context, R.color.ms_stepperDefaultColor);

        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));

        titleView = new TextView(context);
        titleView.setId(R.id.ms_stepTitle);
        titleView.setTextColor(color);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Steps are swapped in a plain FrameLayout through the adapter's showStep, with no swiping
        // or paging animation, where material-stepper pages them in a ViewPager.
        FrameLayout container = new FrameLayout(context);
        container.setId(R.id.ms_stepPager);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout navigation = new LinearLayout(context);
        navigation.setOrientation(HORIZONTAL);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        navigation.setBackgroundColor(ContextCompat.getColor(context, R.color.ms_bottomNavigationColor));
        addView(navigation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        backButton = button(context, R.id.ms_stepPrevButton, R.string.ms_back, color);
        nextButton = button(context, R.id.ms_stepNextButton, R.string.ms_next, color);
        completeButton = button(context, R.id.ms_stepCompleteButton, R.string.ms_complete, color);
        navigation.addView(backButton);
        navigation.addView(new View(context), new LayoutParams(0, 0, 1f));
        navigation.addView(nextButton);
        navigation.addView(completeButton);

        backButton.setOnClickListener(v -> onBackClicked());
        nextButton.setOnClickListener(v -> onNextClicked());
        completeButton.setOnClickListener(v -> onCompleteClicked());
        updateNavigation();
    }

    public void setAdapter(StepAdapter stepAdapter) {
        adapter = stepAdapter;
        // Steps are fragments: show the first one once this layout is attached and the host started.
        post(() -> showStep(currentStepPosition));
    }

    public StepAdapter getAdapter() {
        return adapter;
    }

    public void setListener(StepperListener stepperListener) {
        listener = stepperListener;
    }

    public void setCurrentStepPosition(int position) {
        if (currentStep == null) {
            // Not shown yet: the pending first showing takes this position.
            currentStepPosition = position;
        } else {
            showStep(position);
        }
    }

    private void onNextClicked() {
        if (currentStep == null || !verify()) {
            return;
        }
        if (currentStep instanceof BlockingStep) {
            ((BlockingStep) currentStep).onNextClicked(new OnNextClickedCallback());
        } else {
            showStep(currentStepPosition + 1);
        }
    }

    private void onCompleteClicked() {
        if (currentStep == null || !verify()) {
            return;
        }
        if (currentStep instanceof BlockingStep) {
            ((BlockingStep) currentStep).onCompleteClicked(new OnCompleteClickedCallback());
        } else if (listener != null) {
            listener.onCompleted(completeButton);
        }
    }

    private void onBackClicked() {
        if (currentStep instanceof BlockingStep) {
            ((BlockingStep) currentStep).onBackClicked(new OnBackClickedCallback());
        } else {
            goBack();
        }
    }

    private boolean verify() {
        VerificationError error = currentStep.verifyStep();
        if (error == null) {
            return true;
        }
        currentStep.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
        return false;
    }

    private void goBack() {
        if (currentStepPosition > 0) {
            showStep(currentStepPosition - 1);
        } else if (listener != null) {
            listener.onReturn();
        }
    }

    private void showStep(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        currentStepPosition = position;
        currentStep = adapter.showStep(R.id.ms_stepPager, position);
        updateNavigation();
        currentStep.onSelected();
        if (listener != null) {
            listener.onStepSelected(position);
        }
    }

    private void updateNavigation() {
        int count = adapter != null ? adapter.getCount() : 0;
        boolean last = count > 0 && currentStepPosition == count - 1;
        StepViewModel model = count > 0 ? adapter.getViewModel(currentStepPosition) : null;
        CharSequence endLabel = model != null ? model.getEndButtonLabel() : null;

        titleView.setText(model != null ? model.getTitle() : null);
        backButton.setVisibility(currentStepPosition > 0 || showBackButtonOnFirstStep ? VISIBLE : INVISIBLE);
        nextButton.setVisibility(last ? GONE : VISIBLE);
        completeButton.setVisibility(last ? VISIBLE : GONE);
        nextButton.setText(endLabel != null && !last ? endLabel : getContext().getString(R.string.ms_next));
        completeButton.setText(endLabel != null && last ? endLabel : getContext().getString(R.string.ms_complete));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("currentStepPosition", currentStepPosition);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            currentStepPosition = bundle.getInt("currentStepPosition");
            super.onRestoreInstanceState(bundle.getParcelable("superState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private static Button button(Context context, int id, int label, int textColor) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setId(id);
        button.setText(label);
        button.setTextColor(textColor);
        return button;
    }
}
