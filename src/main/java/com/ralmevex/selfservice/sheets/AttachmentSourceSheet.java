/*
 * Shows a bottom sheet with two choices, photo or gallery, and reports the tapped one to its host
 * as the string "Photo" or "Gallery" before closing. The host is cast to
 * AttachmentSourceSheetListener when the sheet attaches, so only a context that implements it can
 * show the sheet.
 */
package com.ralmevex.selfservice.sheets;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralmevex.selfservice.R;

import io.sentry.Sentry;

public class AttachmentSourceSheet extends BottomSheetDialogFragment {

    private AttachmentSourceSheetListener mListener;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bs_attachment_source, container, false);

        LinearLayout btnPhoto = v.findViewById(R.id.llPhoto);
        LinearLayout btnGallery = v.findViewById(R.id.llGalery);

        // The listener runs before dismiss, so the host receives the choice while the sheet is
        // still open.
        btnPhoto.setOnClickListener(view -> {
            mListener.onButtonClicked("Photo");
            dismiss();
        });

        btnGallery.setOnClickListener( view -> {
            mListener.onButtonClicked("Gallery");
            dismiss();
        });
        return v;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        // A host without the listener is reported to Sentry and then rejected with a
        // ClassCastException that names the required interface.
        try {
            mListener = (AttachmentSourceSheetListener) context;
        } catch (ClassCastException e) {
            Sentry.captureException(e);
            throw new ClassCastException(context + " must implement AttachmentSourceSheetListener");
        }
    }

    public interface AttachmentSourceSheetListener {
        void onButtonClicked(String text);
    }

}
