// Stand-in for material-stepper's step interface (com.stepstone.stepper.Step), a page of the
// registration wizard; the library is not served here.
package com.stepstone.stepper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Step {

    /** Null when the user may move on from this step, otherwise the error to show. */
    @Nullable
    VerificationError verifyStep();

    /** Called when this step becomes the one shown. */
    void onSelected();

    /** Called when verifyStep returned an error. */
    void onError(@NonNull VerificationError error);
}
