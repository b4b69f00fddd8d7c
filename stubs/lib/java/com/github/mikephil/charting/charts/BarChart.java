// Stand-in for MPAndroidChart's bar chart (com.github.mikephil.charting.charts.BarChart). It draws
// plain bars with Canvas rects, the x axis labels from the axis formatter, and the marker over a
// tapped bar. There are no gestures besides the tap and no animation.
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
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends Chart<BarData> {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ValueFormatter valueFormatter = new ValueFormatter() { };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;
    private int maxVisibleValueCount = 100;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private boolean fitBars = false;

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

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** Values are written on the bars only while there are fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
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

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /** Makes the x range end at the outer edges of the first and last bar. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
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
        float bottom = getHeight() - getPaddingBottom() - extraOffsets[3] * density;
        XAxis xAxis = getXAxis();
        if (getLegend().isEnabled()) {
            bottom -= lineHeight * 1.5f;
        }
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= lineHeight;
            } else {
                top += lineHeight;
            }
        }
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
        float labelWidth = textPaint.measureText(valueFormatter.getFormattedValue(yMax)) + 4 * density;
        if (axisLeft.isEnabled()) {
            left += labelWidth;
        }
        if (axisRight.isEnabled()) {
            right -= labelWidth;
        }
        if (right <= left || bottom <= top) {
            areaRight = areaLeft;
            return;
        }

        float half = fitBars ? data.getBarWidth() / 2 : 0.5f;
        xMin = xFirst - half;
        xMax = xLast + half;
        areaLeft = left;
        areaRight = right;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // y axes: five labels each, and their grid lines
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            textPaint.setColor(axis.getTextColor());
            textPaint.setTextAlign(axis == axisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i <= 4; i++) {
                float value = yMin + i * (yMax - yMin) / 4;
                float y = bottom - (value - yMin) / (yMax - yMin) * (bottom - top);
                if (axis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(left, y, right, y, paint);
                }
                String label = axis.getValueFormatter().getAxisLabel(value, axis);
                canvas.drawText(label, axis == axisLeft ? left - 2 * density : right + 2 * density, y + lineHeight / 3, textPaint);
            }
        }

        // x axis labels from the formatter, one per step, and their grid lines
        if (xAxis.isEnabled()) {
            float step = Math.max(xAxis.getGranularity(), Float.MIN_NORMAL);
            if (xAxis.getLabelCount() > 0 && (xLast - xFirst) / step > xAxis.getLabelCount()) {
                step = (float) Math.ceil((xLast - xFirst) / xAxis.getLabelCount() / step) * step;
            }
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float labelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + lineHeight : top - lineHeight / 3;
            for (float value = (float) Math.ceil(xFirst / step) * step; value <= xLast + step / 1000; value += step) {
                float x = mapX(value, left, right);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(value, xAxis), x, labelY, textPaint);
            }
        }

        // bars, their shadows and their values
        paint.setStyle(Paint.Style.FILL);
        boolean drawValues = entries < maxVisibleValueCount;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = mapX(e.getX() - data.getBarWidth() / 2, left, right);
                float r = mapX(e.getX() + data.getBarWidth() / 2, left, right);
                float t = bottom - (Math.max(e.getY(), 0) - yMin) / (yMax - yMin) * (bottom - top);
                float b = bottom - (Math.min(e.getY(), 0) - yMin) / (yMax - yMin) * (bottom - top);
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(l, top, r, bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(l, t, r, b, paint);
                if (drawValues) {
                    float y = drawValueAboveBar ? t - 4 * density : t + lineHeight;
                    canvas.drawText(valueFormatter.getFormattedValue(e.getY()), (l + r) / 2, y, textPaint);
                }
            }
        }

        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // legend: a colour square and the label of each data set, under the chart
        if (getLegend().isEnabled()) {
            float x = left;
            float y = getHeight() - getPaddingBottom() - extraOffsets[3] * density - lineHeight / 2;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(getLegend().getTextColor());
            paint.setStyle(Paint.Style.FILL);
            for (IBarDataSet set : data.getDataSets()) {
                float size = 8 * density;
                paint.setColor(set.getColor());
                canvas.drawRect(x, y - size, x + size, y, paint);
                x += size + 4 * density;
                String label = set.getLabel() != null ? set.getLabel() : "";
                canvas.drawText(label, x, y, textPaint);
                x += textPaint.measureText(label) + 12 * density;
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
