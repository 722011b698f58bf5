/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members this app
 * calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each data set as a line against the x values, scaled to the axis it depends on, with
 * axis labels from the axes' formatters. No touch handling.
 */
public class LineChart extends View {
    private static final int LABEL_COUNT = 5;

    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private LineData mData;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * mDensity);
    }

    /** The stand-in chart draws no description. */
    public void setDescription(String description) {
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** The stand-in chart does not zoom. */
    public void setPinchZoom(boolean enabled) {
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
    }

    public LineData getData() {
        return mData;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h, 40 * mDensity, 24 * mDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data or no x values, nothing at all is drawn here, unlike the library, which
        // draws its no-data text in the empty chart.
        if (mData == null || mData.getXVals().isEmpty()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        float[] leftRange = range(YAxis.AxisDependency.LEFT, mAxisLeft);
        float[] rightRange = range(YAxis.AxisDependency.RIGHT, mAxisRight);
        drawYLabels(canvas, mAxisLeft, leftRange, content.left - 4 * mDensity, Paint.Align.RIGHT);
        drawYLabels(canvas, mAxisRight, rightRange, content.right + 4 * mDensity, Paint.Align.LEFT);
        drawXAxis(canvas, content);
        for (ILineDataSet set : mData.getDataSets()) {
            float[] yRange = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
            drawDataSet(canvas, set, yRange, content);
        }
    }

    /** {min, max} of the values on this axis; the axis minimum, when set, is the bottom. */
    private float[] range(YAxis.AxisDependency dependency, YAxis axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getAxisDependency() != dependency) continue;
            for (Entry entry : set.getYVals()) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        if (!Float.isNaN(axis.getAxisMinValue())) min = axis.getAxisMinValue();
        if (min == Float.MAX_VALUE) min = 0;
        // The range is the bare lowest and highest value, with no extra space above or below,
        // unlike the library, which by default pads the top and bottom of the axis by a share of
        // the range.
        if (max <= min) max = min + 1;
        return new float[]{min, max};
    }

    private float xPosition(int index, RectF content) {
        int count = mData.getXVals().size();
        return count < 2 ? content.centerX() : content.left + content.width() * index / (count - 1);
    }

    private float yPosition(float value, float[] range, RectF content) {
        return content.bottom - (value - range[0]) / (range[1] - range[0]) * content.height();
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] range, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(align);
        for (int i = 0; i < LABEL_COUNT; i++) {
            float value = range[0] + (range[1] - range[0]) * i / (LABEL_COUNT - 1);
            float y = yPosition(value, range, content);
            // Without a formatter, each label is the float's plain string form, such as 12.5,
            // while the library falls back to its own default formatter.
            String label = axis.getValueFormatter() == null ? String.valueOf(value) : axis.getValueFormatter().getFormattedValue(value, axis);
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(label, x, y, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF content) {
        if (!mXAxis.isEnabled()) return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mXAxis.getAxisLineColor());
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        int count = mData.getXVals().size();
        int step = Math.max(1, (count + LABEL_COUNT - 2) / (LABEL_COUNT - 1));
        for (int i = 0; i < count; i += step) {
            String original = mData.getXVals().get(i);
            String label = mXAxis.getValueFormatter() == null ? original : mXAxis.getValueFormatter().getXValue(original, i, mViewPortHandler);
            mPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(label, xPosition(i, content), content.bottom + 14 * mDensity, mPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float[] range, RectF content) {
        if (set.getYVals().isEmpty()) return;
        Path line = new Path();
        for (Entry entry : set.getYVals()) {
            float x = xPosition(entry.getXIndex(), content);
            float y = yPosition(entry.getVal(), range, content);
            if (line.isEmpty()) line.moveTo(x, y);
            else line.lineTo(x, y);
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(xPosition(set.getYVals().get(set.getYVals().size() - 1).getXIndex(), content), content.bottom);
            fill.lineTo(xPosition(set.getYVals().get(0).getXIndex(), content), content.bottom);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        canvas.drawPath(line, mPaint);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
    }
}
