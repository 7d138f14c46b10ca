/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: the series of one chart; series i is drawn with the renderer's series renderer i.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized void addSeries(int index, XYSeries series) {
        mSeries.add(index, series);
    }

    public synchronized void clear() {
        mSeries.clear();
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
