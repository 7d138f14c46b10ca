/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: the view that draws a chart. A one-finger drag pans and a two-finger pinch zooms the
 * renderer's visible ranges, on the axes the renderer allows and within its limits, and the pan
 * and zoom listeners are told after each change. Touch listeners hear when the first finger comes
 * down and when the last one goes up; chart-did-draw listeners hear after the first draw and on
 * didDraw().
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GraphicalView extends View {

    public interface TouchListener {
        void onFingerDown();

        void onAllFingerUp();
    }

    public interface ChartDidDrawListener {
        void didDraw();
    }

    /** Finger gaps below this many pixels are too small to measure a pinch by. */
    private static final float MIN_PINCH = 10;

    private final XYChart mChart;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint();
    private final List<PanListener> mPanListeners = new ArrayList<PanListener>();
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final List<TouchListener> mTouchListeners = new ArrayList<TouchListener>();
    private final List<ChartDidDrawListener> mDrawListeners = new ArrayList<ChartDidDrawListener>();
    private boolean mDrawn;
    /** The first finger's position and, with two fingers, their gap and midpoint, at the last event. */
    private float mX, mY, mGapX, mGapY, mMidX, mMidY;
    private int mFingers;

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        mChart = chart;
        mRenderer = chart.getRenderer();
    }

    public void repaint() {
        postInvalidate();
    }

    public void addPanListener(PanListener listener) {
        mPanListeners.add(listener);
    }

    /** There are no zoom buttons, so only a listener for pinches hears anything. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onPinch) {
            mZoomListeners.add(listener);
        }
    }

    public void addOnTouchListener(TouchListener listener) {
        mTouchListeners.add(listener);
    }

    /** A null listener is ignored. */
    public void addChartDidDrawListener(ChartDidDrawListener listener) {
        if (listener != null) {
            mDrawListeners.add(listener);
        }
    }

    public void didDraw() {
        for (ChartDidDrawListener listener : new ArrayList<ChartDidDrawListener>(mDrawListeners)) {
            listener.didDraw();
        }
    }

    /**
     * Draws no zoom or fit-to-screen buttons; achartengine draws them when the renderer has zoom
     * enabled and its zoom buttons visible.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mChart.draw(canvas, getWidth(), getHeight(), mPaint);
        if (!mDrawn) {
            mDrawn = true;
            didDraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer r = mRenderer;
        boolean pan = r.isPanXEnabled() || r.isPanYEnabled();
        boolean zoom = r.isZoomXEnabled() || r.isZoomYEnabled();
        if (!pan && !zoom) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (r.isInScroll() && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                for (TouchListener listener : mTouchListeners) {
                    listener.onFingerDown();
                }
                remember(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                remember(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                int fingers = mFingers;
                float x = mX, y = mY, gapX = mGapX, gapY = mGapY, midX = mMidX, midY = mMidY;
                remember(event, -1);
                if (fingers == 1 && mFingers == 1 && pan) {
                    pan(mX - x, mY - y);
                } else if (fingers == 2 && mFingers == 2 && zoom) {
                    zoom(midX, midY, gapX, gapY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mFingers = 0;
                for (TouchListener listener : mTouchListeners) {
                    listener.onAllFingerUp();
                }
                break;
        }
        return true;
    }

    /** Keeps the positions of the first two fingers of the event, leaving out the one at skip. */
    private void remember(MotionEvent event, int skip) {
        mFingers = 0;
        for (int i = 0; i < event.getPointerCount() && mFingers < 2; i++) {
            if (i == skip) {
                continue;
            }
            if (mFingers == 0) {
                mX = event.getX(i);
                mY = event.getY(i);
            } else {
                mGapX = Math.abs(event.getX(i) - mX);
                mGapY = Math.abs(event.getY(i) - mY);
                mMidX = (event.getX(i) + mX) / 2;
                mMidY = (event.getY(i) + mY) / 2;
            }
            mFingers++;
        }
    }

    private RectF plot() {
        RectF plot = mChart.getPlotArea();
        return plot.width() > 0 && plot.height() > 0 ? plot : new RectF(0, 0, getWidth(), getHeight());
    }

    /** Moves the visible ranges so the chart follows a finger that moved (dx, dy) pixels. */
    private void pan(float dx, float dy) {
        XYMultipleSeriesRenderer r = mRenderer;
        RectF plot = plot();
        double[] limits = r.getPanLimits();
        if (r.isPanXEnabled() && r.getXAxisMin() < r.getXAxisMax()) {
            double shift = -dx * (r.getXAxisMax() - r.getXAxisMin()) / plot.width();
            double[] x = limit(r.getXAxisMin() + shift, r.getXAxisMax() + shift, limits, 0, false);
            r.setXAxisMin(x[0]);
            r.setXAxisMax(x[1]);
        }
        if (r.isPanYEnabled()) {
            for (int s = 0; s < r.getScaleNumber(); s++) {
                if (!(r.getYAxisMin(s) < r.getYAxisMax(s))) {
                    continue; // a scale with no range yet
                }
                double shift = dy * (r.getYAxisMax(s) - r.getYAxisMin(s)) / plot.height();
                double[] y = limit(r.getYAxisMin(s) + shift, r.getYAxisMax(s) + shift, limits, 2, false);
                r.setYAxisMin(y[0], s);
                r.setYAxisMax(y[1], s);
            }
        }
        invalidate();
        for (PanListener listener : mPanListeners) {
            listener.panApplied();
        }
    }

    /**
     * Scales the visible ranges by how the finger gap changed from (gapX, gapY), keeping the value
     * under the fingers' old midpoint (midX, midY) in place.
     */
    private void zoom(float midX, float midY, float gapX, float gapY) {
        XYMultipleSeriesRenderer r = mRenderer;
        RectF plot = plot();
        double[] limits = r.getZoomLimits();
        boolean zoomed = false;
        if (r.isZoomXEnabled() && gapX >= MIN_PINCH && mGapX >= MIN_PINCH && r.getXAxisMin() < r.getXAxisMax()) {
            double[] x = zoom(r.getXAxisMin(), r.getXAxisMax(), (midX - plot.left) / plot.width(),
                    gapX / mGapX, r.getZoomInLimitX(), limits, 0);
            r.setXAxisMin(x[0]);
            r.setXAxisMax(x[1]);
            zoomed = true;
        }
        if (r.isZoomYEnabled() && gapY >= MIN_PINCH && mGapY >= MIN_PINCH) {
            for (int s = 0; s < r.getScaleNumber(); s++) {
                if (!(r.getYAxisMin(s) < r.getYAxisMax(s))) {
                    continue; // a scale with no range yet
                }
                // Y zooms in with no smallest span (0 here), unlike X; achartengine also stops a Y
                // zoom at the renderer's zoom-in limit for Y.
                double[] y = zoom(r.getYAxisMin(s), r.getYAxisMax(s), (plot.bottom - midY) / plot.height(),
                        gapY / mGapY, 0, limits, 2);
                r.setYAxisMin(y[0], s);
                r.setYAxisMax(y[1], s);
            }
            zoomed = true;
        }
        if (zoomed) {
            invalidate();
            for (ZoomListener listener : mZoomListeners) {
                // Made with no arguments, so listeners learn neither direction nor rate;
                // achartengine's ZoomEvent reports whether it zoomed in and by what rate.
                listener.zoomApplied(new ZoomEvent());
            }
        }
    }

    /**
     * The range min..max made ratio times as wide, with the value at fraction f of it kept in place;
     * a zoom in stops at a span of minSpan, a zoom out at the limits.
     */
    private static double[] zoom(double min, double max, double f, double ratio, double minSpan, double[] limits, int index) {
        double span = max - min;
        double newSpan = span * ratio;
        if (newSpan < minSpan) {
            newSpan = Math.min(span, minSpan);
        }
        double newMin = min + f * (span - newSpan);
        return limit(newMin, newMin + newSpan, limits, index, true);
    }

    /**
     * Moves min..max back inside limits[index]..limits[index + 1] (no limits: unchanged); with fit,
     * a range wider than the limits becomes the limits.
     */
    private static double[] limit(double min, double max, double[] limits, int index, boolean fit) {
        if (limits == null) {
            return new double[]{min, max};
        }
        double low = limits[index], high = limits[index + 1];
        if (fit && max - min >= high - low) {
            return new double[]{low, high};
        }
        double shift = min < low ? low - min : max > high ? high - max : 0;
        return new double[]{min + shift, max + shift};
    }
}
