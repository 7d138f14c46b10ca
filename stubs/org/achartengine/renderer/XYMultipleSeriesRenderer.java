/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: the look and the visible ranges of one chart, with one or more Y scales (series on scale i
 * use Y range i, drawn at the left or right axis), and what a touch may do to those ranges.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.achartengine.LabelFormatter;

public class XYMultipleSeriesRenderer {
    /** A range end that was never set; the chart then takes it from the data. */
    public static final double UNSET_MIN = Double.MAX_VALUE, UNSET_MAX = -Double.MAX_VALUE;

    private final int mScaleNumber;
    private double mXMin = UNSET_MIN, mXMax = UNSET_MAX;
    private final double[] mYMin, mYMax;
    private final int[] mYLabelsColor;
    private final Align[] mYLabelsAlign, mYAxisAlign;
    private final SortedMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    private int mXLabels = 5;
    private String mXTitle = "", mChartTitle = "";
    /**
     * Unlike achartengine, which defaults its label text colours to light grey, this stub starts
     * them at dark grey.
     */
    private int mLabelsColor = Color.DKGRAY, mXLabelsColor = Color.DKGRAY;
    private float mLabelsTextSize = 10, mAxisTitleTextSize = 12, mLegendTextSize = 12;
    private float mYLabelsPadding, mYLabelsVerticalPadding;
    private LabelFormatter mYLabelFormatter;
    private boolean mPanX = true, mPanY = true, mZoomX = true, mZoomY = true, mInScroll;
    private double[] mPanLimits, mZoomLimits;
    private double mZoomInLimitX;
    private int[] mMargins = {20, 30, 10, 20};
    private int mMarginsColor = Color.TRANSPARENT, mBackgroundColor = Color.TRANSPARENT;
    private boolean mApplyBackgroundColor;
    private int mAxesColor = Color.GRAY, mGridColor = Color.LTGRAY;
    private boolean mShowGrid, mShowAxes = true, mShowLabels = true, mShowLegend = true, mFitLegend;
    private boolean mAntialiasing = true;
    private float mPointSize = 3, mBarWidth = -1;
    private double mBarSpacing;

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        mScaleNumber = scaleNumber;
        mYMin = new double[scaleNumber];
        mYMax = new double[scaleNumber];
        Arrays.fill(mYMin, UNSET_MIN);
        Arrays.fill(mYMax, UNSET_MAX);
        mYLabelsColor = new int[scaleNumber];
        Arrays.fill(mYLabelsColor, Color.DKGRAY);
        mYLabelsAlign = new Align[scaleNumber];
        Arrays.fill(mYLabelsAlign, Align.CENTER);
        mYAxisAlign = new Align[scaleNumber];
        Arrays.fill(mYAxisAlign, Align.LEFT);
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    // Ranges

    public double getXAxisMin() {
        return mXMin;
    }

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public double getXAxisMax() {
        return mXMax;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public double getYAxisMin(int scale) {
        return mYMin[scale];
    }

    public void setYAxisMin(double min) {
        setYAxisMin(min, 0);
    }

    public void setYAxisMin(double min, int scale) {
        mYMin[scale] = min;
    }

    public double getYAxisMax(int scale) {
        return mYMax[scale];
    }

    public void setYAxisMax(double max) {
        setYAxisMax(max, 0);
    }

    public void setYAxisMax(double max, int scale) {
        mYMax[scale] = max;
    }

    // Labels

    /** Fixed X labels by x value, drawn besides the automatic ones; an empty text draws a tick only. */
    public SortedMap<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public void removeXTextLabel(double x) {
        mXTextLabels.remove(x);
    }

    public void clearXTextLabels() {
        mXTextLabels.clear();
    }

    /** The app adds no Y text labels, so there is none to remove. */
    public void removeYTextLabel(double y, int scale) {
    }

    /** How many automatic X labels to draw; 0 draws none. */
    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    /** The colour of the chart and axis titles and of the legend text. */
    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public Align getYLabelsAlign(int scale) {
        return mYLabelsAlign[scale];
    }

    public void setYLabelsAlign(Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    /** LEFT puts the scale's axis and labels at the left edge of the plot, RIGHT at the right one. */
    public Align getYAxisAlign(int scale) {
        return mYAxisAlign[scale];
    }

    public void setYAxisAlign(Align align, int scale) {
        mYAxisAlign[scale] = align;
    }

    /** The gap between the axis and its Y labels, outwards; a negative one moves them into the plot. */
    public float getYLabelsPadding() {
        return mYLabelsPadding;
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    /** How far a Y label's baseline sits above its value; a negative one moves it down. */
    public float getYLabelsVerticalPadding() {
        return mYLabelsVerticalPadding;
    }

    public void setYLabelsVerticalPadding(float padding) {
        mYLabelsVerticalPadding = padding;
    }

    /** Null draws plain numbers. */
    public LabelFormatter getYLabelFormatter() {
        return mYLabelFormatter;
    }

    public void setYLabelFormatter(LabelFormatter formatter) {
        mYLabelFormatter = formatter;
    }

    // Interaction

    public boolean isPanXEnabled() {
        return mPanX;
    }

    public boolean isPanYEnabled() {
        return mPanY;
    }

    public void setPanEnabled(boolean enabled) {
        setPanEnabled(enabled, enabled);
    }

    public void setPanEnabled(boolean x, boolean y) {
        mPanX = x;
        mPanY = y;
    }

    public boolean isZoomXEnabled() {
        return mZoomX;
    }

    public boolean isZoomYEnabled() {
        return mZoomY;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        mZoomX = x;
        mZoomY = y;
    }

    /** {xMin, xMax, yMin, yMax} that a pan may not move the visible range past; null for none. */
    public double[] getPanLimits() {
        return mPanLimits;
    }

    public void setPanLimits(double[] limits) {
        mPanLimits = limits;
    }

    /** {xMin, xMax, yMin, yMax} that a zoom out may not go past; null for none. */
    public double[] getZoomLimits() {
        return mZoomLimits;
    }

    public void setZoomLimits(double[] limits) {
        mZoomLimits = limits;
    }

    /** The narrowest X span a zoom in may reach. */
    public double getZoomInLimitX() {
        return mZoomInLimitX;
    }

    public void setZoomInLimitX(double limit) {
        mZoomInLimitX = limit;
    }

    /** This replacement draws no zoom buttons; the app never shows them. */
    public void setZoomButtonsVisible(boolean visible) {
    }

    /** This replacement has no click handling; the app turns it off. */
    public void setClickEnabled(boolean enabled) {
    }

    /** In a scrolling parent, the chart keeps its drags and pinches from the parent. */
    public boolean isInScroll() {
        return mInScroll;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }

    // Look

    /** {top, left, bottom, right} in pixels, besides the room the labels and the legend take. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isShowAxes() {
        return mShowAxes;
    }

    public void setShowAxes(boolean show) {
        mShowAxes = show;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    /** With fit, the legend wraps onto as many rows as its entries need; otherwise it keeps one row. */
    public boolean isFitLegend() {
        return mFitLegend;
    }

    public void setFitLegend(boolean fit) {
        mFitLegend = fit;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    /** The bar width in pixels; below 0 the bars share the room between points (see bar spacing). */
    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    /** The gap between bars, as a share of a bar's width, when no bar width is set. */
    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    // Series renderers

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        mRenderers.add(index, renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public void removeAllRenderers() {
        mRenderers.clear();
    }
}
