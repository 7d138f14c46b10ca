/*
 * Builds a health-data chart view by stacking an AChartEngine GraphicalView, a draggable vertical
 * line overlay and two y-axis titles inside one RelativeLayout. setup must run first: it stores
 * the shared renderer and dataset, builds a time chart and a stacked bar chart over them, and adds
 * the child views. Each setupXxxPlots method reads the current user's data points of one kind,
 * appends colored series to the shared dataset and renderer, pads the y range and widens the x
 * range, records every point in dataPointMap by timestamp, and rebuilds the x labels. Pan and zoom
 * gestures rebuild the labels through updateTimeLabel and then notify ChartTouchListener. Dragging
 * the overlay line stores its position as a fraction of the view width and notifies
 * LineViewGestureListener.
 */
package hk.teldato.samico.fragment.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ArrayListMultimap;

import hk.teldato.samico.chartaddtion.MultiColorXYSeries;
import hk.teldato.samico.chartaddtion.StackBarChart;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Several setup methods can add series to the same chart, because every series and its renderer go
 * into the shared dataset and renderer at matching indexes.
 */
public class SamicoChart2 extends RelativeLayout {

    /**
     * Fraction of the data's y range added above and, in most setup methods, below it. For values
     * from 60 to 80 the range is 20, the offset is 4 and the axis runs from 56 to 84.
     */
    private static final double mChartLineMarginOffset = 0.2;

    private static final String TAG = SamicoChart2.class.getSimpleName();
    /**
     * Keys are creation times in milliseconds. It is a multimap, so several points created in the
     * same millisecond are all kept. Every setup call adds to it and nothing shown clears it;
     * regulateBounds reads its keys and getDataMap exposes it.
     */
    private ArrayListMultimap<Long, DataPoint> dataPointMap = ArrayListMultimap.create();
    SamicoChartDrawView mLineView;
    /**
     * Position of the overlay line as a fraction of the overlay width, from 0 at the left edge to
     * 1 at the right. It starts at the centre and is reset to 0.5 on every size change.
     */
    private double mCurrentLinePosition = 0.5;
    private Context mContext;

    private LineViewGestureListener lineViewGestureListener;

    public SamicoChart2(Context context) {
        super(context);
        mContext = context;
    }

    public SamicoChart2(Context context, AttributeSet atr) {
        super(context, atr);
        mContext = context;
    }

    public void setLineViewGestureListener(LineViewGestureListener listener) {
        lineViewGestureListener = listener;
    }

    public void setTouchListener(ChartTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    public enum ChartType {
        BarChart, TimeChart
    }

    /**
     * Only read by resetGraphicalView, so a new value shows only after that method runs again.
     */
    public ChartType chartType = ChartType.TimeChart;

    /**
     * Both charts are created in setup over the same dataset and renderer, so switching chartType
     * keeps the series and axis settings.
     */
    BarChart barChart;
    TimeChart timeChart;

    TextView yTitleLeft;
    TextView yTitleRight;

    GraphicalView graphicalView;

    XYMultipleSeriesDataset mDataSet;
    XYMultipleSeriesRenderer mRenderer;

    /**
     * Scale 0 selects the left title and any other value selects the right one. setup must have
     * run first, because the TextViews are created there.
     */
    public void setYTitle(String title, int scale) {
        TextView selected = ((scale == 0) ? yTitleLeft : yTitleRight);
        selected.setText(title);
    }

    /**
     * Captures the chart as an image without the overlay line. The line is hidden while drawing
     * and shown again afterwards, but the white background set for the capture stays. The view
     * needs a nonzero width and height, since Bitmap.createBitmap rejects zero sizes.
     */
    public Bitmap getBitmap() {
        mLineView.setVisibility(GONE);
        setBitmapLayout();
        if (getMeasuredHeight() <= 0) {
            measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // RGB_565 has no alpha channel, which is why a solid background is set first.
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        layout(getLeft(), getTop(), getRight(), getBottom());
        draw(c);
        mLineView.setVisibility(VISIBLE);
        return b;
    }

    /**
     * RGB_565 has no alpha channel, so the white background gives the transparent graphical view
     * something solid to draw over.
     */
    public void setBitmapLayout() {
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Must be called once before any other method, because the charts, overlay and titles are all
     * null until it runs. The overlay and titles have to exist before resetGraphicalView, which
     * lifts them above the chart. Calling it again would add a second overlay and a second pair of
     * titles.
     */
    public void setup(XYMultipleSeriesRenderer renderer, XYMultipleSeriesDataset dataset) {
        mRenderer = renderer;
        mDataSet = dataset;

        timeChart = new TimeChart(mDataSet, mRenderer);
        barChart = new StackBarChart(mDataSet, mRenderer, BarChart.Type.STACKED);
        mLineView = new SamicoChartDrawView(mContext);
        yTitleLeft = new TextView(mContext);
        yTitleRight = new TextView(mContext);
        // Only the right title gets layout rules, so it is pinned to the right edge; the left
        // title keeps the default top-left position.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);

        addView(mLineView);
        addView(yTitleLeft);
        addView(yTitleRight, params);

        resetGraphicalView();
        setupLineView(mLineView);
    }

    /**
     * Connects the overlay's touch and resize events to mCurrentLinePosition, so the line's
     * position survives as a width fraction whatever the pixel size.
     */
    private void setupLineView(final SamicoChartDrawView lineView) {
        lineView.setListener(new SamicoChartDrawView.DrawViewListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTouched = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A press counts as grabbing the line when it lands within 4% of the width
                        // on either side. With a width of 1000 and the line at 0.5, the line is at
                        // 500 and touchSize is 40, so x must be strictly between 460 and 540.
                        float touchSize = 0.04f * v.getWidth();
                        double normalizePosition = mCurrentLinePosition * v.getWidth();
                        if (normalizePosition > (event.getX() - touchSize)
                                && normalizePosition < (event.getX() + touchSize)) {
                            isTouched = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Track finger and position line to finger position
                        mLineView.drawPath(event.getX(), mRenderer.getMargins()[0], mLineView.getHeight() - mRenderer.getMargins()[2]);
                        mCurrentLinePosition = event.getX() / v.getWidth();
                        if (lineViewGestureListener != null) {
                            lineViewGestureListener.onLineMoved();
                        }
                    }
                    // ACTION_MOVE has no break and falls through to here; it stores the finger
                    // position (a fraction of the width) itself, before the listener reads it.
                    case MotionEvent.ACTION_UP: {
                        mCurrentLinePosition = event.getX() / v.getWidth();
                        break;
                    }
                }
                // True only for a press near the line; move and up events return false.
                return isTouched;
            }

            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // A new size recenters the line, so any dragged position is lost.
                mCurrentLinePosition = 0.5;
                mLineView.setInitialPosition(w / 2, mRenderer.getMargins()[0], h - mRenderer.getMargins()[2]);
            }
        });
    }

    /**
     * Stores the type only; resetGraphicalView must be called to swap the displayed chart.
     */
    public void changeChartType(ChartType chartType) {
        this.chartType = chartType;
    }

    public void test() {
        double diff = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
        // Maps the line's width fraction onto the current x range. With an axis from 0 to 1000 and
        // a fraction of 0.25 the position is 250.
        double position = mRenderer.getXAxisMin() + (diff * mCurrentLinePosition);

    }

    /**
     * Replaces the displayed GraphicalView with one built on the chart for chartType. It can be
     * called again after changeChartType, since it removes the previous view first.
     */
    public void resetGraphicalView() {

        if ( graphicalView != null )
            removeView(graphicalView);

        // Zoom is enabled on the x axis only, and only in time-chart mode; the y flag is always
        // false.
        mRenderer.setZoomEnabled((chartType != ChartType.BarChart), false);

        switch ( chartType ) {
            case BarChart:
                graphicalView = new GraphicalView(mContext, barChart);
                break;
            case TimeChart:
                graphicalView = new GraphicalView(mContext, timeChart);
                break;
        }

        // The new chart view is added last and would cover the other children, so the overlay and
        // both titles are brought back to the front.
        addView(graphicalView);
        mLineView.bringToFront();
        yTitleLeft.bringToFront();
        yTitleRight.bringToFront();

        // Each pan changes the visible x range, so the time labels are rebuilt before the listener
        // is told.
        graphicalView.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                updateTimeLabel();
                if (mTouchListener != null) {
                    mTouchListener.onPanApplied();
                }
            }
        });

        // Zooming also changes the visible span, which can move updateTimeLabel into a different
        // tick-interval band.
        graphicalView.addZoomListener(new ZoomListener() {
            @Override
            public void zoomApplied(ZoomEvent e) {
                updateTimeLabel();
                if (mTouchListener != null) {
                    mTouchListener.onZoomApplied();
                }
            }

            @Override
            public void zoomReset() {
                return;
            }
        }, true, true);
        // Transparent, so the layout's own background shows through; this is how the white
        // background from setBitmapLayout appears in the captured bitmap.
        graphicalView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * May be null; every use checks for null first.
     */
    private ChartTouchListener mTouchListener;

    public interface ChartTouchListener {
        public void onPanApplied();

        public void onZoomApplied();
    }

    /**
     * Needed after a setup method adds series, because changing the dataset alone does not redraw
     * the view.
     */
    public void repaint() {
        graphicalView.repaint();
    }

    /**
     * Plots weight, or BMI when bmi is true, on the given y scale. On an empty result it returns
     * false and leaves the dataset, renderer and dataPointMap untouched. The x axis is only
     * widened, never narrowed: if the renderer already covers a wider span, that span stays.
     */
    public boolean setupWeightPlots(boolean bmi, int scale, Date from, Date to) {
        boolean hasData;
        double minVal = Double.MAX_VALUE;
        double maxVal = Double.MIN_VALUE;

        User user = Model.getInstance().getCurrentUser();
        List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_WEIGHT, from, to, true);
        if (alldp.size() == 0) {
            hasData = false;
        } else {
            XYSeries mainPlots = new XYSeries(bmi ? "BMI" : "Weight", scale);

            for (int i = 0; i < alldp.size(); i++) {
                DataPoint dp = alldp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                double value;
                // The bmi flag picks the value, the series title and the color, so weight and BMI
                // can be put on two scales with two calls.
                if (!bmi) {
                    value = dp.getWeight();
                } else {
                    value = dp.getBmi();
                }
                mainPlots.add(dp.getDateCreate().getTime(), value);
                // Weights of 70, 72 and 75 end with max 75 and min 70, giving an offset of 1 and
                // an axis from 69 to 76.
                maxVal = Math.max(value, maxVal);
                minVal = Math.min(value, minVal);
            }

            double offset = (maxVal - minVal) * mChartLineMarginOffset;
            mRenderer.setYAxisMax(maxVal + offset, scale);
            mRenderer.setYAxisMin(minVal - offset, scale);

            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(bmi ? ChartConstants.COLOR_BMI : ChartConstants.COLOR_WEIGHT);

            // Appended rather than inserted at the renderer count as in addPlotsToScale; either
            // way the series and its renderer must sit at the same index.
            mDataSet.addSeries(mainPlots);
            mRenderer.addSeriesRenderer(renderer);

            DataPoint firstDp = alldp.get(0);
            DataPoint lastDp = alldp.get(alldp.size() - 1);

            double min = firstDp.getDateCreate().getTime();
            double max = lastDp.getDateCreate().getTime();
            // Widens the axis start only when the earliest reading falls before it, and the end
            // only when the latest reading falls after it. This relies on the list being in time
            // order, since the first and last entries are used.
            if (min < mRenderer.getXAxisMin()) {
                mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            }
            if (max > mRenderer.getXAxisMax()) {
                mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());
            }
            // BMI is shown without a unit, so its title is empty.
            setYTitle(bmi ? "" : Utils.massUnitString(), scale);
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);

            hasData = true;
        }
        return hasData;
    }

    public boolean setupWeightPlots(boolean bmi, int scale) {
        return setupWeightPlots(bmi, scale, null, null);
    }

    public boolean setupWeightMiscPlots() {
        return setupWeightMiscPlots(null, null);
    }

    /**
     * Draws weight on scale 0 and water, muscle, bone and fat together on scale 1. Only weight
     * rows matching the filter string are read. Each scale gets its own padded range, and the
     * scale-1 range spans all four composition values.
     */
    public boolean setupWeightMiscPlots(Date from, Date to) {
        User user = Model.getInstance().getCurrentUser();
        String selection = "weight_type = 1";
        ArrayList<Integer> types = new ArrayList<>();
        types.add(DataPoint.TYPE_WEIGHT);
        List<DataPoint> alldp = user.getAllDataPoints(types, selection, from, to, true, -1, -1);
        boolean hasData;
        if (alldp.size() == 0) {
            hasData = false;
        } else {
            XYSeries mainPlots = new XYSeries("Weight", 0);
            XYSeries waterPlots = new XYSeries("Water", 1);
            XYSeries musclePlots = new XYSeries("Muscle", 1);
            XYSeries bonePlots = new XYSeries("Bone", 1);
            XYSeries fatPlots = new XYSeries("Fat", 1);

            // HashMap iteration order is unspecified, so the order of the four series in the
            // dataset, and so their drawing order, does not follow the put order.
            Map<XYSeries, Integer> dataMap = new HashMap<XYSeries, Integer>();
            dataMap.put(waterPlots, ChartConstants.COLOR_WATER);
            dataMap.put(musclePlots, ChartConstants.COLOR_MUSCLE);
            dataMap.put(bonePlots, ChartConstants.COLOR_BONE);
            dataMap.put(fatPlots, ChartConstants.COLOR_FAT);

            Map<XYSeries, Integer> dataMapScale0 = new HashMap<XYSeries, Integer>();
            dataMapScale0.put(mainPlots, ChartConstants.COLOR_WEIGHT);

            double scale0MaxVal = Double.MIN_VALUE;
            double scale1MaxVal = Double.MIN_VALUE;
            double scale0MinVal = Double.MAX_VALUE;
            double scale1MinVal = Double.MAX_VALUE;

            for (int i = 0; i < alldp.size(); i++) {
                DataPoint dp = alldp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                double weightValue = dp.getWeight();
                double waterValue = dp.getWater();
                double muscleValue = dp.getMuscle();
                double boneValue = dp.getBone();
                double fatValue = dp.getFat();

                mainPlots.add(dp.getDateCreate().getTime(), weightValue);
                waterPlots.add(dp.getDateCreate().getTime(), waterValue);
                musclePlots.add(dp.getDateCreate().getTime(), muscleValue);
                bonePlots.add(dp.getDateCreate().getTime(), boneValue);
                fatPlots.add(dp.getDateCreate().getTime(), fatValue);

                scale0MaxVal = Math.max(scale0MaxVal, weightValue);
                scale0MinVal = Math.min(scale0MinVal, weightValue);

                // Folds the four composition readings into the running bound. If one reading has
                // water 55, muscle 40, bone 3 and fat 20, the max becomes at least 55 and the min
                // at most 3.
                scale1MaxVal = getMax(scale1MaxVal, waterValue, muscleValue, boneValue, fatValue);
                scale1MinVal = getMin(scale1MinVal, waterValue, muscleValue, boneValue, fatValue);
            }

            double offset = (scale0MaxVal - scale0MinVal) * mChartLineMarginOffset;
            addPlotsToScale(dataMapScale0, 0, scale0MaxVal + offset, scale0MinVal - offset);

            offset = (scale1MaxVal - scale1MinVal) * mChartLineMarginOffset;
            addPlotsToScale(dataMap, 1, scale1MaxVal + offset, scale1MinVal - offset);

            DataPoint firstDp = alldp.get(0);
            DataPoint lastDp = alldp.get(alldp.size() - 1);

            double min = firstDp.getDateCreate().getTime();
            double max = lastDp.getDateCreate().getTime();
            if (min < mRenderer.getXAxisMin()) {
                mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            }
            if (max > mRenderer.getXAxisMax()) {
                mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());
            }
            setYTitle(Utils.massUnitString(), 0);
            setYTitle("%", 1);
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);
            hasData = true;
        }

        return hasData;
    }

    /**
     * Draws systolic, diastolic and pulse values as three series on one scale, so a single y range
     * covers all three. Unlike the other single-scale methods it does not set a y title.
     */
    public boolean setupPulsePlots(int scale, Date from, Date to) {
        double minVal = Double.MAX_VALUE;
        double maxVal = Double.MIN_VALUE;
        boolean hasData;
        User user = Model.getInstance().getCurrentUser();
        List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_PULSE, from, to, true);
        if (alldp.size() == 0) {
            hasData = false;
        } else {
            XYSeries sysPlots = new XYSeries("SYS", scale);
            XYSeries diaPlots = new XYSeries("DIA", scale);
            XYSeries pulsePlots = new XYSeries("Pulse", scale);

            for (int i = 0; i < alldp.size(); i++) {
                DataPoint dp = alldp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                long dateLong = dp.getDateCreate().getTime();
                double sysValue = dp.getSys();
                double diaValue = dp.getDia();
                double pulseValue = dp.getPulse();

                pulsePlots.add(dateLong, pulseValue);
                diaPlots.add(dateLong, diaValue);
                sysPlots.add(dateLong, sysValue);

                // The bound covers all three readings. getMax(maxVal, 120, 80, 65) gives 120 once
                // the running max is below that.
                maxVal = getMax(maxVal, sysValue, diaValue, pulseValue);
                minVal = getMin(minVal, sysValue, diaValue, pulseValue);
            }

            Map<XYSeries, Integer> dataMap = new HashMap<XYSeries, Integer>();
            dataMap.put(sysPlots, ChartConstants.COLOR_SYS);
            dataMap.put(diaPlots, ChartConstants.COLOR_DIA);
            dataMap.put(pulsePlots, ChartConstants.COLOR_PULSE);

            double offset = (maxVal - minVal) * mChartLineMarginOffset;
            addPlotsToScale(dataMap, scale, maxVal + offset, minVal - offset);

            DataPoint firstDp = alldp.get(0);
            DataPoint lastDp = alldp.get(alldp.size() - 1);

            double min = firstDp.getDateCreate().getTime();
            double max = lastDp.getDateCreate().getTime();
            if (min < mRenderer.getXAxisMin()) {
                mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            }
            if (max > mRenderer.getXAxisMax()) {
                mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());
            }
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);
            hasData = true;
        }
        return hasData;
    }

    public boolean setupPulsePlots(int scale) {
        return setupPulsePlots(scale, null, null);
    }

    /**
     * When seperated is false, all readings form one series. When it is true, fasting readings go
     * to one series and every other glucose type to the postprandial one; both are added even if
     * one stays empty. The y range covers every reading either way.
     */
    public boolean setupGlucosePlots(boolean seperated, int scale, Date from, Date to) {
        double minVal = Double.MAX_VALUE;
        double maxVal = Double.MIN_VALUE;
        boolean hasData;
        User user = Model.getInstance().getCurrentUser();
        List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_GLUCOSE, from, to, true);
        if (alldp.size() == 0) {
            hasData = false;
        } else {
            XYSeries fastingPlots = null;
            XYSeries postPrandial = null;
            XYSeries glucosePlots = null;
            if (!seperated) {
                glucosePlots = new XYSeries("Glucose", scale);
            } else {
                fastingPlots = new XYSeries("Glucose", scale);
                postPrandial = new XYSeries("Postprandial", scale);
            }
            for (int i = 0; i < alldp.size(); i++) {
                DataPoint dp = alldp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                long dateLong = dp.getDateCreate().getTime();
                double glucoseValue = dp.getGlucose();

                if (!seperated) {
                    glucosePlots.add(dateLong, glucoseValue);
                } else {
                    // Any type other than the fasting constant is treated as postprandial.
                    if (dp.getGlucoseType() == DataPoint.GLUCOSE_TYPE_FASTING) {
                        fastingPlots.add(dateLong, glucoseValue);
                    } else {
                        postPrandial.add(dateLong, glucoseValue);
                    }
                }

                maxVal = getMax(maxVal, glucoseValue);
                minVal = getMin(minVal, glucoseValue);
            }

            Map<XYSeries, Integer> dataMap = new HashMap<XYSeries, Integer>();
            if (!seperated) {
                dataMap.put(glucosePlots, ChartConstants.COLOR_GLUCOSE);
            } else {
                dataMap.put(fastingPlots, ChartConstants.COLOR_FASTING);
                dataMap.put(postPrandial, ChartConstants.COLOR_POST);
            }
            double offset = (maxVal - minVal) * mChartLineMarginOffset;
            addPlotsToScale(dataMap, scale, maxVal + offset, minVal - offset);

            DataPoint firstDp = alldp.get(0);
            DataPoint lastDp = alldp.get(alldp.size() - 1);

            double min = firstDp.getDateCreate().getTime();
            double max = lastDp.getDateCreate().getTime();
            if (min < mRenderer.getXAxisMin()) {
                mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            }
            if (max > mRenderer.getXAxisMax()) {
                mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());
            }
            setYTitle(Utils.concentrationUnitString(), scale);
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);

            hasData = true;
        }
        return hasData;
    }

    public boolean setupGlucosePlots(boolean seperated, int scale) {
        return setupGlucosePlots(seperated, scale, null, null);
    }

    /**
     * Single cholesterol series on the given scale, padded by the shared margin fraction.
     */
    public boolean setupCholestrolPlots(int scale, Date from, Date to) {
        double minVal = Double.MAX_VALUE;
        double maxVal = Double.MIN_VALUE;
        boolean hasData;
        User user = Model.getInstance().getCurrentUser();
        List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_CHOLESTEROL, from, to, true);
        if (alldp.size() == 0) {
            hasData = false;
        } else {
            XYSeries cholePlots = new XYSeries("Cholesterol", scale);
            for (int i = 0; i < alldp.size(); i++) {
                DataPoint dp = alldp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                long dateLong = dp.getDateCreate().getTime();
                double cholesterolValue = dp.getCholesterol();

                cholePlots.add(dateLong, cholesterolValue);

                maxVal = getMax(maxVal, cholesterolValue);
                minVal = getMin(minVal, cholesterolValue);
            }

            Map<XYSeries, Integer> dataMap = new HashMap<XYSeries, Integer>();
            dataMap.put(cholePlots, ChartConstants.COLOR_CHOLESTEROL);

            double offset = (maxVal - minVal) * mChartLineMarginOffset;
            addPlotsToScale(dataMap, scale, maxVal + offset, minVal - offset);

            DataPoint firstDp = alldp.get(0);
            DataPoint lastDp = alldp.get(alldp.size() - 1);

            double min = firstDp.getDateCreate().getTime();
            double max = lastDp.getDateCreate().getTime();
            if (min < mRenderer.getXAxisMin()) {
                mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            }
            if (max > mRenderer.getXAxisMax()) {
                mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());
            }
            setYTitle(Utils.concentrationUnitString(), scale);
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);
            hasData = true;
        }
        return hasData;
    }

    public boolean setupCholestrolPlots(int scale) {
        return setupCholestrolPlots(scale, null, null);
    }

    /**
     * Single temperature series on the given scale. The series is created before the empty check
     * but is added to the dataset only when data exists.
     */
    public boolean setupTemperaturePlots(int scale, Date from, Date to) {
        double minVal = Double.MAX_VALUE;
        double maxVal = Double.MIN_VALUE;
        boolean hasData;
        User user = Model.getInstance().getCurrentUser();
        List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_TEMPERATURE, from, to, true);
        XYSeries tempPlots = new XYSeries("Temperature", scale);
        if (alldp.size() == 0) {
            hasData = false;
        } else {
            for (int i = 0; i < alldp.size(); i++) {
                DataPoint dp = alldp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                long dateLong = dp.getDateCreate().getTime();
                double tempValue = dp.getTemperature();

                tempPlots.add(dateLong, tempValue);

                maxVal = getMax(maxVal, tempValue);
                minVal = getMin(minVal, tempValue);
            }

            Map<XYSeries, Integer> dataMap = new HashMap<XYSeries, Integer>();
            dataMap.put(tempPlots, ChartConstants.COLOR_TEMPERATURE);

            double offset = (maxVal - minVal) * mChartLineMarginOffset;
            addPlotsToScale(dataMap, scale, maxVal + offset, minVal - offset);

            DataPoint firstDp = alldp.get(0);
            DataPoint lastDp = alldp.get(alldp.size() - 1);

            double min = firstDp.getDateCreate().getTime();
            double max = lastDp.getDateCreate().getTime();
            if (min < mRenderer.getXAxisMin()) {
                mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            }
            if (max > mRenderer.getXAxisMax()) {
                mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());
            }
            setYTitle(Utils.temperatureUnitString(), scale);
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);

            hasData = true;
        }
        return hasData;
    }

    public boolean setupTemperaturePlots(int scale) {
        return setupTemperaturePlots(scale, null, null);
    }

    /**
     * Pulse rate and SpO2 share scale 0 and the perfusion index gets scale 1, each with its own
     * padded range. Unlike the other methods, it sets the x axis exactly to the first and last
     * reading and overrides any wider span from an earlier call.
     */
    public boolean setupOximeterPlots(Date from, Date to) {

        double scale0MaxVal = Double.MIN_VALUE;
        double scale1MaxVal = Double.MIN_VALUE;

        double scale0MinVal = Double.MAX_VALUE;
        double scale1MinVal = Double.MAX_VALUE;

        boolean hasData;

        User user = Model.getInstance().getCurrentUser();
        List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_OXIMETER, from, to, true);
        if (alldp.size() == 0) {
            hasData = false;
        } else {
            XYSeries bpmPlots = new XYSeries("PR BPM", 0);
            XYSeries spo2Plots = new XYSeries("%SpO2", 0);
            XYSeries piPlots = new XYSeries("PI", 1);

            for (int i = 0; i < alldp.size(); i++) {
                DataPoint dp = alldp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                long dateLong = dp.getDateCreate().getTime();
                double bpm = dp.getBpmAvg();
                double spo2 = dp.getSpo2Avg();
                double pi = dp.getPiAvg();

                bpmPlots.add(dateLong, bpm);
                spo2Plots.add(dateLong, spo2);
                piPlots.add(dateLong, pi);

                scale0MaxVal = getMax(scale0MaxVal, bpm, spo2);
                scale0MinVal = getMin(scale0MinVal, bpm, spo2);

                scale1MaxVal = getMax(scale1MaxVal, pi);
                scale1MinVal = getMin(scale1MinVal, pi);
            }

            Map<XYSeries, Integer> dataMap = new HashMap<XYSeries, Integer>();
            dataMap.put(bpmPlots, ChartConstants.COLOR_BPM);
            dataMap.put(spo2Plots, ChartConstants.COLOR_SPO2);
            double offset = (scale0MaxVal - scale0MinVal) * mChartLineMarginOffset;

            addPlotsToScale(dataMap, 0, scale0MaxVal + offset, scale0MinVal - offset);

            dataMap = new HashMap<XYSeries, Integer>();
            dataMap.put(piPlots, ChartConstants.COLOR_PI);
            offset = (scale1MaxVal - scale1MinVal) * mChartLineMarginOffset;

            addPlotsToScale(dataMap, 1, scale1MaxVal + offset, scale1MinVal - offset);

            mRenderer.setXAxisMax(alldp.get(0).getDateCreate().getTime());

            DataPoint firstDp = alldp.get(0);
            DataPoint lastDp = alldp.get(alldp.size() - 1);
            mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());

            // The left axis gets an empty title; the right axis, holding the index series, is
            // titled "%".
            setYTitle("", 0);
            setYTitle("%", 1);
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);

            hasData = true;
        }
        return hasData;
    }

    public boolean setupOximeterPlots() {
        return setupOximeterPlots(null, null);
    }

    /**
     * Builds stacked bars of brushing time per data point, one series per session slot up to the
     * largest number of sessions found in one day. Each point's sessions are summed cumulatively,
     * so slot j holds the running total through session j. With sessions of 60 s and 90 s, slot 0
     * gets 60 and slot 1 gets 150. It relies on no data point having more sessions than
     * maxSessionCount, because plots.get(j) throws otherwise.
     */
    public boolean setupToothbrushPlots(Date from, Date to) {
        mRenderer.setShowLegend(false);

        double maxVal = Double.MIN_VALUE;
        // The y axis always starts at 0, as stacked bars need.
        double minVal = 0;
        boolean hasData;

        User user = Model.getInstance().getCurrentUser();
        int maxSessionCount = ToothbrushSession.getMaxNumberOfSessionInOneDay(user);

        List<MultiColorXYSeries> plots = new ArrayList<MultiColorXYSeries>();

        for (int i = 0; i < maxSessionCount; i++) {
            plots.add(new MultiColorXYSeries(""));
        }

        List<DataPoint> allDp = user.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH, from, to, true);
        if (allDp.size() == 0) {
            hasData = false;
        } else {
            for (int i = 0; i < allDp.size(); i++) {
                DataPoint dp = allDp.get(i);
                dataPointMap.put(dp.getDateCreate().getTime(), dp);

                long dateLong = dp.getDateCreate().getTime();
                List<ToothbrushSession> sessions = dp.getToothbrushSessions();
                double acc = 0;
                for (int j = 0; j < sessions.size(); j++) {
                    ToothbrushSession session = sessions.get(j);
                    MultiColorXYSeries currentPlot = plots.get(j);
                    double value;
                    // Double division, so a zero target gives Infinity (or NaN when the duration
                    // is also 0) instead of throwing.
                    double completeRatio = (double) session.getDuration() / session.getTargetedDuration();
                    value = session.getDuration();
                    acc += value;

                    // Stays 0, which is fully transparent, if the session type matches none of the
                    // three cases.
                    int color = 0;
                    switch (ToothbrushSession.ToothbrushSessionType.getSessionTypeFromCompleteRatio(completeRatio)) {

                        case Completed:
                            color = Color.parseColor("#56DF6F");
                            break;
                        case Half:
                            color = Color.parseColor("#FFD200");
                            break;
                        case Trivial:
                            color = Color.parseColor("#FF3360");
                            break;
                    }

                    // The bar height is the running total acc, not the single session's duration,
                    // so each segment ends where the next one starts.
                    currentPlot.add(dateLong, acc, color);
                }

                maxVal = getMax(maxVal, acc);
            }

            // A largest daily total of 150 s gives an offset of 30, so the axis runs from 0 to 180
            // with no padding below.
            double offset = (maxVal - minVal) * mChartLineMarginOffset;
            mRenderer.setYAxisMax(maxVal + offset, 0);
            mRenderer.setYAxisMin(minVal, 0);

            // Adds the slots in reverse, so the series with the largest cumulative totals comes
            // first in the dataset and the shorter totals follow. Each is appended at the current
            // renderer count, which keeps series and renderer indexes paired.
            for (int iter = 0; iter < plots.size(); iter++) {
                XYSeries series = plots.get(plots.size() - iter - 1);
                int chartIndex = mRenderer.getSeriesRendererCount();
                mDataSet.addSeries(chartIndex, series);
                XYSeriesRenderer chartPaint = new XYSeriesRenderer();
                chartPaint.setDisplayBoundingPoints(false);
                mRenderer.addSeriesRenderer(chartIndex, chartPaint);
                mRenderer.setBarWidth(30);
            }

            DataPoint firstDp = allDp.get(0);
            DataPoint lastDp = allDp.get(allDp.size() - 1);

            double min = lastDp.getDateCreate().getTime() - ChartConstants.WEEK;
            double max = lastDp.getDateCreate().getTime();
            if (min < mRenderer.getXAxisMin()) {
                mRenderer.setXAxisMin(firstDp.getDateCreate().getTime());
            }
            if (max > mRenderer.getXAxisMax()) {
                mRenderer.setXAxisMax(lastDp.getDateCreate().getTime());
            }
            setYTitle("sec", 0);
            prepareTimeLabel(firstDp.getDateCreate(), lastDp.getDateCreate(), ChartConstants.WEEK);

            // Hands half the top padding to the bar chart as a float; with an offset of 30 this is
            // 15.
            barChart.mExcludeBottomInterval = (float) offset / 2;

            hasData = true;
        }
        return hasData;
    }

    /**
     * Each series is inserted at the current renderer count, so its dataset index and its renderer
     * index match, provided the two counts were equal beforehand. The y bounds are set once for
     * the whole scale after all its series are in.
     */
    private void addPlotsToScale(Map<XYSeries, Integer> dataMap, int scaleNumber, double maxVal, double minVal) {
        for (Map.Entry<XYSeries, Integer> entry : dataMap.entrySet()) {
            int chartIndex = mRenderer.getSeriesRendererCount();
            XYSeries series = entry.getKey();
            int colorInt = entry.getValue();
            mDataSet.addSeries(chartIndex, series);
            XYSeriesRenderer chartPaint = new XYSeriesRenderer();
            chartPaint.setColor(colorInt);
            mRenderer.addSeriesRenderer(chartIndex, chartPaint);
        }
        mRenderer.setYAxisMax(maxVal, scaleNumber);
        mRenderer.setYAxisMin(minVal, scaleNumber);

    }

    public boolean setupToothbrushPlots() {
        return setupToothbrushPlots(null, null);
    }

    /**
     * Returns the live multimap, so callers see points added by later setup calls.
     */
    public ArrayListMultimap<Long, DataPoint> getDataMap() {
        return dataPointMap;
    }

    /**
     * A fraction of the overlay width. Multiply it by the x range and add the x minimum to get the
     * time under the line.
     */
    public double getLinePosition() {
        return mCurrentLinePosition;
    }

    /**
     * Needs at least one argument, since getLimit reads values[0] directly.
     */
    public static double getMax(double... values) {
        return getLimit(true, values);

    }

    /**
     * Set by prepareTimeLabel from the first and last reading, widened by the padding.
     * updateTimeLabel starts its ticks from fromTime, which stays 0 until a setup method has run.
     */
    double fromTime;
    double toTime;

    /**
     * setXLabels(0) turns off the renderer's automatic numeric x labels, so only the text labels
     * added by updateTimeLabel appear. The first reading's time minus offDate becomes the starting
     * point for tick generation.
     */
    private void prepareTimeLabel(Date fromDate, Date toDate, long offDate) {
        mRenderer.setXLabels(0);
        toTime = toDate.getTime() + offDate;
        fromTime = fromDate.getTime() - offDate;
        updateTimeLabel();
    }

    /**
     * Chooses tick spacing and date format from the visible x span, then rebuilds all text labels.
     * For example, a span of 10 days falls in the band below 14 days, giving a major and minor
     * step of one day, the format "d" and the title "Day". Ticks start at the start of the day of
     * fromTime and advance by fixed millisecond steps, so a start past maxTime produces no labels.
     */
    public void updateTimeLabel() {

        // Prepare values
        mRenderer.clearXTextLabels();

        double maxTime = mRenderer.getXAxisMax();
        double minTime = mRenderer.getXAxisMin();
        double diffTime = Math.abs(maxTime - minTime);

        double majorInterval;
        double minorInterval;

        boolean isFirstMajorTick;

        String dateFormatter = null;
        String title = "Time";

        // The bands are checked from the smallest span upward, so the first matching threshold
        // wins; any span of at least YEAR falls through to yearly ticks.
        if (diffTime < ChartConstants.MINUTE * 5) {
            majorInterval = 15 * ChartConstants.SECOND;
            minorInterval = 15 * ChartConstants.SECOND;
            dateFormatter = "HH:mm:ss";

        }
        else if (diffTime < ChartConstants.HOUR * 2) {
            majorInterval = 15 * ChartConstants.MINUTE;
            minorInterval = 15 * ChartConstants.MINUTE;

            dateFormatter = "HH:mm";

        }
        else if (diffTime < ChartConstants.HOUR * 4) {
            majorInterval = ChartConstants.HOUR;
            minorInterval = 30 * ChartConstants.MINUTE;
            dateFormatter = "HH:mm";
        }
        else if (diffTime < ChartConstants.HOUR * 12) {
            majorInterval = ChartConstants.HOUR * 3;
            minorInterval = ChartConstants.HOUR;

            dateFormatter = "HH:mm";
        }
        else if (diffTime < ChartConstants.DAY) {
            majorInterval = ChartConstants.HOUR * 6;
            minorInterval = ChartConstants.HOUR;

            dateFormatter = "HH:mm";

        }
        else if (diffTime < ChartConstants.DAY * 3) {
            title = "Day";
            majorInterval = ChartConstants.DAY;
            minorInterval = ChartConstants.HOUR * 6;

            dateFormatter = "d";

        }
        else if (diffTime < ChartConstants.WEEK) {
            title = "Day";
            majorInterval = ChartConstants.DAY;
            minorInterval = ChartConstants.HOUR * 12;

            dateFormatter = "d";

        }
        else if (diffTime < ChartConstants.DAY * 14) {
            title = "Day";
            majorInterval = ChartConstants.DAY;
            minorInterval = ChartConstants.DAY;

            dateFormatter = "d";

        }
        else if (diffTime < ChartConstants.MONTH) {
            title = "Day";
            majorInterval = ChartConstants.WEEK;
            minorInterval = ChartConstants.DAY;

            dateFormatter = "d";

        }
        else if (diffTime < ChartConstants.DAY * 93) {
            title = "Day";
            majorInterval = ChartConstants.DAY * 14;
            minorInterval = ChartConstants.DAY;

            dateFormatter = "d";

        }
        else if (diffTime < ChartConstants.YEAR) {

            title = "Month";

            majorInterval = ChartConstants.MONTH;
            minorInterval = ChartConstants.WEEK;

            dateFormatter = "M";

        }
        else {

            title = "Year";

            majorInterval = ChartConstants.YEAR;
            minorInterval = ChartConstants.MONTH;

            dateFormatter = "yy";

        }

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormatter);

        double firstMajorTick = fromTime;
        // Aligns the first major tick to a day start, so daily labels sit on day boundaries rather
        // than on the first reading's clock time.
        Date d = Utils.moveToStart(new Date((long) firstMajorTick), Utils.TimeConstant.START_OF_DAY);

        firstMajorTick = d.getTime();

        isFirstMajorTick = true;
        mRenderer.setXTitle(title);

        double tick = firstMajorTick;
        while (tick < maxTime) {

            double nextMajorTick = tick + majorInterval;
            // Major ticks before the visible minimum are skipped without labels, stepping a whole
            // major interval each time.
            if (tick < minTime) {
                tick = nextMajorTick;
                continue;
            }

            mRenderer.addXTextLabel(tick, dateTimeFormat.format(new Date((long) tick)));
            if (isFirstMajorTick) {
                isFirstMajorTick = false;

                // For the first visible major tick only, fills minor ticks backwards down to the
                // visible minimum. A tick gets a label only when it lies exactly one major
                // interval back: with a 3 h major and 1 h minor step, the ticks 1 h and 2 h back
                // are blank and the one 3 h back is labelled.
                double before = tick;
                while ((before -= minorInterval) > minTime) {
                    String label = (Math.abs(before - tick) == majorInterval) ? dateTimeFormat.format(new Date((long) before)) : "";
                    mRenderer.addXTextLabel(before, label);
                }
            }
            // Blank minor ticks fill the gap up to the next major tick, and the next major tick
            // starts where this walk stops. When the minor step does not divide the major one, as
            // with WEEK inside MONTH, the walk stops at 35 days, so majors fall 35 days apart
            // instead of 31.
            for (tick += minorInterval; tick < nextMajorTick; tick += minorInterval) {
                mRenderer.addXTextLabel(tick, "");
            }
        }

    }

    /**
     * Limits panning to two weeks beyond the earliest and latest stored timestamps. When
     * regulateMax is true it also limits zooming to one week beyond them. It does nothing while
     * dataPointMap is empty.
     */
    public void regulateBounds(boolean regulateMax) {
        if (dataPointMap.size() > 0) {
            ArrayList<Long> indexes = new ArrayList<Long>(dataPointMap.keySet());
            // Sorts ascending, so the first and last entries are the earliest and latest
            // timestamps.
            Collections.sort(indexes, new Comparator<Long>() {
                public int compare(Long obj1, Long obj2) {
                    return (obj1.longValue() > obj2.longValue()) ? 1 : (obj1 == obj2) ? 0 : -1;
                }
            });
            // With the earliest point at t0 and the latest at t1, panning is limited to t0 minus
            // 14 days through t1 plus 14 days.
            mRenderer.setPanLimits(new double[]{indexes.get(0) - (2 * ChartConstants.WEEK), indexes.get(indexes.size() - 1) + (2 * ChartConstants.WEEK), 1, 1});

            if (regulateMax) {
                mRenderer.setZoomLimits(new double[]{indexes.get(0) - ChartConstants.WEEK, indexes.get(indexes.size() - 1) + ChartConstants.WEEK, 1, 1});
            }
        }
    }

    public static double getMin(double... values) {
        return getLimit(false, values);
    }

    /**
     * Starts from the first value and folds the rest in with Math.max or Math.min.
     * getMax(Double.MIN_VALUE, 3, 5) returns 5, and a single argument is returned unchanged.
     */
    private static double getLimit(boolean getMax, double... values) {
        double compVal;
        if (values.length == 1) {
            compVal = values[0];
        } else {
            compVal = values[0];
            for (int i = 1; i < values.length; i++) {
                if (getMax) {
                    compVal = Math.max(compVal, values[i]);
                } else {
                    compVal = Math.min(compVal, values[i]);
                }
            }
        }
        return compVal;
    }

    /**
     * Durations are in milliseconds. MONTH is a fixed 31 days and YEAR a fixed 366 days, so they
     * match the longest calendar month and year rather than actual calendar boundaries. Some color
     * pairs share a value, such as BMI and fat, or systolic and muscle.
     */
    public static class ChartConstants {

        public static final long SECOND = 1000;
        public static final long MINUTE = SECOND * 60;
        public static final long HOUR = MINUTE * 60;
        public static final long DAY = HOUR * 24;
        public static final long WEEK = DAY * 7;
        public static final long MONTH = DAY * 31;
        public static final long YEAR = DAY * 366;

        public static final int COLOR_WEIGHT = Color.rgb(222, 73, 0);
        public static final int COLOR_BMI = Color.rgb(255, 9, 125);
        public static final int COLOR_BONE = Color.rgb(99, 96, 210);
        public static final int COLOR_FAT = Color.rgb(255, 9, 125);
        public static final int COLOR_MUSCLE = Color.rgb(13, 154, 159);
        public static final int COLOR_WATER = Color.rgb(107, 55, 13);
        public static final int COLOR_SYS = Color.rgb(13, 154, 159);
        public static final int COLOR_DIA = Color.rgb(107, 55, 13);
        public static final int COLOR_PULSE = Color.rgb(99, 96, 210);
        public static final int COLOR_GLUCOSE = Color.rgb(237, 31, 255);
        public static final int COLOR_FASTING = Color.rgb(168, 87, 92);
        public static final int COLOR_POST = Color.rgb(111, 93, 23);
        public static final int COLOR_CHOLESTEROL = Color.rgb(74, 140, 85);
        public static final int COLOR_TEMPERATURE = Color.rgb(13, 118, 210);
        public static final int COLOR_BPM = Color.rgb(187, 39, 207);
        public static final int COLOR_SPO2 = Color.rgb(247, 170, 15);
        public static final int COLOR_PI = Color.rgb(42, 176, 21);

    }

    /**
     * Called on every move of the line, after mCurrentLinePosition already holds the new fraction,
     * so getLinePosition returns the current value inside the callback.
     */
    public interface LineViewGestureListener {
        public void onLineMoved();
    }
}
