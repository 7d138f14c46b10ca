/*
 * Renders a health-measurement chart off screen into a Bitmap. It attaches a SamicoChart2 to a
 * caller-supplied parent, styles a two-scale renderer, and reads the chart back after layout.
 * Callers set the date range first, then the chart type, then call generateBitmap. Setting the
 * type fills the shared dataset and renderer through the chart's setup methods and records whether
 * that fetch succeeded. generateBitmap waits for the chart's next global layout pass, detaches the
 * chart from the parent, and hands the caller either the captured bitmap or null.
 */
package hk.teldato.samico.fragment.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import hk.teldato.samicolib.R;

import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class SamicoChartBitmapGenerator2 {
    /**
     * Set through setDateRange before setChartType, which passes both dates to every chart setup
     * call; on success generateBitmap also uses them as the x-axis limits in epoch milliseconds.
     */
    Date fromDate;
    Date toDate;
    private ViewGroup mParent;
    private Context mContext;
    private SamicoChart2 mChart;
    private XYMultipleSeriesRenderer mRenderer;
    XYMultipleSeriesDataset mDataset;

    public interface BitmapCallback {
        public void onComplete(Bitmap bm);
    }

    /**
     * Each constant names a chart kind and carries the string resource id of its title in titleId;
     * setChartType maps each one to its SamicoChart2 setup call.
     */
    public enum BitmapType {
        Weight(R.string.weight), WeightMisc(R.string.weight_and_body_fat), BloodPressure(
                R.string.blood_pressure), Glucose(R.string.glucose), GlucoseMulti(
                R.string.fasting_post_glucose), Cholesterol(R.string.cholesterol), Temperature(
                R.string.temp), Oximeter(R.string.oximeter), Toothbrush(R.string.toothbrush);

        public final int titleId;

        private BitmapType(int id) {
            titleId = id;
        }

    }

    /**
     * Holds the result of the last setChartType call and picks the branch in generateBitmap; it
     * stays false until a chart type has been set.
     */
    private boolean fetchSuccess = false;

    /**
     * The chart is added to the parent at once, filling it, so that it is measured and laid out
     * with the parent; generateBitmap relies on that layout pass to run its listener.
     */
    public SamicoChartBitmapGenerator2(ViewGroup parent) {
        mParent = parent;
        mContext = parent.getContext();
        mChart = new SamicoChart2(mContext);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mParent.addView(mChart, params);
        // The renderer is built with two scales: scale 0 uses the left y axis and scale 1 the
        // right, as aligned at the end of setupRenderer.
        mRenderer = new XYMultipleSeriesRenderer(2);
        setupRenderer();
        mDataset = new XYMultipleSeriesDataset();
        mChart.setup(mRenderer, mDataset);
    }

    private void setupRenderer() {

        mParent.setBackgroundColor(Color.WHITE);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.WHITE);
        mRenderer.setMarginsColor(Color.WHITE);
        mRenderer.setXLabelsColor(Color.BLACK);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setShowLegend(true);
        mRenderer.setFitLegend(true);
        // Text size grows faster than the density. With scaledDensity 2.0, the legend size is 8 ×
        // 2^1.3 ≈ 19.7 and the label size below is 11 × 2^1.4 ≈ 29.0.
        float textSize = (float) (8.0 * Math.pow(mContext.getResources().getDisplayMetrics().scaledDensity, 1.3));
        mRenderer.setLegendTextSize(textSize);
        // Margins run top, left, bottom, right, so only the bottom edge gets 70 pixels.
        mRenderer.setMargins(new int[] {
                0, 0, 70, 0
        });
        textSize = (float) (11.0 * Math.pow(mContext.getResources().getDisplayMetrics().scaledDensity, 1.4));
        mRenderer.setLabelsTextSize(textSize);
        mRenderer.setAxisTitleTextSize(24f);
        mRenderer.setYLabelsColor(0, Color.BLACK);
        mRenderer.setYLabelsColor(1, Color.BLACK);
        // A negative padding of half the label size shifts y labels upward; with the 29.0 size
        // from the example above it is -14.5.
        mRenderer.setYLabelsVerticalPadding(-textSize / 2);
        mRenderer.setAntialiasing(true);

        mRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
        mRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        mRenderer.setYLabelsAlign(Paint.Align.LEFT, 0);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT, 1);
    }

    public void setDateRange(Date from, Date to) {
        fromDate = from;
        toDate = to;
    }

    public void setChartType(BitmapType type) {
        // Clearing first makes each call replace the previous chart rather than add series to it.
        mDataset.clear();
        mRenderer.removeAllRenderers();

        switch (type) {
            case Weight:
                fetchSuccess = mChart.setupWeightPlots(false, 0, fromDate, toDate);
                // The second call fills scale 1; because of the |=, the weight chart counts as
                // fetched when either call returns true.
                fetchSuccess |= mChart.setupWeightPlots(true, 1, fromDate, toDate);
                break;
            case WeightMisc:
                fetchSuccess = mChart.setupWeightMiscPlots(fromDate, toDate);
                break;
            case BloodPressure:
                fetchSuccess = mChart.setupPulsePlots(0, fromDate, toDate);
                break;
            case Glucose:
                fetchSuccess = mChart.setupGlucosePlots(false, 0, fromDate, toDate);
                break;
            case GlucoseMulti:
                fetchSuccess = mChart.setupGlucosePlots(true, 0, fromDate, toDate);
                break;
            case Cholesterol:
                fetchSuccess = mChart.setupCholestrolPlots(0, fromDate, toDate);
                break;
            case Temperature:
                fetchSuccess = mChart.setupTemperaturePlots(0, fromDate, toDate);
                break;
            case Oximeter:
                fetchSuccess = mChart.setupOximeterPlots(fromDate, toDate);
                break;
            case Toothbrush:
                // Only this type switches the chart to bars and rebuilds its view before filling
                // data.
                mChart.changeChartType(SamicoChart2.ChartType.BarChart);
                mChart.resetGraphicalView();
                fetchSuccess = mChart.setupToothbrushPlots(fromDate, toDate);
                break;
            default:
                break;
        }
    }

    /**
     * Must follow setChartType. The callback runs once, on the chart's next layout pass, and the
     * chart is removed from the parent in both branches.
     */
    public void generateBitmap(final BitmapCallback callback) {
        if (!fetchSuccess) {
            final ViewTreeObserver vto = mChart.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps later layout passes from calling the
                    // callback again.
                    vto.removeGlobalOnLayoutListener(this);
                    mParent.removeView(mChart);
                    callback.onComplete(null);
                }
            });
        } else {
            // X limits come straight from the date range in milliseconds, so the plot spans
            // fromDate to toDate.
            mRenderer.setXAxisMax(toDate.getTime());
            mRenderer.setXAxisMin(fromDate.getTime());
            mChart.updateTimeLabel();
            final ViewTreeObserver vto = mChart.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The bitmap is read inside the listener, after layout has given the chart its
                    // size.
                    Bitmap bm = mChart.getBitmap();
                    Log.d("bitmap", "" + bm.getWidth());
                    mChart.getViewTreeObserver();
                    vto.removeGlobalOnLayoutListener(this);
                    mParent.removeView(mChart);
                    callback.onComplete(bm);
                }
            });
        }

    }

}
