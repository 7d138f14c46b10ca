/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: draws a dataset on a canvas the way its renderer says (margins, background, grid, axes,
 * X and Y labels with one or more Y scales at the left or right, legend) and each series within
 * the visible ranges. On its own it draws lines with numeric X labels (ChartFactory's line chart);
 * TimeChart labels X as dates and BarChart draws bars.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.LabelFormatter;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Concrete here, drawing each series as a line in drawSeries, whereas achartengine's XYChart is
 * abstract, extends AbstractChart and leaves drawing the series to subclasses such as LineChart.
 */
public class XYChart {
    private static final int Y_LABELS = 5;

    protected final XYMultipleSeriesDataset mDataset;
    protected final XYMultipleSeriesRenderer mRenderer;
    /** The plot area of the last draw, in view pixels. */
    private final RectF mPlot = new RectF();
    /** The X range and the per-scale Y ranges that map values onto the plot area. */
    private double mXMin, mXMax;
    private double[] mYMin, mYMax;

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    public RectF getPlotArea() {
        return mPlot;
    }

    /**
     * Draws the chart in a width x height area. Ranges the renderer has not been given are taken
     * from the data and stored in the renderer, so a pan or zoom can start from them.
     */
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        // The layout starts at the canvas origin and covers width x height, whereas achartengine's
        // draw also takes the x and y of the area's top left corner.
        XYMultipleSeriesRenderer r = mRenderer;
        int scales = r.getScaleNumber();
        int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
        boolean[] used = new boolean[scales];
        double xMin = XYMultipleSeriesRenderer.UNSET_MIN, xMax = XYMultipleSeriesRenderer.UNSET_MAX;
        double[] yMin = new double[scales], yMax = new double[scales];
        for (int s = 0; s < scales; s++) {
            yMin[s] = XYMultipleSeriesRenderer.UNSET_MIN;
            yMax[s] = XYMultipleSeriesRenderer.UNSET_MAX;
        }
        for (int i = 0; i < count; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            int s = series.getScaleNumber();
            used[s] = true;
            if (series.getItemCount() > 0) {
                xMin = Math.min(xMin, series.getMinX());
                xMax = Math.max(xMax, series.getMaxX());
                yMin[s] = Math.min(yMin[s], series.getMinY());
                yMax[s] = Math.max(yMax[s], series.getMaxY());
            }
        }
        if (r.getXAxisMin() == XYMultipleSeriesRenderer.UNSET_MIN && xMin <= xMax) {
            r.setXAxisMin(xMin);
        }
        if (r.getXAxisMax() == XYMultipleSeriesRenderer.UNSET_MAX && xMin <= xMax) {
            r.setXAxisMax(xMax);
        }
        mXMin = r.getXAxisMin();
        mXMax = r.getXAxisMax();
        if (mXMin == mXMax) {
            mXMin--;
            mXMax++;
        }
        mYMin = new double[scales];
        mYMax = new double[scales];
        for (int s = 0; s < scales; s++) {
            if (r.getYAxisMin(s) == XYMultipleSeriesRenderer.UNSET_MIN && yMin[s] <= yMax[s]) {
                r.setYAxisMin(yMin[s], s);
            }
            if (r.getYAxisMax(s) == XYMultipleSeriesRenderer.UNSET_MAX && yMin[s] <= yMax[s]) {
                r.setYAxisMax(yMax[s], s);
            }
            mYMin[s] = r.getYAxisMin(s) - getExcludedBottom();
            mYMax[s] = r.getYAxisMax(s);
            if (mYMin[s] == mYMax[s]) {
                mYMin[s]--;
                mYMax[s]++;
            }
            used[s] &= mYMin[s] < mYMax[s];
        }
        boolean xValid = mXMin < mXMax;

        paint.reset();
        paint.setAntiAlias(r.isAntialiasing());
        int[] m = r.getMargins();
        float labelBand = r.isShowLabels() ? r.getLabelsTextSize() * 1.6f : 0;
        float xTitleBand = r.isShowLabels() && !isEmpty(r.getXTitle()) ? r.getAxisTitleTextSize() * 1.4f : 0;
        float titleBand = isEmpty(r.getChartTitle()) ? 0 : r.getAxisTitleTextSize() * 1.4f;
        List<Integer> legend = new ArrayList<Integer>();
        float legendRowHeight = r.getLegendTextSize() * 1.5f;
        int legendRows = 0;
        if (r.isShowLegend()) {
            for (int i = 0; i < count; i++) {
                if (!isEmpty(mDataset.getSeriesAt(i).getTitle()) && Color.alpha(r.getSeriesRendererAt(i).getColor()) != 0) {
                    legend.add(i);
                }
            }
            legendRows = legend.isEmpty() ? 0 : r.isFitLegend() ? layoutLegend(legend, width, paint, null, 0) : 1;
        }
        mPlot.set(m[1], m[0] + titleBand, width - m[3],
                height - m[2] - labelBand - xTitleBand - legendRows * legendRowHeight);
        RectF p = mPlot;

        paint.setStyle(Paint.Style.FILL);
        if (Color.alpha(r.getMarginsColor()) != 0) {
            paint.setColor(r.getMarginsColor());
            canvas.drawRect(0, 0, width, p.top, paint);
            canvas.drawRect(0, p.bottom, width, height, paint);
            canvas.drawRect(0, p.top, p.left, p.bottom, paint);
            canvas.drawRect(p.right, p.top, width, p.bottom, paint);
        }
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(p, paint);
        }

        List<Double> xLabels = new ArrayList<Double>();
        if (xValid && r.getXLabels() > 0) {
            xLabels = getXLabelValues(r.getXAxisMin(), r.getXAxisMax(), r.getXLabels());
        }
        int gridScale = -1;
        for (int s = scales - 1; s >= 0; s--) {
            gridScale = used[s] ? s : gridScale;
        }
        if (r.isShowGrid()) {
            paint.setColor(r.getGridColor());
            paint.setStrokeWidth(1);
            if (xValid) {
                for (double x : xLabels) {
                    canvas.drawLine(toScreenX(x), p.top, toScreenX(x), p.bottom, paint);
                }
                for (double x : r.getXTextLabels().keySet()) {
                    if (x >= mXMin && x <= mXMax) {
                        canvas.drawLine(toScreenX(x), p.top, toScreenX(x), p.bottom, paint);
                    }
                }
            }
            if (gridScale >= 0) {
                for (double y : getNiceValues(r.getYAxisMin(gridScale), r.getYAxisMax(gridScale), Y_LABELS)) {
                    canvas.drawLine(p.left, toScreenY(y, gridScale), p.right, toScreenY(y, gridScale), paint);
                }
            }
        }

        if (xValid) {
            canvas.save();
            canvas.clipRect(p);
            for (int i = 0; i < count; i++) {
                XYSeries series = mDataset.getSeriesAt(i);
                XYSeriesRenderer seriesRenderer = r.getSeriesRendererAt(i);
                int s = series.getScaleNumber();
                int n = series.getItemCount();
                int first = 0, last = n - 1;
                while (first < n && series.getX(first) < mXMin) {
                    first++;
                }
                while (last >= 0 && series.getX(last) > mXMax) {
                    last--;
                }
                if (seriesRenderer.isDisplayBoundingPoints()) {
                    first = Math.max(0, first - 1);
                    last = Math.min(n - 1, last + 1);
                }
                if (used[s] && first <= last) {
                    paint.setStrokeWidth(seriesRenderer.getLineWidth());
                    paint.setColor(seriesRenderer.getColor());
                    drawSeries(canvas, paint, series, seriesRenderer, s, first, last);
                }
            }
            canvas.restore();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        if (r.isShowAxes()) {
            paint.setColor(r.getAxesColor());
            canvas.drawLine(p.left, p.bottom, p.right, p.bottom, paint);
            for (int s = 0; s < scales; s++) {
                if (used[s]) {
                    float x = r.getYAxisAlign(s) == Align.RIGHT ? p.right : p.left;
                    canvas.drawLine(x, p.top, x, p.bottom, paint);
                }
            }
        }
        if (r.isShowLabels()) {
            paint.setTextSize(r.getLabelsTextSize());
            paint.setTextAlign(Align.CENTER);
            float tick = r.getLabelsTextSize() * 0.3f;
            float baseline = p.bottom + r.getLabelsTextSize() * 1.2f;
            if (xValid) {
                for (double x : xLabels) {
                    paint.setColor(r.getXLabelsColor());
                    canvas.drawText(getXLabelText(x), toScreenX(x), baseline, paint);
                }
                for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
                    double x = label.getKey();
                    if (x >= mXMin && x <= mXMax) {
                        paint.setColor(r.getAxesColor());
                        canvas.drawLine(toScreenX(x), p.bottom, toScreenX(x), p.bottom + tick, paint);
                        paint.setColor(r.getXLabelsColor());
                        canvas.drawText(label.getValue(), toScreenX(x), baseline, paint);
                    }
                }
            }
            if (xTitleBand > 0) {
                paint.setColor(r.getLabelsColor());
                paint.setTextSize(r.getAxisTitleTextSize());
                canvas.drawText(r.getXTitle(), p.centerX(), p.bottom + labelBand + r.getAxisTitleTextSize() * 1.1f, paint);
                paint.setTextSize(r.getLabelsTextSize());
            }
            LabelFormatter formatter = r.getYLabelFormatter();
            for (int s = 0; s < scales; s++) {
                if (!used[s]) {
                    continue;
                }
                boolean right = r.getYAxisAlign(s) == Align.RIGHT;
                float x = right ? p.right + r.getYLabelsPadding() : p.left - r.getYLabelsPadding();
                paint.setColor(r.getYLabelsColor(s));
                paint.setTextAlign(r.getYLabelsAlign(s));
                for (double y : getNiceValues(r.getYAxisMin(s), r.getYAxisMax(s), Y_LABELS)) {
                    String text = formatter != null ? formatter.getLabelText(y) : formatNumber(y);
                    canvas.drawText(text, x, toScreenY(y, s) - r.getYLabelsVerticalPadding(), paint);
                }
            }
        }
        if (titleBand > 0) {
            paint.setColor(r.getLabelsColor());
            paint.setTextSize(r.getAxisTitleTextSize());
            paint.setTextAlign(Align.CENTER);
            canvas.drawText(r.getChartTitle(), width / 2f, m[0] + r.getAxisTitleTextSize(), paint);
        }
        if (legendRows > 0) {
            paint.setTextAlign(Align.LEFT);
            float top = height - legendRows * legendRowHeight;
            canvas.save();
            canvas.clipRect(0, top, width, height);
            layoutLegend(legend, width, paint, canvas, top);
            canvas.restore();
        }
    }

    /**
     * Lays the legend entries (a colour square and the series title each) out in rows at the bottom
     * of the chart from top, drawing them when a canvas is given; returns the number of rows.
     */
    private int layoutLegend(List<Integer> legend, int width, Paint paint, Canvas canvas, float top) {
        XYMultipleSeriesRenderer r = mRenderer;
        float size = r.getLegendTextSize();
        paint.setTextSize(size);
        float rowHeight = size * 1.5f;
        float x = size, rowTop = 0;
        int rows = 1;
        for (int i : legend) {
            String title = mDataset.getSeriesAt(i).getTitle();
            float entry = size * 1.5f + paint.measureText(title);
            if (x > size && x + entry > width) {
                x = size;
                rowTop += rowHeight;
                rows++;
            }
            if (canvas != null) {
                float baseline = top + rowTop + size * 1.1f;
                paint.setColor(r.getSeriesRendererAt(i).getColor());
                canvas.drawRect(x, baseline - size * 0.8f, x + size * 0.8f, baseline, paint);
                paint.setColor(r.getLabelsColor());
                canvas.drawText(title, x + size * 1.2f, baseline, paint);
            }
            x += entry + size;
        }
        return rows;
    }

    /**
     * Draws the points first..last of a series (paint colour and stroke width already set from its
     * renderer): a line through them and, with a point style, a marker at each.
     */
    protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer renderer, int scale, int first, int last) {
        Path path = new Path();
        for (int i = first; i <= last; i++) {
            float x = toScreenX(series.getX(i)), y = toScreenY(series.getY(i), scale);
            if (i == first) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        PointStyle style = renderer.getPointStyle();
        if (style == null) {
            return;
        }
        paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        float d = mRenderer.getPointSize();
        for (int i = first; i <= last; i++) {
            float x = toScreenX(series.getX(i)), y = toScreenY(series.getY(i), scale);
            Path marker = new Path();
            switch (style) {
                case CIRCLE:
                    canvas.drawCircle(x, y, d, paint);
                    break;
                case SQUARE:
                    canvas.drawRect(x - d, y - d, x + d, y + d, paint);
                    break;
                case TRIANGLE:
                    marker.moveTo(x, y - d);
                    marker.lineTo(x - d, y + d);
                    marker.lineTo(x + d, y + d);
                    break;
                case DIAMOND:
                    marker.moveTo(x, y - d);
                    marker.lineTo(x + d, y);
                    marker.lineTo(x, y + d);
                    marker.lineTo(x - d, y);
                    break;
                case POINT:
                    canvas.drawPoint(x, y, paint);
                    break;
            }
            if (!marker.isEmpty()) {
                marker.close();
                canvas.drawPath(marker, paint);
            }
        }
    }

    /** A value range below the Y minimum that the plot shows but draws no data in. */
    protected double getExcludedBottom() {
        return 0;
    }

    protected float toScreenX(double x) {
        return (float) (mPlot.left + (x - mXMin) * mPlot.width() / (mXMax - mXMin));
    }

    protected float toScreenY(double y, int scale) {
        return (float) (mPlot.bottom - (y - mYMin[scale]) * mPlot.height() / (mYMax[scale] - mYMin[scale]));
    }

    /** The x values of the automatic X labels, about count of them. */
    protected List<Double> getXLabelValues(double min, double max, int count) {
        return getNiceValues(min, max, count);
    }

    protected String getXLabelText(double x) {
        return formatNumber(x);
    }

    /** Round values (multiples of 1, 2 or 5 times a power of ten) in min..max, about count of them. */
    protected static List<Double> getNiceValues(double min, double max, int count) {
        List<Double> values = new ArrayList<Double>();
        if (!(min < max)) {
            return values;
        }
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw / magnitude <= 1 ? magnitude : raw / magnitude <= 2 ? 2 * magnitude
                : raw / magnitude <= 5 ? 5 * magnitude : 10 * magnitude;
        double first = Math.ceil(min / step);
        for (int k = 0; (first + k) * step <= max + step * 1e-9; k++) {
            values.add((first + k) * step + 0.0);
        }
        return values;
    }

    protected static String formatNumber(double value) {
        return new DecimalFormat("0.##").format(value);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
