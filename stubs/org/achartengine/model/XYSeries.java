/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: a titled list of (x, y) points on one Y scale, kept in the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYSeries {
    private String mTitle;
    private final int mScaleNumber;
    private final List<Double> mX = new ArrayList<Double>();
    private final List<Double> mY = new ArrayList<Double>();
    // An empty series has an empty range: min above max, so any added point widens it.
    private double mMinX = Double.MAX_VALUE, mMaxX = -Double.MAX_VALUE;
    private double mMinY = Double.MAX_VALUE, mMaxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public synchronized void add(double x, double y) {
        mX.add(x);
        mY.add(y);
        widen(x, y);
    }

    public synchronized void remove(int index) {
        mX.remove(index);
        mY.remove(index);
        recalculate();
    }

    public synchronized void clear() {
        mX.clear();
        mY.clear();
        recalculate();
    }

    public synchronized int getItemCount() {
        return mX.size();
    }

    public synchronized double getX(int index) {
        return mX.get(index);
    }

    public synchronized double getY(int index) {
        return mY.get(index);
    }

    public double getMinX() {
        return mMinX;
    }

    public double getMaxX() {
        return mMaxX;
    }

    public double getMinY() {
        return mMinY;
    }

    public double getMaxY() {
        return mMaxY;
    }

    /**
     * The points with start <= x <= stop, keyed by x (a later point replaces an earlier one with
     * the same x). With beforeAfterPoints, the nearest point below start and the nearest above stop
     * are included too, so a line drawn from them reaches the edges of the range.
     */
    public synchronized SortedMap<Double, Double> getRange(double start, double stop, boolean beforeAfterPoints) {
        SortedMap<Double, Double> range = new TreeMap<Double, Double>();
        int before = -1, after = -1;
        for (int i = 0; i < mX.size(); i++) {
            double x = mX.get(i);
            if (x >= start && x <= stop) {
                range.put(x, mY.get(i));
            } else if (x < start && (before < 0 || x > mX.get(before))) {
                before = i;
            } else if (x > stop && (after < 0 || x < mX.get(after))) {
                after = i;
            }
        }
        if (beforeAfterPoints) {
            if (before >= 0) {
                range.put(mX.get(before), mY.get(before));
            }
            if (after >= 0) {
                range.put(mX.get(after), mY.get(after));
            }
        }
        return range;
    }

    private void widen(double x, double y) {
        mMinX = Math.min(mMinX, x);
        mMaxX = Math.max(mMaxX, x);
        mMinY = Math.min(mMinY, y);
        mMaxY = Math.max(mMaxY, y);
    }

    private void recalculate() {
        mMinX = mMinY = Double.MAX_VALUE;
        mMaxX = mMaxY = -Double.MAX_VALUE;
        for (int i = 0; i < mX.size(); i++) {
            widen(mX.get(i), mY.get(i));
        }
    }
}
