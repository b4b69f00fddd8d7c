package com.ralmevex.selfservice.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Names each bar of the chart: the label at x = i is labels[i]. Positions outside the array get
 * no label.
 */
public class LabelFormatter extends ValueFormatter {

    private final String[] mLabels;

    public LabelFormatter(String[] labels) {
        mLabels = labels;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        int index = Math.round(value);
        if (index < 0 || index >= mLabels.length) return "";
        return mLabels[index];
    }
}
