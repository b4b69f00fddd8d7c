/*
 * A chart marker that shows the highlighted entry's y value in a bubble centred above the touched
 * point. With chartMode "RM" it shows an "RM"-prefixed amount with grouping and two decimals;
 * otherwise it shows the raw value followed by "m3".
 */
package com.ralmevex.selfservice.utils;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.ralmevex.selfservice.R;

import java.text.DecimalFormat;

/**
 * Custom implementation of the MarkerView.
 */
public class XYMarkerView extends MarkerView {

    private final TextView tvContent;
    private final String chartMode;
    /**
     * Groups thousands and keeps two decimals, so 1234567.5 prints as 1,234,567.50.
     */
    private DecimalFormat format = new DecimalFormat("#,###,###,##0.00");

    public XYMarkerView(Context context, String chartMode) {
        super(context, R.layout.custom_marker_view);

        this.chartMode = chartMode;
        tvContent = findViewById(R.id.tvContent);

        if (chartMode.equals("RM")) format = new DecimalFormat("#,###,###,##0.00");
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        if (chartMode.equals("RM"))
            tvContent.setText(String.format("RM%s", format.format(e.getY())));
        else
            tvContent.setText(String.format("%s m3", e.getY()));

        // The superclass call measures and lays out the view again, so it resizes to the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the view left by half its width and up by its full height, centring it
        // horizontally with its bottom edge on the point.
        return new MPPointF(-(getWidth() / 2.0f), -getHeight());
    }
}
