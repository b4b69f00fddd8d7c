/*
 * Limits an EditText so that no more characters can be typed once two digits follow the decimal
 * point. After each change to non-empty text, it measures the part after the first dot. With
 * exactly two digits, the maximum length is pinned to the current length; otherwise it is reset to
 * 15. It also installs a key listener that runs the same check when the delete key arrives. Both
 * paths write the shared count field and replace the field's whole filter array.
 */
package com.ralmevex.selfservice.utils;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;

class DecimalDigitsInputFilter implements TextWatcher {
    private final EditText et;
    private int count = -1;

    public DecimalDigitsInputFilter(EditText et) {
        this.et = et;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length()>0) {
            et.getText().toString();
            // The listener is set again on every non-empty change, and returning false lets the
            // delete key still reach the EditText.
            et.setOnKeyListener((view, keyCode, keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    InputFilter[] FilterArray = new InputFilter[1];
                    String mText = et.getText().toString();
                    if (mText.contains(".")) {
                        String Newvalue = mText.substring(mText.indexOf("."));// get after DOT value and leght
                        count = Newvalue.length();
                        count = count - 1;
                        if (count == 2) {
                            FilterArray[0] = new InputFilter.LengthFilter(mText.length());
                        } else {
                            FilterArray[0] = new InputFilter.LengthFilter(15);
                        }
                        et.setFilters(FilterArray);

                    } else {
                        FilterArray[0] = new InputFilter.LengthFilter(15);
                        et.setFilters(FilterArray);
                    }

                }
                return false;
            });

            String mText = s.toString();
            if (mText.contains(".")) {
                // For "12.34" the substring is ".34", so count is 2 and the length is locked at 5,
                // while "12.3" gives 1 and restores the limit of 15.
                String Newvalue = mText.substring(mText.indexOf("."));// get after DOT value
                count = Newvalue.length();
                count = count - 1;
                InputFilter[] FilterArray = new InputFilter[1];
                if (count == 2) {
                    FilterArray[0] = new InputFilter.LengthFilter(s.length());
                } else {
                    FilterArray[0] = new InputFilter.LengthFilter(15);
                }
                et.setFilters(FilterArray);

            } else {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(15);
                et.setFilters(FilterArray);
            }

        }
    }
}
