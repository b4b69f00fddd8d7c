// Stand-in for MPAndroidChart's bar chart (com.github.mikephil.charting.charts.BarChart). It draws
// what the dashboard shows: the data as plain bars (Canvas rects) fitted to the width, each bar's
// x axis label from the axis formatter under it, and the marker over a tapped bar. The y axes,
// legend, grid, borders, shadows and values the dashboard turns off are not drawn; there are no
// gestures besides the tap and no animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends Chart<BarData> {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Highlight highlight;
    /** The plotting area and value ranges of the last drawing, for mapping taps to values. */
    private float areaLeft, areaRight, xMin, xMax;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Does nothing: the stand-in draws no bar shadows. */
    public void setDrawBarShadow(boolean enabled) {
    }

    /** Does nothing: the stand-in writes no values on the bars. */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    /**
     * Does nothing: the stand-in writes no values on the bars (the dashboard sets the count of its
     * bars, below which values would show).
     */
    public void setMaxVisibleValueCount(int count) {
    }

    /** Does nothing: the stand-in has no zoom gestures. */
    public void setPinchZoom(boolean enabled) {
    }

    /** Does nothing: the stand-in has no zoom gestures. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** Does nothing: the stand-in has no zoom gestures. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** Does nothing: the stand-in draws no grid background. */
    public void setDrawGridBackground(boolean enabled) {
    }

    /** Does nothing: the stand-in draws no borders. */
    public void setDrawBorders(boolean enabled) {
    }

    /** Does nothing: the x range always ends at the outer edges of the first and last bar. */
    public void setFitBars(boolean enabled) {
    }

    @Override
    void onDataChanged() {
        highlight = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        BarData data = getData();
        if (data == null || areaRight <= areaLeft) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float value = xMin + (event.getX() - areaLeft) / (areaRight - areaLeft) * (xMax - xMin);
            highlight = null;
            BarEntry hit = null;
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    if (Math.abs(e.getX() - value) <= data.getBarWidth() / 2) {
                        hit = e;
                    }
                }
            }
            if (hit != null) {
                highlight = new Highlight(hit.getX(), hit.getY());
                if (getMarker() != null) {
                    getMarker().refreshContent(hit, highlight);
                }
            }
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * density);
        float lineHeight = textPaint.getFontSpacing();
        BarData data = getData();

        int entries = 0;
        float yMin = 0, yMax = 0;
        float xFirst = Float.MAX_VALUE, xLast = -Float.MAX_VALUE;
        if (data != null) {
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    entries++;
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                    xFirst = Math.min(xFirst, e.getX());
                    xLast = Math.max(xLast, e.getX());
                }
            }
        }
        if (entries == 0) {
            areaRight = areaLeft;
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        float left = getPaddingLeft() + extraOffsets[0] * density;
        float top = getPaddingTop() + extraOffsets[1] * density;
        float right = getWidth() - getPaddingRight() - extraOffsets[2] * density;
        float bottom = getHeight() - getPaddingBottom() - extraOffsets[3] * density - lineHeight;
        float ySpan = yMax - yMin == 0 ? 1 : yMax - yMin;
        if (yMax > 0) {
            yMax += ySpan * 0.1f;
        }
        if (yMin < 0) {
            yMin -= ySpan * 0.1f;
        }
        if (yMax == yMin) {
            yMax = yMin + 1;
        }
        if (right <= left || bottom <= top) {
            areaRight = areaLeft;
            return;
        }

        xMin = xFirst - data.getBarWidth() / 2;
        xMax = xLast + data.getBarWidth() / 2;
        areaLeft = left;
        areaRight = right;

        // the bars, each with its x axis label under it
        XAxis xAxis = getXAxis();
        paint.setStyle(Paint.Style.FILL);
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = mapX(e.getX() - data.getBarWidth() / 2, left, right);
                float r = mapX(e.getX() + data.getBarWidth() / 2, left, right);
                float t = bottom - (Math.max(e.getY(), 0) - yMin) / (yMax - yMin) * (bottom - top);
                float b = bottom - (Math.min(e.getY(), 0) - yMin) / (yMax - yMin) * (bottom - top);
                paint.setColor(set.getColor());
                canvas.drawRect(l, t, r, b, paint);
                if (xAxis.isEnabled()) {
                    canvas.drawText(xAxis.getValueFormatter().getAxisLabel(e.getX(), xAxis), (l + r) / 2, bottom + lineHeight, textPaint);
                }
            }
        }

        if (highlight != null && getMarker() != null) {
            float y = bottom - (highlight.getY() - yMin) / (yMax - yMin) * (bottom - top);
            getMarker().draw(canvas, mapX(highlight.getX(), left, right), y);
        }
    }

    private float mapX(float value, float left, float right) {
        return left + (value - xMin) / (xMax - xMin) * (right - left);
    }
}
