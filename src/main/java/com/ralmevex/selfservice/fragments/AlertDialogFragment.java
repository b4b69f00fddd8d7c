/*
 * Shows one message in an alert dialog with a single OK button, taking the message text from the
 * fragment's arguments.
 */
package com.ralmevex.selfservice.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ralmevex.selfservice.R;

public class AlertDialogFragment extends DialogFragment {
    private static final String MSG_TXT = "AlertMessage";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must carry the text under MSG_TXT, and an absent key gives a null message.
        String message = getArguments().getString(MSG_TXT);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(message)
                .setPositiveButton(R.string.alert_ok, (dialog, id) -> {
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
