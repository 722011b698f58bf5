/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members this app
 * calls.
 */
package com.github.mikephil.charting.components;

/** What the X and Y axes share: whether they show, their label and line colours. */
public abstract class AxisBase {
    private boolean mEnabled = true;
    private int mTextColor = 0xff000000;
    private int mAxisLineColor = 0xff808080;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    /** The stand-in chart draws no grid lines. */
    public void setDrawGridLines(boolean enabled) {
    }
}
