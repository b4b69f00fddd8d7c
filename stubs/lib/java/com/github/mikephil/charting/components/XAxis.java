// Stand-in for MPAndroidChart's x axis (com.github.mikephil.charting.components.XAxis).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /** Does nothing: the stand-in chart draws the labels under the bars. */
    public void setPosition(XAxisPosition position) {
    }
}
