/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members this app
 * calls.
 */
package com.github.mikephil.charting.components;

/** The stand-in chart draws no legend. */
public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
