/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members this app
 * calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    private XAxisValueFormatter mFormatter;

    /** The stand-in chart draws the X axis at the bottom. */
    public void setPosition(XAxisPosition position) {
    }

    public void setValueFormatter(XAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    public XAxisValueFormatter getValueFormatter() {
        return mFormatter;
    }
}
