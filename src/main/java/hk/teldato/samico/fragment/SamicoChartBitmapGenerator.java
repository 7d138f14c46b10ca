package hk.teldato.samico.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import hk.teldato.samico.fragment.chart.SamicoChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/*
 * A class to help generate chart bitmaps.
 * Create a hidden SamicoChart instance in current view, passed by the caller via method (either
 * generateBitmap or generateOximeterBitmap).
 */
public class SamicoChartBitmapGenerator {

    /**
     * Shared static state means only one generation may be in flight; a second call before the
     * first layout callback replaces mSamicoChart and mParent, and the pending listener then
     * captures and removes the newer chart.
     */
    private static ViewGroup mParent;
    private static Context mContext;
    private static SamicoChart mSamicoChart;

    /**
     * To set the date and value data into the chart, by passing a method in.
     */
    public interface SamicoChartPrepareMethod {
        void setDateAndValueForChart(ArrayList<Double> xValues, ArrayList<Double> yValues);
        String setUnitForChart();
        String setTitleForChart();
        int setColorForChart();
        PointStyle setPointStyle();
        Double[] setYAxisLimit();
    }

    /**
     * To set X-axis range for the chart, and callback when bitmap is generated.
     */
    public interface _SamicoChartMethod {
        void postResume(SamicoChart chart);
        Date[] setXAxisRange();
        void onComplete(Bitmap bitmap);
    }

    /**
     * Abstract class for the purpose of providing empty postResume implementation.
     */
    public static abstract class SamicoChartMethod implements _SamicoChartMethod {
        @Override
        public void postResume(SamicoChart chart) {

        }

        @Override
        public abstract Date[] setXAxisRange();

        @Override
        public abstract void onComplete(Bitmap bitmap);
    }

    /**
     * Steps 1 to 4 must run in this order on the UI thread; the bitmap arrives later through
     * onComplete, not on return.
     */
    public static void generateBitmap(Context context, ViewGroup parent, int numberOfChart,
                                      List<SamicoChartPrepareMethod> prepareMethodList,
                                      SamicoChartMethod samicoChartMethod) throws Exception {
        addHiddenChart(context, parent, numberOfChart, prepareMethodList);
        addChartData(numberOfChart, prepareMethodList);
        resumeChartForBitmap(samicoChartMethod);
        captureBitmapAfterLayout(samicoChartMethod);
    }

    /**
     * Same sequence as generateBitmap except the chart is built with isFullMode; the resume step
     * is the common one, not the forced-label variant.
     */
    public static void generateOximeterBitmap(Context context, boolean isFullMode, ViewGroup parent, int numberOfChart,
                                      List<SamicoChartPrepareMethod> prepareMethodList,
                                      SamicoChartMethod samicoChartMethod) throws Exception {
        addHiddenOximeterChart(context, isFullMode, parent, numberOfChart, prepareMethodList);
        addChartData(numberOfChart, prepareMethodList);
        resumeChartForBitmap(samicoChartMethod);
        captureBitmapAfterLayout(samicoChartMethod);
    }

    private static void addHiddenOximeterChart(Context context, boolean isFullMode, ViewGroup parent, int numberOfChart,
                                              List<SamicoChartPrepareMethod> prepareMethodList)
            throws Exception {
        // Every chart index needs a matching prepare method, since addChartData calls get(i)
        // for each i below numberOfChart; a shorter list would otherwise fail partway after the
        // chart was already added.
        if(numberOfChart != prepareMethodList.size())
            throw new Exception("Number of chart must be equal to the size of prepare method");

        mContext = context;
        mParent = parent;

        mSamicoChart = new SamicoChart(mContext, isFullMode);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mParent.addView(mSamicoChart, layoutParams);
        // INVISIBLE, not GONE, so the chart still takes part in layout and gets MATCH_PARENT
        // dimensions while not showing on screen.
        mSamicoChart.setVisibility(View.INVISIBLE);
    }

    /**
     * To create samico chart and add to current view as well as hide it.
     * This method needs to cooperate with the other methods in sequence.
     * This method must be invoked first before the rest.
     * @param context used to create the chart.
     * @param parent to add the hidden samico chart on it.
     * @param numberOfChart the number of chart need to export to bitmap.
     * @param prepareMethodList feed some necessary properties into the chart
     * @throws Exception if numberOfChart is not equal to prepareMethodList size.
     */
    private static void addHiddenChart(Context context, ViewGroup parent, int numberOfChart,
                                         List<SamicoChartPrepareMethod> prepareMethodList)
            throws Exception {
        if(numberOfChart != prepareMethodList.size())
            throw new Exception("Number of chart must be equal to the size of prepare method");

        mContext = context;
        mParent = parent;

        mSamicoChart = new SamicoChart(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mParent.addView(mSamicoChart, layoutParams);
        mSamicoChart.setVisibility(View.INVISIBLE);
    }

    /**
     * (Cooperate with the above method)
     * This method must placed in the middle.
     * This method can feed necessary data into samico chart.
     * @param numberOfChart the number of chart need to export to bitmap.
     * @param prepareMethodList implement this interface to provide data.
     * @throws Exception if the size of date and value array are not equal.
     */
    private static void addChartData(final int numberOfChart, final List<SamicoChartPrepareMethod> prepareMethodList)
            throws Exception {
        mSamicoChart.setNumberOfChart(numberOfChart);

        // With numberOfChart of 0 no data is added, but the empty chart is still added, resumed
        // and captured.
        for(int i = 0; i < numberOfChart; i++) {
            // Must use final variable in the following anonymous object below.
            final int index = i;

            ArrayList<Double> xValue = new ArrayList<>();
            ArrayList<Double> yValue = new ArrayList<>();
            prepareMethodList.get(index).setDateAndValueForChart(xValue, yValue);

            // Points are paired by index, so the x and y lists filled by the caller must have
            // equal length; unequal lengths abort here, leaving the chart attached to the parent.
            if(xValue.size() != yValue.size())
                throw new Exception("number of date must be equal to number of value");

            // Assign data into the chart
            mSamicoChart.addData(xValue, yValue, mSamicoChart.new initMethod() {
                @Override
                public void setRendererProperty(XYSeriesRenderer xySeriesRenderer) {
                    // point line width
                    float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
                    // Line width scales with font density, e.g. a scaledDensity of 3.0 gives 6
                    // pixels.
                    xySeriesRenderer.setLineWidth(2 * scaledDensity);
                    // point color
                    xySeriesRenderer.setColor(prepareMethodList.get(index).setColorForChart());
                    // point style
                    if(prepareMethodList.get(index).setPointStyle() != null) {
                        xySeriesRenderer.setFillPoints(true);
                        xySeriesRenderer.setPointStyle(prepareMethodList.get(index).setPointStyle());
                    }
                }

                @Override
                public void setMultipleSeriesRendererProperty(XYMultipleSeriesRenderer xyMultipleSeriesRenderer) {
                    // point size
                    xyMultipleSeriesRenderer.setPointSize(10);
                }

                @Override
                public Double[] setYAxisLimit() {
                    return prepareMethodList.get(index).setYAxisLimit();
                }

                @Override
                public void setTimeSeries(XYSeries xySeries) {
                    // chart name
                    xySeries.setTitle(prepareMethodList.get(index).setTitleForChart());
                }
            }, prepareMethodList.get(index).setUnitForChart());
        }
    }

    /**
     * (Cooperate with two previous method)
     * This method must placed after them.
     * Invoke samico chart's resume method, and then set the bitmap layout.
     * @param samicoChartMethod implement its interface methods to modify some layouts for the chart at the last stage.
     * @throws Exception This will not happen in this method.
     */
    private static void resumeChartForBitmap(SamicoChartMethod samicoChartMethod) throws Exception {
        // Resume comes before setBitmapLayout and setXRange so those settings apply to the resumed
        // chart.
        mSamicoChart.onResume();

        mSamicoChart.setBitmapLayout();

        // A null range keeps the chart's own X range; the callback is invoked twice, so it should
        // return the same value each time.
        if(samicoChartMethod.setXAxisRange() != null)
            mSamicoChart.setXRange(samicoChartMethod.setXAxisRange());
    }

    private static void resumeChartForcingXLabels(SamicoChartMethod samicoChartMethod) throws Exception {
        mSamicoChart.onResume();

        // force set X labels
        int forceSetXLabels = 3;
        // The X axis is forced to three labels before the bitmap layout is set.
        mSamicoChart.forceSetXLabels(forceSetXLabels);

        mSamicoChart.setBitmapLayout();

        if(samicoChartMethod.setXAxisRange() != null)
            mSamicoChart.setXRange(samicoChartMethod.setXAxisRange());
    }

    /**
     * (cooperate with the previous methods)
     * used for the callback purpose
     * @param samicoChartMethod callback method to extract bitmap image out from samico chart
     */
    private static void captureBitmapAfterLayout(final SamicoChartMethod samicoChartMethod) {
        final ViewTreeObserver vto = mSamicoChart.getViewTreeObserver();
        // The bitmap cannot be taken synchronously: the chart added to the parent has no size
        // until the next layout pass, so capture waits for this listener.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs only once the chart has been laid out with real dimensions, so callers can
                // adjust the sized chart before getBitmap reads it.
                samicoChartMethod.postResume(mSamicoChart);

                // update bitmap after the above method
                Bitmap bitmap = mSamicoChart.getBitmap();
                Log.d("bitmap", "" + bitmap.getWidth());
                ViewTreeObserver temp = mSamicoChart.getViewTreeObserver();
                // Unregistering from the observer fetched now, not the captured vto, because a
                // ViewTreeObserver obtained before attachment can be dead by the time layout runs;
                // removing first also keeps this body from running on later layout passes.
                temp.removeGlobalOnLayoutListener(this);
                // The hidden chart is detached before the callback, so onComplete receives the
                // bitmap after the chart has left the parent.
                mParent.removeView(mSamicoChart);

                samicoChartMethod.onComplete(bitmap);
            }
        });
    }
}
