// Stand-in for MPAndroidChart's bar data set (com.github.mikephil.charting.data.BarDataSet): the
// entries and the bar colour (the stand-in chart draws no legend, so the label is not kept).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> entries;
    private int color = Color.rgb(140, 234, 255);

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }
}
