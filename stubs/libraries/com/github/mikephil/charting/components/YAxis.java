/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members this app
 * calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private float mAxisMinValue = Float.NaN;
    private YAxisValueFormatter mFormatter;

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    /** NaN when no minimum was set: the lowest value shown then sets it. */
    public float getAxisMinValue() {
        return mAxisMinValue;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return mFormatter;
    }
}
