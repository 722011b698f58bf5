/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members this app
 * calls.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's drawing area: the view less room for the axis labels. */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();

    public void setChartDimens(float width, float height, float sideOffset, float bottomOffset) {
        mContentRect.set(sideOffset, bottomOffset / 2, width - sideOffset, height - bottomOffset);
    }

    public RectF getContentRect() {
        return mContentRect;
    }
}
