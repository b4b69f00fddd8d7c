// Stand-in for MPAndroidChart's axis base (com.github.mikephil.charting.components.AxisBase):
// the formatter of the labels. The stand-in chart draws no grid lines and labels each bar.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private ValueFormatter valueFormatter;

    /** Does nothing: the stand-in chart draws no grid lines. */
    public void setDrawGridLines(boolean enabled) {
    }

    /** Does nothing: the stand-in chart labels each bar. */
    public void setGranularity(float granularity) {
    }

    /** Does nothing: the stand-in chart labels each bar. */
    public void setLabelCount(int count) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The formatter set, or a plain one that prints the value. */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new ValueFormatter() { };
        }
        return valueFormatter;
    }
}
