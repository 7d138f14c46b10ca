/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: a chart that draws each point of a series as a bar from the Y minimum of its scale up to
 * its value.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarChart extends XYChart {

    /**
     * STACKED, the only type the app uses: the bars of every series for one x stand at the same
     * place, so a later series is drawn over the earlier ones.
     */
    public enum Type {
        STACKED
    }

    /**
     * A Y value interval left empty below the Y minimum, so the bars stand clear of the X axis; the
     * Y labels stay within the renderer's range.
     */
    public float mExcludeBottomInterval;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
    }

    @Override
    protected double getExcludedBottom() {
        return mExcludeBottomInterval;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer renderer, int scale, int first, int last) {
        float width = mRenderer.getBarWidth();
        // A width of 0 is kept, so bars vanish; achartengine computes the width for any width not
        // above 0.
        if (width < 0) {
            width = (float) (getPlotArea().width() / (last - first + 1) / (1 + mRenderer.getBarSpacing()));
        }
        float bottom = toScreenY(mRenderer.getYAxisMin(scale), scale);
        paint.setStyle(Paint.Style.FILL);
        for (int i = first; i <= last; i++) {
            float x = toScreenX(series.getX(i));
            paint.setColor(getBarColor(series, renderer, i));
            canvas.drawRect(x - width / 2, toScreenY(series.getY(i), scale), x + width / 2, bottom, paint);
        }
    }

    /** The colour of the bar of point index of a series. */
    protected int getBarColor(XYSeries series, XYSeriesRenderer renderer, int index) {
        return renderer.getColor();
    }
}
