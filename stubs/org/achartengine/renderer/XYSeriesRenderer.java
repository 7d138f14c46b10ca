/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: how one series is drawn (colour, line width, point markers).
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private boolean mFillPoints;
    private PointStyle mPointStyle;
    private boolean mDisplayBoundingPoints = true;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    /** Null (the default) draws no markers. */
    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    /** Whether the nearest point outside each end of the visible range is drawn too. */
    public boolean isDisplayBoundingPoints() {
        return mDisplayBoundingPoints;
    }

    public void setDisplayBoundingPoints(boolean display) {
        mDisplayBoundingPoints = display;
    }
}
