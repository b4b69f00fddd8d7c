/*
 * Shows a custom long toast near the top centre of the screen, inflated from mytoast1. The
 * four-argument show colours the layout's root by toast type and fills the title, content and an
 * optional action line. The two-argument show passes no type, so the layout keeps its own
 * background and no action text is set.
 */
package com.ralmevex.selfservice.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.enumeration.GeneralEnum;

public class MyToast {

    private final Context mContext;
    private final LayoutInflater inflater;

    public MyToast(Context _context) {
        this.mContext = _context;
        this.inflater = LayoutInflater.from(_context);
    }

    @SuppressLint("InflateParams")
    public void show(GeneralEnum.ToastType toastType, String toastTitle, String msg1, String msg2) {
        // Inflated with no root, so the view has no container until the toast shows it; the lint
        // suppression covers this.
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.mytoast1, null, false);
        RelativeLayout toastLayout = parent.findViewById(R.id.root_background);
        // A null type leaves the layout's background untouched. Any type other than ERROR or
        // WARNING gets the default colour.
        if (toastType != null) {
            switch (toastType) {
                case ERROR:
                    toastLayout.setBackgroundColor(Color.parseColor("#b30000"));
                    break;
                case WARNING:
                    toastLayout.setBackgroundColor(Color.parseColor("#e6b800"));
                    break;
                default:
                    toastLayout.setBackgroundColor(Color.parseColor("#8585ad"));
            }
        }

        TextView title = parent.findViewById(R.id.toast_title);
        title.setText(toastTitle);
        TextView message1 = parent.findViewById(R.id.toast_content);
        message1.setText(msg1);
        // When msg2 is null, toast_action keeps whatever text the layout defines.
        if (msg2 != null) {
            TextView message2 = parent.findViewById(R.id.toast_action);
            message2.setText(msg2);
        }
        Toast toast = new Toast(this.mContext);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(parent);
        // Pinned to the top centre, 20 pixels down from the edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.show();
    }

    public void show(String msg1, String msg2) {
        // The arguments shift: msg1 becomes the title and msg2 becomes the content text.
        this.show(null, msg1, msg2, null);
    }
}
