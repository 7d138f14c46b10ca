/*
 * Hosts an AChartEngine time chart in a RelativeLayout, with y-axis titles on both sides and an
 * overlay holding a draggable vertical line. Callers set the chart count and call addData once per
 * series before onResume. Its first call builds the renderer, series, titles and listeners, and
 * every call refits the axes and rebuilds the tick lists. Automatic x labels are off:
 * initTimeLabel precomputes tick dates at ten time scales, and updateTimeLabel labels those inside
 * the visible window on pan and zoom. One series index ties all per-series lists together, and
 * queries map the window midpoint or the line to the nearest data point.
 */
package hk.teldato.samico.fragment.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

@Deprecated
public class SamicoChart extends RelativeLayout {
    /**
     * Fraction of a series' y range added above and below it by onResume. A range of 50 to 100
     * gives an offset of 10 and an axis of 40 to 110, and a single point at y 50 gets 40 to 60.
     */
    private static final double mChartLineMarginOffset = 0.2;
    /**
     * Optional hooks run after an accepted pan or zoom and while the vertical line is dragged;
     * left null, nothing is notified.
     */
    public chartCallback mChartCallback;
    /**
     * One left and one right y-axis title per series, at the same index as the series, created on
     * the first onResume and shown or hidden by the visibility methods.
     */
    public ArrayList<TextView> mLeftTitle = new ArrayList<>(),
            mRightTitle = new ArrayList<>();
    /**
     * Durations in milliseconds, the unit of Date.getTime() and of the chart's x values; a month
     * counts as 31 days and a year as 366.
     */
    public static final double oneSecond = 1000.0;
    public static final double oneMinute = 60 * oneSecond;
    public static final double oneHour = 60 * oneMinute;
    public static final double oneDay = 24 * oneHour;
    public static final double oneWeek = 7 * oneDay;
    public static final double oneMonth = 31 * oneDay;
    public static final double oneYear = 366 * oneDay;
    /**
     * STATIC and MOVING are states of the dragged line; LEFT, RIGHT and INVISIBLE are states of a
     * series. MOVING and LEFT share the value 1, so series 0, recorded as MOVING, counts as
     * left-aligned wherever mChartState is compared.
     */
    public static final int STATIC = 0, MOVING = 1, LEFT = 1, RIGHT = 2, INVISIBLE = 0;

    /**
     * Selectors for getBeginOf: keep day and month, reset the day to 1, or reset both day and
     * month.
     */
    private static final int pBeginOfDay = 0, pBeginOfMonth = 1, pBeginOfYear = 2;

    // Parameter
    private int mNumberOfChart;
    /**
     * Per series, its points keyed by x, filled in addData; getValueAt, getCurrentMidPoint and
     * getIntersectionPoint read it by series index.
     */
    private ArrayList<SortedMap<Double, Double>> mDataSource = new ArrayList<>();

    // Chart
    private SamicoChartDrawView mLineView;
    /**
     * Null until the first onResume, which uses that to decide whether to build the chart and its
     * views.
     */
    private GraphicalView mChart;
    /**
     * Handed to the chart only when the first onResume creates it, so it must be set before that
     * call to take effect.
     */
    private GraphicalView.ChartDidDrawListener mChartDidDrawListener;
    private ArrayList<XYSeries> mTimeSeries = new ArrayList<>();
    private XYMultipleSeriesRenderer mRenderer;
    private ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<>();
    /**
     * Ten major and ten minor tick lists indexed by listID. onPause sets both to null and
     * initTimeLabel, run from onResume, creates them again, so label methods must not run between
     * those two calls.
     */
    private ArrayList<ArrayList<Date>> mAllMajorList = new ArrayList<>(9), mAllMinorList = new ArrayList<>(9);
    /**
     * Every tick date currently added as an x text label, so updateTimeLabel can remove them all
     * when it switches to another list.
     */
    private ArrayList<Date> mPresentTick = new ArrayList<>();
    /**
     * Smallest and largest x over all series, set by addSampleData; a pan or zoom past either one
     * triggers checkBound.
     */
    private double mAllMinX, mAllMaxX;
    /**
     * Last window that passed the zoom-out and bounds checks, restored when a later pan or zoom
     * fails them.
     */
    private Double mLastMinX, mLastMaxX;
    /**
     * Narrowest and widest x spans in milliseconds, set by initChart. The first goes to the
     * renderer; the second is enforced by checkZoomOutLimit and also sets how far the tick lists
     * reach.
     */
    private double mZoomInLimit, mZoomOutLimit;
    /**
     * True from a finger going down on the chart until every finger is lifted; while set, the line
     * overlay passes touches to the DrawViewListener base handling instead of moving the line.
     */
    private boolean mChartMoving = false;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    /**
     * Line position as a fraction of the overlay's width, 0.5 being the centre, and whether the
     * line is being dragged (STATIC or MOVING).
     */
    private double mCurrentLinePosition, mCurrentLineState;
    /**
     * SimpleDateFormat pattern for the major labels of the list in use.
     */
    private String mCurrentLabelFormat;
    /**
     * Index of the list in use, with -1 forcing a rebuild, and the first and last minor and major
     * tick indexes currently labelled in it; updateVisibleTimeLabel widens this range outward.
     */
    private int mCurrentListID, mCurrentFirstMinorTickIndex, mCurrentLastMinorTickIndex,
            mCurrentFirstMajorTickIndex, mCurrentLastMajorTickIndex;

    /**
     * Per series: its visibility and side, and the line colour its caller set, which
     * setChartVisibleForce puts back after the series was made transparent.
     */
    private ArrayList<Integer> mChartState = new ArrayList<>(), mChartColor = new ArrayList<>();
    /**
     * One entry per addData call, in call order; its position becomes the series index.
     */
    private ArrayList<initMethod> mInitMethods = new ArrayList<>();
    private ArrayList<String> mChartYTitle = new ArrayList<>();

    private Activity mActivity;

    /**
     * Switches to minute-scale zoom limits, a two-minute first window, 15-second ticks and a start
     * pulled 3 seconds earlier in setXRange.
     */
    private boolean isOximeterSession = false;

    /**
     * The context is cast to Activity, so each constructor throws ClassCastException for any other
     * kind of context.
     */
    public SamicoChart(Context context, AttributeSet atr){
        super(context, atr);
        mActivity = (Activity) context;
    }

    public SamicoChart(Context context){
        super(context);
        mActivity = (Activity) context;
    }

    /**
     * Same as the one-argument form, but also chooses the oximeter time scales.
     */
    public SamicoChart(Context context, boolean isOximeterSession){
        super(context);
        mActivity = (Activity) context;
        this.isOximeterSession = isOximeterSession;
    }

    /**
     * Needs the chart built by onResume; before that mChart is null.
     */
    public void repaint(){
        mChart.repaint();
    }

    /**
     * Number of y scales given to the renderer and the upper bound of initTimeLabel's series
     * search; must be set before the first onResume.
     */
    public void setNumberOfChart(int num){
        mNumberOfChart = num;
    }

    /**
     * Drops the tick lists and asks the runtime for a garbage collection. The chart itself is
     * kept, so the next onResume only refreshes it.
     */
    public void onPause(){
        mAllMajorList = null;
        mAllMinorList = null;
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * onResume sets this to 0 so only the custom text labels show, and a later onResume resets it
     * again.
     */
    public void forceSetXLabels(int num){
        mRenderer.setXLabels(num);
    }

    /**
     * Builds the multi-series renderer from the registered methods. For each index the method
     * first creates the series and its state, then styles the series renderer, whose colour the
     * wrapper records before it is read back here. Only series 0 and 1 start coloured; the rest
     * are transparent, matching their INVISIBLE state.
     */
    private void initChart() {
        // Each series index is also used as a scale index below, so mNumberOfChart must be at
        // least the number of addData calls.
        mRenderer = new XYMultipleSeriesRenderer(mNumberOfChart);// Must use number of chart.

        int sum = mInitMethods.size();
        for (int i = 0; i < sum; i++) {
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            mInitMethods.get(i).initChart(i);
            mInitMethods.get(i).setRendererProperty(renderer);
            switch(i){
                case 0:
                case 1:
                    renderer.setColor(mChartColor.get(i));
                    break;
                default:
                    renderer.setColor(Color.TRANSPARENT);
                    break;
            }
            mRenderer.addSeriesRenderer(renderer);
            mRenderers.add(renderer);
        }
        mRenderer.setPanEnabled(true, false);
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setShowLegend(false);
        mRenderer.setApplyBackgroundColor(true);
        // Label size grows faster than the display's scaled density: at a density of 2 it is 11 ×
        // 2^1.4, about 29.
        float textSize = (float) (11.f * Math.pow(mActivity.getResources().getDisplayMetrics().scaledDensity, 1.4));
        mRenderer.setLabelsTextSize(textSize);
        mRenderer.setMarginsColor(Color.GRAY);
        // AChartEngine margins run top, left, bottom, right; the line overlay reads the top and
        // bottom entries to fit the line between them.
        mRenderer.setMargins(new int[]{0, 0, 10, 0});
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setAxisTitleTextSize(24);
        mRenderer.setLabelsColor(Color.BLACK);
        // Shifts the y labels by half their text size, -14.5 at the size of 29 above.
        mRenderer.setYLabelsVerticalPadding(-textSize / 2);
        mRenderer.setYLabelsPadding(-5);
        mRenderer.setXLabelsColor(Color.WHITE);
        // Replaces the black axes colour set a few lines earlier; the later call wins.
        mRenderer.setAxesColor(Color.WHITE);
        mRenderer.setAntialiasing(true);
        mRenderer.setClickEnabled(false);
        mRenderer.setInScroll(true);
        // Second pass over the series. Series 0 gets its axis on the left and all others on the
        // right, and only 0 and 1 show y labels.
        for (int i = 0; i < sum; i++) {
            mRenderer.setYAxisAlign(i == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT, i);
            mRenderer.setYLabelsAlign(i == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT, i);
            mRenderer.setYLabelsColor(i, i == 0 || i == 1 ? Color.BLACK : Color.TRANSPARENT);
            mInitMethods.get(i).setMultipleSeriesRendererProperty(mRenderer);
            mInitMethods.get(i).setTimeSeries(mTimeSeries.get(i));
        }

        // Oximeter zoom runs from 1 minute to 3 hours; otherwise it runs from 1 hour to 3 × 366
        // days, which is 1098 days.
        if(isOximeterSession){
            mZoomInLimit = oneMinute ;
            mZoomOutLimit = 180 * oneMinute;
        } else {
            mZoomInLimit = oneHour;
            mZoomOutLimit = oneYear * 3;
        }
    }

    /**
     * Registers one series without touching the chart; its points are only read when onResume
     * first builds the chart. The lists are captured by reference, so changes made before then are
     * seen, and value must be at least as long as date. A null list registers nothing, leaving
     * titles and methods unchanged.
     */
    public void addData(final ArrayList<Double> date, final ArrayList<Double> value, final initMethod m, String chartYTitle){
        if(date == null || value == null)return;
        final initMethod tempMethod = new initMethod(){
            // Creates series i on y scale i and appends it, so mTimeSeries and mChartState indexes
            // follow call order. Series 0 starts as MOVING (left), series 1 as RIGHT, and the rest
            // as INVISIBLE.
            @Override
            public void initChart(int i){
                final XYSeries timeSeries = new XYSeries("Sample Data" + i, i);
                mDataset.addSeries(timeSeries);
                mTimeSeries.add(timeSeries);
                switch(i){
                    case 0:
                        mChartState.add(SamicoChart.MOVING);
                        break;
                    case 1:
                        mChartState.add(SamicoChart.RIGHT);
                        break;
                    default:
                        mChartState.add(SamicoChart.INVISIBLE);
                        break;
                }
            }
            // Copies the points into series i. An empty list gets one point at (0, 0) so that min
            // and max x exist, and initTimeLabel skips such a series when it looks for a time
            // base. The stored map spans the series' whole x range.
            @Override
            public void addData(int i) {
                final XYSeries timeSeries = mTimeSeries.get(i);
                int sum = date.size();
                for (int k = 0; k < sum; k++) {
                    timeSeries.add(date.get(k), value.get(k));
                }
                if(sum == 0)timeSeries.add(0.0, 0.0);
                SortedMap<Double, Double> dataSource;
                dataSource = timeSeries.getRange( timeSeries.getMinX(), timeSeries.getMaxX(), true);
                mDataSource.add(dataSource);
            }

            @Override
            public void setRendererProperty(XYSeriesRenderer renderer){
                // Lets the caller style the renderer, then records the resulting colour at this
                // series' index for initChart and setChartVisibleForce.
                m.setRendererProperty(renderer);
                mChartColor.add( renderer.getColor() );
            }

            @Override
            public void setMultipleSeriesRendererProperty(XYMultipleSeriesRenderer renderer){
                m.setMultipleSeriesRendererProperty(renderer);
            }

            @Override
            public void setTimeSeries(XYSeries timeSeries){
                m.setTimeSeries(timeSeries);
            }

            @Override
            public Double[] setYAxisLimit(){
                return m.setYAxisLimit();
            }
        };
        // Titles and methods grow together, so title i belongs to series i.
        mChartYTitle.add(chartYTitle);
        mInitMethods.add(tempMethod);
    }

    /**
     * Fills every series, then takes the overall x extent; this needs at least one registered
     * series, since it starts from mTimeSeries.get(0).
     */
    private void addSampleData(){
        int sum = mInitMethods.size();
        for(int i = 0 ; i < sum ; i ++){
            mInitMethods.get(i).addData(i);
        }
        // Example: series x ranges of 100 to 500 and 50 to 300 give mAllMinX 50 and mAllMaxX 500.
        mAllMaxX = mTimeSeries.get(0).getMaxX();
        mAllMinX = mTimeSeries.get(0).getMinX();
        for(int i = 1 ; i < sum ; i ++){
            if(mTimeSeries.get(i).getMaxX() > mAllMaxX){
                mAllMaxX = mTimeSeries.get(i).getMaxX();
            }
            if(mTimeSeries.get(i).getMinX() < mAllMinX){
                mAllMinX = mTimeSeries.get(i).getMinX();
            }
        }
    }

    /**
     * Wraps the caller's listener. It reaches the chart only if called before the first onResume;
     * a call after that leaves the chart's listener as it was.
     */
    public void addChartDidDrawListener(final GraphicalView.ChartDidDrawListener m) {
        mChartDidDrawListener = new GraphicalView.ChartDidDrawListener(){
            @Override
            public void didDraw() {
                m.didDraw();
            }
        };
    }

    /**
     * Window bounds in milliseconds, truncated to long.
     */
    public long getXMax(){
        return (long) mRenderer.getXAxisMax();
    }
    public long getXMin(){
        return (long) mRenderer.getXAxisMin();
    }

    /**
     * Renders v into an RGB_565 bitmap, which has no alpha channel, at its current width and
     * height. The view must already have a nonzero size, as Bitmap.createBitmap rejects zero.
     */
    public static Bitmap loadBitmapFromView(View v){
        if (v.getMeasuredHeight() <= 0) {
            v.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        Bitmap b = Bitmap.createBitmap( v.getWidth() , v.getHeight() , Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        // Lays the view out at its own current bounds so that draw runs on a laid-out view.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    /**
     * Hides the line overlay during the capture so the vertical line is not in the image, then
     * shows it again.
     */
    public Bitmap getBitmap(){
        mLineView.setVisibility(View.GONE);
        Bitmap b = loadBitmapFromView(this);
        mLineView.setVisibility(View.VISIBLE);
        return b;
    }

    /**
     * The first call builds the chart, listeners and titles; later calls just repaint and fire
     * didDraw. Every call then refits the y axes, moves the x window around the latest data and
     * rebuilds the tick lists and labels, while the overlay is made only once. setNumberOfChart
     * and addData must come first.
     */
    public void onResume(){
        if (mChart == null) {
            initChart();
            addSampleData();
            mChart = ChartFactory.getTimeChartView(mActivity, mDataset, mRenderer, "HH:mm");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            mChart.addChartDidDrawListener(mChartDidDrawListener);
            // After a pan, labels one more tick on each side and runs checkBound when the window
            // passes the data extent. An exception anywhere inside is dropped and skips the
            // callback.
            mChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                    try{
                        updateVisibleTimeLabel();
                        if (mRenderer.getXAxisMax() > mAllMaxX || mRenderer.getXAxisMin() < mAllMinX) {
                            checkBound();
                        }
                        if(mChartCallback != null){
                            mChartCallback.panApplied();
                        }
                    }catch(Exception e){
                    }
                }
            });
            mChart.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    // checkZoomOutLimit reverts a zoom wider than the limit and returns false,
                    // which skips every step below.
                    if (checkZoomOutLimit()) {
                        try{
                            updateTimeLabel();
                            // Called twice, so each zoom labels two more ticks of each kind on
                            // each side of the labelled range.
                            updateVisibleTimeLabel();
                            updateVisibleTimeLabel();
                            if (mRenderer.getXAxisMax() > mAllMaxX || mRenderer.getXAxisMin() < mAllMinX) {
                                checkBound();
                            }
                            if(mChartCallback != null){
                                mChartCallback.zoomApplied(e);
                            }
                        }catch(Exception error){
                        }
                    }
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);
            // Tracks whether a finger is on the chart, for the line overlay's touch handler.
            mChart.addOnTouchListener(new GraphicalView.TouchListener(){
                @Override
                public void onFingerDown(){
                    mChartMoving = true;
                }
                @Override
                public void onAllFingerUp(){
                    mChartMoving = false;
                }
            });
            // Added first, so the title views and the line overlay added later lie above it.
            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);// Keep graph in the center
            addView(mChart, params);
            //* Draw Left Side
            setBackgroundColor(Color.WHITE);
            int sum = mChartYTitle.size();
            for(int i = 0 ; i < sum ;i ++){
                // Title size is 5 × density^1.3, about 12.3 at a density of 2, passed to
                // setTextSize in scaled pixels.
                float textSize = (float) (5.f * Math.pow( mActivity.getResources().getDisplayMetrics().scaledDensity,1.3) );
                TextView leftTitle = new TextView(mActivity);
                LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                leftTitle.setText(mChartYTitle.get(i));
                leftTitle.setTextSize(textSize);
                leftTitle.setTextColor(Color.BLACK);
                leftTitle.setVisibility(View.INVISIBLE);
                leftTitle.setLines(1);
                addView(leftTitle, params1);
                mLeftTitle.add(leftTitle);

                //* Draw Right Side
                TextView rightTitle = new TextView(mActivity);
                LayoutParams params2 = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightTitle.setText(mChartYTitle.get(i));
                rightTitle.setTextSize(textSize);
                rightTitle.setTextColor(Color.BLACK);
                rightTitle.setVisibility(View.INVISIBLE);
                rightTitle.setLines(1);
                addView(rightTitle, params2);
                mRightTitle.add(rightTitle);
                // Only the sides in use at the start show a title: series 0's on the left and
                // series 1's on the right, matching their initial states.
                if(i==0){
                    //* Draw static title
                    leftTitle.setVisibility(View.VISIBLE);
                } else if(i == 1){
                    rightTitle.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Repaint and didDraw run before the axes below are recomputed.
            mChart.repaint();
            mChart.didDraw();
        }

        // Example: x values 10, 20 and 30 give 20 for that series, and the largest such value over
        // all series becomes the window centre.
        double xMax = 0;
        int sum = mTimeSeries.size();
        for(int i = 0; i < sum ; i ++) {
            Double[] limit = mInitMethods.get(i).setYAxisLimit();

            XYSeries thisSeries = mTimeSeries.get(i);
            // The second-to-last x is used, clamped to index 0 when there is only one point.
            int temp = thisSeries.getItemCount()-2;
            if(temp < 0)temp = 0;
            xMax = Math.max(xMax, thisSeries.getX(temp));
            // A single point gets a y axis of ±20% of its value, so 50 gives 40 to 60, and is
            // drawn as a filled circle. The point size is set on the shared renderer.
            if (thisSeries.getItemCount() == 1) {
                double y = thisSeries.getY(0);
                mRenderer.setYAxisMax( y + (y * mChartLineMarginOffset ), i);
                mRenderer.setYAxisMin( y - (y * mChartLineMarginOffset ), i);
                mRenderer.setPointSize(20f);
                mRenderers.get(i).setFillPoints(true);
                mRenderers.get(i).setPointStyle(PointStyle.CIRCLE);
            }else{
                double yMax, yMin;
                // The caller's limit is {max, min} and is used only when both entries differ from
                // -1; {200, 0} gives an offset of 40 and an axis of -40 to 240.
                if(limit != null && limit[0] != -1 && limit[1] != -1) {
                    yMax = limit[0];
                    yMin = limit[1];
                }else {
                    yMax = thisSeries.getMaxY();
                    yMin = thisSeries.getMinY();
                }
                double offset = (yMax - yMin) * mChartLineMarginOffset;
                mRenderer.setYAxisMax(yMax + offset, i);
                mRenderer.setYAxisMin(yMin - offset, i);
            }
        }
        // The oximeter window is 2 minutes wide, which selects tick list 0; otherwise it is 2
        // weeks wide, which selects list 7.
        if(isOximeterSession){
            mRenderer.setXAxisMin(xMax - oneMinute);
            mRenderer.setXAxisMax(xMax + oneMinute);
        }else {
            mRenderer.setXAxisMin(xMax - oneWeek);// 1 week range (Initial set)
            mRenderer.setXAxisMax(xMax + oneWeek);// 1 week range
        }
        // Narrowest span, with automatic x labels off so only the custom tick labels appear.
        mRenderer.setZoomInLimitX(mZoomInLimit);
        mRenderer.setXLabels(0);
        // -1 makes updateTimeLabel rebuild labels whatever the span, and skip removing the
        // previous ones.
        mCurrentListID = -1;
        // The tick lists must exist before updateTimeLabel reads them.
        initTimeLabel();
        updateTimeLabel();
        // The overlay fills the layout above the chart and title views, and is created only once.
        if(mLineView == null) {
            mLineView = new SamicoChartDrawView(mActivity);
            mLineView.setListener(new SamicoChartDrawView.DrawViewListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean toggle = false;
                    // While the chart is being panned or zoomed, the line stays put and the event
                    // goes to the base handling.
                    if (mChartMoving) {
                        toggle = super.onTouch(v, event);
                    } else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The line is grabbed only within 4% of the width on either side.
                                // At width 1000 and position 0.5, a touch between x 460 and 540,
                                // exclusive, starts a drag and claims the event.
                                float touchSize = v.getWidth() * 0.04f;
                                double normalizePosition = (mCurrentLinePosition * v.getWidth());
                                try {
                                    if (normalizePosition > (event.getX() - touchSize) && normalizePosition < (event.getX() + touchSize)) {
                                        mCurrentLineState = MOVING;
                                        toggle = true;
                                    } else {
                                        mCurrentLineState = STATIC;
                                    }
                                } catch (Exception e) {
                                    mCurrentLineState = STATIC;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Stores the final position as a fraction, which
                                // getIntersectionPoint uses.
                                if (mCurrentLineState == MOVING) {
                                    mCurrentLinePosition = (event.getX() / v.getWidth());
                                    mCurrentLineState = STATIC;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (mCurrentLineState == MOVING) {
                                    // Move path
                                    Path path = mLineView.getPath();
                                    path.reset();
                                    // Redraws the line at the finger's x, from the top margin to
                                    // the view's height less the bottom margin, then reports the
                                    // move.
                                    path.moveTo(event.getX(), mRenderer.getMargins()[0]);
                                    path.lineTo(event.getX(), mLineView.getHeight() - mRenderer.getMargins()[2]);
                                    mLineView.drawPath(path);
                                    mCurrentLinePosition = (event.getX() / v.getWidth());
                                    if (mChartCallback != null) {
                                        mChartCallback.lineMoved();
                                    }
                                }
                                break;
                        }
                    }
                    // True only when this handler claims the event.
                    return toggle;
                }
                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh){
                    Path path = mLineView.getPath();
                    path.reset();
                    // Re-centres the path at half the new width; mCurrentLinePosition is not
                    // changed here.
                    path.moveTo( w / 2 , mRenderer.getMargins()[0]);
                    path.lineTo(w / 2, h - mRenderer.getMargins()[2]);
                }
            });

            LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            addView(mLineView, params2);
            ViewTreeObserver vto = mLineView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout(){
                    // Runs once, after the first layout, to match the centred path, then removes
                    // itself so later layouts keep the user's position.
                    mCurrentLinePosition = .5;
                    ViewTreeObserver vto = mLineView.getViewTreeObserver();
                    vto.removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Restyles the chart for export: white background, transparent margins, black labels and axes,
     * a legend, a bottom margin of 50 and padding of 20 on each side. onResume must have run
     * first, since mRenderer is built there.
     */
    public void setBitmapLayout() throws Exception{
        //* Setting Setting and Layout
        mRenderer.setBackgroundColor(Color.WHITE);
        mRenderer.setMarginsColor( Color.TRANSPARENT );
        mRenderer.setXLabelsColor(Color.BLACK);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setShowLegend(true);
        // Legend size is 8 × density^1.3, about 19.7 at a density of 2.
        float textSize = (float) (8.f * Math.pow( mActivity.getResources().getDisplayMetrics().scaledDensity,1.3) );
        mRenderer.setLegendTextSize(textSize);
        mRenderer.setMargins(new int[]{0, 0, 50, 0});

        this.setBackgroundColor(Color.WHITE);
        this.setPadding(20, 20, 20, 20);
    }

    /**
     * Sets the window from range[0] to range[1], pulling the start 3 seconds earlier in oximeter
     * sessions, then labels every tick of the list already in use. The list is not rechosen for
     * the new span, and the chart must already be built by onResume.
     */
    public void setXRange(Date[] range){
        if(isOximeterSession){
            mRenderer.setXAxisMin(range[0].getTime() - 3000.0 );
        }else{
            mRenderer.setXAxisMin(range[0].getTime() );
        }

        mRenderer.setXAxisMax(range[1].getTime() );
        updateAllTimeLabel(null);
        mChart.repaint();
    }

    /**
     * Returns the state list itself, with one LEFT, RIGHT or INVISIBLE entry per series, so
     * changing it changes the chart's own state.
     */
    public ArrayList<Integer> getVisibleChartIndex(){
        return mChartState;
    }

    /**
     * Returns true when the series changed state.
     */
    public boolean toggleChart(int index){
        return (mChartState.get(index) == INVISIBLE) ? setChartVisible(index) : setChartInvisible(index);
    }

    /**
     * Hides both titles and makes the series' y labels and line transparent, without checking how
     * many series stay visible.
     */
    public void setChartInvisibleForce(int index){
        mLeftTitle.get(index).setVisibility(View.INVISIBLE);
        mRightTitle.get(index).setVisibility(View.INVISIBLE);
        XYSeriesRenderer thisRenderer = mRenderer.getSeriesRendererAt(index);
        mChartState.set(index, SamicoChart.INVISIBLE);
        mRenderer.setYLabelsColor(index, Color.TRANSPARENT);
        thisRenderer.setColor(Color.TRANSPARENT);
    }

    /**
     * Refuses when fewer than two series are visible, so this method never hides the last visible
     * one. With states LEFT, INVISIBLE, INVISIBLE, hiding series 0 returns false.
     */
    public boolean setChartInvisible(int index) {
        boolean toggle = false;
        if (mChartState.get(index) == INVISIBLE) {
            toggle = false;// Already invisible (do nothing)
        } else if(checkChartState()<2){
            toggle = false;// Minimum number of visible charts reached
        } else {
            setChartInvisibleForce(index);
            toggle = true;
        }
        return toggle;
    }

    /**
     * Puts the axis and y labels on the given side, records that side as the state, shows the
     * title and labels only when bShowAxis is true, and restores the caller's line colour.
     */
    public void setChartVisibleForce(int index, Paint.Align align, boolean bShowAxis){
        XYSeriesRenderer thisRenderer = mRenderer.getSeriesRendererAt(index);
        mRenderer.setYAxisAlign(align, index);
        mRenderer.setYLabelsAlign(align, index);
        if(align == Paint.Align.RIGHT){
            mChartState.set(index, SamicoChart.RIGHT);
            mRightTitle.get(index).setVisibility( bShowAxis ? View.VISIBLE : View.INVISIBLE);
            mRenderer.setYLabelsColor(index, bShowAxis?Color.BLACK : Color.TRANSPARENT);
        } else {
            mChartState.set(index, SamicoChart.LEFT);
            mLeftTitle.get(index).setVisibility( bShowAxis?View.VISIBLE:View.INVISIBLE);
            mRenderer.setYLabelsColor(index, bShowAxis?Color.BLACK: Color.TRANSPARENT);
        }
        thisRenderer.setColor(mChartColor.get(index));
    }

    /**
     * Places a hidden series on the left if no series holds LEFT (series 0's initial MOVING counts
     * as LEFT); otherwise it places it on the right if no series holds RIGHT.
     */
    public boolean setChartVisible(int index) {
        boolean toggle = false;
        if (mChartState.get(index) != INVISIBLE) {
            toggle = false;
        } else {
            boolean bLeft = true;
            boolean bRight = true;
            int sum = mChartState.size();
            for (int i = 0; i < sum; i++) {
                if (mChartState.get(i) == SamicoChart.LEFT) {
                    bLeft = false;
                }
                if (mChartState.get(i) == SamicoChart.RIGHT) {
                    bRight = false;
                }
            }
            if (bLeft) {
                setChartVisibleForce(index,Paint.Align.LEFT, true);
            } else if (bRight) {
                setChartVisibleForce(index,Paint.Align.RIGHT, true);
            }
            toggle = true;
        }
        return toggle;
    }

    /**
     * Number of series that are not INVISIBLE.
     */
    private int checkChartState(){
        int count = 0;
        int sum = mChartState.size();
        for(int i = 0 ; i < sum ; i ++){
            if(mChartState.get(i)!=INVISIBLE)count++;
        }
        return count;
    }

    /**
     * Rejects a window wider than mZoomOutLimit by restoring the last accepted one; otherwise it
     * accepts the window and stores it. For example, outside oximeter sessions a 1200-day window
     * exceeds 1098 days and is undone.
     */
    private boolean checkZoomOutLimit() {
        boolean toggle = false;
        if ((mRenderer.getXAxisMax() - mRenderer.getXAxisMin()) > mZoomOutLimit) {
            mRenderer.setXAxisMax(mLastMaxX);
            mRenderer.setXAxisMin(mLastMinX);
            toggle = false;
        } else {
            mLastMaxX = mRenderer.getXAxisMax();
            mLastMinX = mRenderer.getXAxisMin();
            toggle = true;
        }
        return toggle;
    }

    /**
     * Adds a text label for every tick of the list in use: minor ticks get empty text and major
     * ticks the formatted date.
     */
    private void updateAllTimeLabel(Date[] range) {
        ArrayList<Date> thisMajorList = mAllMajorList.get(mCurrentListID);
        ArrayList<Date> thisMinorList = mAllMinorList.get(mCurrentListID);
        Date thisTick;
        SimpleDateFormat format = new SimpleDateFormat(mCurrentLabelFormat);
        for (Date date : thisMinorList) {
            thisTick = date;
            mRenderer.addXTextLabel(thisTick.getTime(), "");
            mPresentTick.add(thisTick);
        }
        for (Date date : thisMajorList) {
            thisTick = date;
            mRenderer.addXTextLabel(thisTick.getTime(), format.format(thisTick));
            mPresentTick.add(thisTick);
        }
    }

    /**
     * Widens the labelled range by one tick on each side, for minor and major ticks separately,
     * without removing any. Exceptions are left to the pan and zoom listeners, which drop them.
     */
    public void updateVisibleTimeLabel() throws Exception{
        // A list with no major ticks has nothing to extend.
        if(mAllMajorList.get(mCurrentListID).size() == 0){
            return;
        }
        ArrayList<Date> thisMajorList = mAllMajorList.get(mCurrentListID);
        ArrayList<Date> thisMinorList = mAllMinorList.get(mCurrentListID);
        Date thisTick;
        SimpleDateFormat format = new SimpleDateFormat(mCurrentLabelFormat);
        // Remove Previous Xlabels(done in updateTimeLabel)
        if (mAllMinorList.get(mCurrentListID).size() != 0 || mCurrentListID == 0 || mCurrentListID == 9 || mCurrentListID == 10) {
            // Minor indexes use post-decrement and post-increment, so each call labels the tick at
            // the stored index and then moves it; a last index of 7 labels tick 7 and leaves 8.
            // The lower side is skipped for lists 0, 9 and 10, and the upper side for list 0. The
            // enclosing check needs minor ticks or list 0, 9 or 10, so list 8, whose minor list is
            // empty, is not extended.
            if (mCurrentFirstMinorTickIndex != 0 && mCurrentListID != 0 && mCurrentListID != 9 && mCurrentListID != 10) {
                thisTick = thisMinorList.get(mCurrentFirstMinorTickIndex--);
                mRenderer.addXTextLabel(thisTick.getTime(), "");
                mPresentTick.add(thisTick);
            }
            if (mCurrentLastMinorTickIndex < mAllMinorList.get(mCurrentListID).size() && mCurrentListID != 0) {
                thisTick = thisMinorList.get(mCurrentLastMinorTickIndex++);
                mRenderer.addXTextLabel(thisTick.getTime(), "");
                mPresentTick.add(thisTick);
            }
            // Major indexes move first and label after: a first index of 3 becomes 2 and labels
            // tick 2, and a last index of 4 becomes 5 and labels tick 5.
            if (mCurrentFirstMajorTickIndex != 0) {
                thisTick = thisMajorList.get(--mCurrentFirstMajorTickIndex);
                mRenderer.addXTextLabel(thisTick.getTime(), format.format(thisTick));
                mPresentTick.add(thisTick);
            }
            if (mCurrentLastMajorTickIndex < mAllMajorList.get(mCurrentListID).size()) {
                thisTick = thisMajorList.get(++mCurrentLastMajorTickIndex);
                mRenderer.addXTextLabel(thisTick.getTime(), format.format(thisTick));
                mPresentTick.add(thisTick);
            }
        }
    }

    /**
     * Chooses a tick list from the visible span. Only when the list differs from the current one,
     * or the current one is -1, does it remove earlier labels and label the new list's ticks that
     * fall strictly inside the window. It records the first and last labelled index of each kind
     * for updateVisibleTimeLabel and sets the x title to the unit name.
     */
    public void updateTimeLabel () {
        double xMin = mRenderer.getXAxisMin();
        double xMax = mRenderer.getXAxisMax();
        double interval = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
        int listID;
        String labelFormat = "";
        String title = "";
        // Thresholds map the visible span to a tick list. Example: a 90-minute window gives listID
        // 1 with 15-minute ticks; 2 weeks gives 7. listID 6 is never chosen.
        if (interval < 5 * oneMinute) {
            listID = 0;
        } else if (interval < 2 * oneHour ) {
            listID = 1;
        } else if (interval < 4 * oneHour) {
            listID = 2;
        } else if (interval < 12 * oneHour) {
            listID = 3;
        } else if (interval < oneDay ) {
            listID = 4;
        } else if (interval < oneDay*3) {
            listID = 5;
        } else if (interval < oneMonth) {
            listID = 7;
        } else if (interval < oneYear) {
            listID = 8;
        } else {
            listID = 9;
        }
        if (listID != mCurrentListID || mCurrentListID == -1) {
            double majorTickInterval = 0, minorTickInterval = 0;
            // The 15-second spacing grows with the span: a 2-minute window gives ceil(2) = 2 and
            // 30-second steps. These intervals only feed the jumpFlag division below; the stored
            // list keeps its 15-second ticks.
            if (listID == 0 && isOximeterSession) {
                title = "Second";
                mCurrentLabelFormat = "HH:mm:ss";
                majorTickInterval = 15 * oneSecond;
                minorTickInterval = 15 * oneSecond;
                if (interval > oneMinute) {
                    int val = (int) Math.ceil(interval/oneMinute);
                    majorTickInterval *= val;
                    minorTickInterval *= val;
                }
            } else if (listID == 1) {
                title = "Hour";
                mCurrentLabelFormat = "HH:mm";
                majorTickInterval = 15 * oneMinute;
                minorTickInterval = 15 * oneMinute;
            } else if (listID == 2) {
                title = "Hour";
                mCurrentLabelFormat = "HH:mm";
                majorTickInterval = 1 * oneHour;
                minorTickInterval = .5 * oneHour;
            } else if (listID == 3) {
                title = "Hour";
                mCurrentLabelFormat = "HH:mm";
                majorTickInterval = 3 * oneHour;
                minorTickInterval = 1 * oneHour;
            } else if (listID == 4) {
                title = "Hour";
                mCurrentLabelFormat = "HH:mm";
                majorTickInterval = 6 * oneHour;
                minorTickInterval = 1 * oneHour;
            } else if (listID == 5) {
                title = "Day";
                mCurrentLabelFormat = "dd";
                majorTickInterval = 1 * oneDay;
                minorTickInterval = 6 * oneHour;
            } else if (listID == 7) {
                // Lists 7 to 9 leave both intervals at 0; they are divided by only in the listID
                // <= 5 branches below.
                title = "Day";
                mCurrentLabelFormat = "dd";
            } else if (listID == 8) {
                title = "Month";
                mCurrentLabelFormat = "MM";
            } else {// listID == 9, or 0 outside oximeter sessions
                title = "Year";
                mCurrentLabelFormat = "yyyy";
            }
            labelFormat = mCurrentLabelFormat;
            // List 7's window is widened by 2 days on each side, so ticks just outside the visible
            // days are labelled too.
            if (listID == 7)
            {
                xMin = xMin - 2 * oneDay ;
                xMax = xMax + 2 * oneDay ;
            }
            Date xMinDate = new Date((long) xMin);
            Date xMaxDate = new Date((long) xMax);
            // Skipped on the first build after onResume, when mCurrentListID is -1.
            if (mCurrentListID != -1) {
                int sum = mPresentTick.size();
                for (int i = 0; i < sum; i++) {
                    mRenderer.removeXTextLabel(mPresentTick.get(i).getTime());
                }
                mPresentTick = new ArrayList<Date>();
            }
            Date thisTick;
            // Calculate from beginning --> end
            boolean tickMarkFlag = true;

            //** Minor
            int sum = mAllMinorList.get(listID).size();
            // For lists up to 5, the scan starts past ticks before the window's start of day:
            // jumpFlag is the time from the list's first tick divided by the tick interval. With
            // 30-minute minor ticks and a first tick 240 hours earlier, the scan starts at index
            // 480.
            int jumpFlag = 0;
            if (listID <= 5) {
                jumpFlag = (int) ((getBeginOf(xMinDate, pBeginOfDay).getTime().getTime() - mAllMinorList.get(listID).get(0).getTime()) / minorTickInterval);
                jumpFlag = Math.max(jumpFlag, 0);
            }
            Log.d("SamicoChart", listID+"");
            for (int i = jumpFlag ; i < sum; i++) {
                thisTick = mAllMinorList.get(listID).get(i);
                // Date.after and before are strict, so a tick exactly on either window edge is not
                // labelled.
                if (thisTick.after(xMinDate) && thisTick.before(xMaxDate)) {
                    if (tickMarkFlag) {
                        mCurrentFirstMinorTickIndex = i;
                        tickMarkFlag = false;
                    }
                    mRenderer.addXTextLabel(thisTick.getTime(), "");
                    mPresentTick.add(thisTick);
                    mCurrentLastMinorTickIndex = i;
                }
                // Once a tick has been labelled, the first unlabelled tick after it ends the scan.
                if (!tickMarkFlag && mCurrentLastMinorTickIndex != i) {
                    break;
                }
            }
            //** Major
            tickMarkFlag = true;
            sum = mAllMajorList.get(listID).size();
            jumpFlag = 0;
            if (listID <= 5) {
                // Clamped at 0 as in the minor loop, for a window that starts before the list.
                jumpFlag = (int) ((getBeginOf(xMinDate, pBeginOfDay).getTime().getTime() - mAllMajorList.get(listID).get(0).getTime()) / majorTickInterval);
                jumpFlag = Math.max(jumpFlag, 0);
            }
            Log.d("SamicoChart", listID+"");
            for (int i = jumpFlag ; i < sum; i++) {
                thisTick = mAllMajorList.get(listID).get(i);
                if (thisTick.after(xMinDate) && thisTick.before(xMaxDate)) {
                    Log.d("chart", thisTick+"");
                    if (tickMarkFlag) {
                        mCurrentFirstMajorTickIndex = i;
                        tickMarkFlag = false;
                    }
                    mRenderer.addXTextLabel(thisTick.getTime(), new SimpleDateFormat(labelFormat).format(thisTick));
                    mPresentTick.add(thisTick);
                    mCurrentLastMajorTickIndex = i;
                }
                if (!tickMarkFlag && mCurrentLastMajorTickIndex != i) {
                    break;
                }
            }
            // The axis title names the unit of the list, such as "Hour" for lists 1 to 4.
            mRenderer.setXTitle(title);
        }
        // Stored even when unchanged, so the next call rebuilds only when the span crosses a
        // threshold.
        mCurrentListID = listID;
    }

    // Creates mAllMajorList & mAllMinorList
    private void initTimeLabel(){
        // Uses the first series that is not an empty placeholder, meaning a single point at x 0.
        // If series 0 was empty and series 1 has data, series 1 sets the time base; the search
        // goes no further than index mNumberOfChart - 1.
        XYSeries timeSeries = mTimeSeries.get(0);
        for(int i = 1 ; i < mNumberOfChart ; i ++ ){
            if(timeSeries.getItemCount() == 1 && timeSeries.getX(0) == 0) {
                timeSeries = mTimeSeries.get(i);
            }else{
                break;
            }
        }
        // Ticks reach from the base's minimum x less half the zoom-out limit to its maximum x plus
        // half of it: 549 days on each side outside oximeter sessions, and 90 minutes in them.
        double toTime = timeSeries.getMaxX();
        Log.d("time label", "to time: "+ new Date((long)toTime) );
        // Builds ten tick lists, indexed by the same listID that updateTimeLabel picks from the
        // visible interval; index 6 is built but never selected there, and index 0 only gets
        // second-level spacing in oximeter sessions.
        for(int i = 0 ; i < 10 ; i ++) {
            ArrayList<Date> majorList = new ArrayList<Date>(50);
            ArrayList<Date> minorList = new ArrayList<Date>(50);
            double majorTickInterval = 0, minorTickInterval = 0;
            double date = timeSeries.getMinX() - mZoomOutLimit / 2;
            double next = 0;
            boolean bInit = true;
            if(timeSeries.getItemCount() == 1){// Only one element, start from it
                date = timeSeries.getX(0) - mZoomOutLimit/2;
            }
            // Each round adds one major tick. Lists 0 to 7 also add the minor ticks up to the next
            // major and then continue, while lists 8 and 9 step by calendar months or years below
            // and keep no minor ticks.
            while(date <= ( mZoomOutLimit / 2 + toTime)) {
                if (i < 8) {
                    // On the first round, lists 0 to 4 align the start with getBeginOf's day
                    // start.
                    if (i < 5 && bInit ) {
                        if (i == 0 && isOximeterSession) {
                            majorTickInterval = 15 * oneSecond;
                            minorTickInterval = 15 * oneSecond;
                        } else if (i == 1) {
                            majorTickInterval = 15 * oneMinute;
                            minorTickInterval = 15 * oneMinute;
                        } else if (i == 2) {
                            majorTickInterval = 1 * oneHour;
                            minorTickInterval = .5 * oneHour;
                        } else if (i == 3) {
                            majorTickInterval = 3 * oneHour;
                            minorTickInterval = 1 * oneHour;
                        } else { // i == 4, or 0 outside oximeter sessions
                            majorTickInterval = 6 * oneHour;
                            minorTickInterval = 1 * oneHour;
                        }
                        date = getBeginOf(new Date((long) date), pBeginOfDay).getTime().getTime();
                        bInit = false;
                    } else if (i < 8 && bInit) {
                        majorTickInterval = 1 * oneDay;
                        minorTickInterval = majorTickInterval;
                        if (i == 5) {
                            minorTickInterval = 6 * oneHour;
                        } else if (i == 6) {
                            minorTickInterval = 12 * oneHour;
                        }
                        date = getBeginOf(new Date((long) date), pBeginOfMonth).getTime().getTime();
                        bInit = false;
                    } else if (bInit){
                        majorTickInterval = oneDay * 4;
                        minorTickInterval = oneDay;
                        date = getBeginOf(new Date((long) date), pBeginOfMonth).getTime().getTime();
                        bInit = false;
                    }
                    double labelLocation = date;
                    double nextMajorTick = (date + majorTickInterval);
                    majorList.add(new Date((long)labelLocation));
                    // Example for list 2 starting at 00:00: major 00:00, minor 00:30, then the
                    // extra minor at 01:30, one step past the next major; the next round starts at
                    // 01:00.
                    while( (date += minorTickInterval) < nextMajorTick){
                        minorList.add(new Date((long) date));
                    }
                    minorList.add(new Date((long) (date + minorTickInterval)));
                    // List 7 uses a 1-day step right after each month start and 5 days otherwise,
                    // realigning when a step crosses into a new month. Its majors therefore fall
                    // on days 1, 2, 7, 12, 17, 22 and 27.
                    if(i==7){
                        Date nmDate = new Date((long)nextMajorTick);
                        Date lmDate = new Date((long)labelLocation);
                        if(nmDate.getMonth()!=lmDate.getMonth()){
                            bInit = true;
                        }else{
                            majorTickInterval = oneDay * 5;
                        }
                    }
                    // Skips the calendar stepping that only lists 8 and 9 use.
                    continue;
                } else if (i == 8 && bInit) {
                    minorTickInterval =  oneMonth; // Init
                    majorTickInterval = minorTickInterval;
                    date = getBeginOf(new Date((long) date), pBeginOfYear).getTime().getTime();
                    bInit = false;
                } else if (bInit) {
                    minorTickInterval = oneYear; // Init
                    majorTickInterval = minorTickInterval;
                    date = getBeginOf(new Date((long) date), pBeginOfYear).getTime().getTime();
                    bInit = false;
                }else{
                    date = next;
                }
                Date labelLocation = new Date((long) date);
                majorList.add(labelLocation);
                // Calendar arithmetic keeps each tick on day 1 even though months and years differ
                // in length.
                Calendar nextCalendar = Calendar.getInstance();
                nextCalendar.setTime(labelLocation);
                if(i==8){
                    nextCalendar.add(Calendar.MONTH, 1);
                }else{
                    nextCalendar.add(Calendar.YEAR, 1);
                }

                next = (nextCalendar.getTime()).getTime();
            }
            // Recreates the outer lists after onPause set them to null.
            if(mAllMajorList == null)mAllMajorList= new ArrayList<ArrayList<Date>>();
            if(mAllMinorList == null)mAllMinorList= new ArrayList<ArrayList<Date>>();
            mAllMajorList.add(majorList);
            mAllMinorList.add(minorList);
        }
    }

    /**
     * Returns a Calendar in the default time zone at hour 0 of t's day, month start or year start,
     * as param selects. Minute, second and millisecond are copied from t, so 14:37:12 becomes
     * 00:37:12 on the same day, the month's first day or the year's first day.
     */
    private Calendar getBeginOf(Date t, int param) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(t);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH);
        if( param == pBeginOfMonth || param == pBeginOfYear ){
            d = 1;// Set first day
        }
        if(param == pBeginOfYear){
            m = 0;// Set first month
        }
        int min = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        calendar.set(calendar.get(Calendar.YEAR), m , d, 0, min, s);
        return calendar;
    }

    /**
     * Restores the last window when the midpoint of the new one gives no data point in any series,
     * then records the resulting window as the last accepted one. Passing -1 to getCurrentMidPoint
     * sets no distance limit.
     */
    private void checkBound() throws Exception{
        int sum = mTimeSeries.size();
        boolean allNull = true;
        for(int i =0 ;i <sum ; i ++){
            if(getCurrentMidPoint(i, -1.0) != null){
                allNull = false;
            }
        }
        if(allNull){
            mRenderer.setXAxisMin(mLastMinX);
            mRenderer.setXAxisMax(mLastMaxX);
        }
        mLastMinX = mRenderer.getXAxisMin();
        mLastMaxX = mRenderer.getXAxisMax();
    }

    /**
     * Exact lookup: p must equal a stored x of the series; any other value gives null, as does a
     * null p.
     */
    public Double getValueAt(int index, Double p){
        return (p == null)? null : mDataSource.get(index).get(p);
    }

    /**
     * With a null maxOffset, returns the window's midpoint x itself. Otherwise it returns null
     * when that midpoint is outside the series' x range, or else getClosestKey's result with
     * maxOffset as the limit (-1 meaning no limit). A window of 1000 to 3000 gives a midpoint of
     * 2000.
     */
    public Double getCurrentMidPoint(int index, Double maxOffset){
        XYSeries timeSeries = mTimeSeries.get(index);
        double xMin = mRenderer.getXAxisMin();
        double xMax = mRenderer.getXAxisMax();
        double xAvg = (xMax + xMin) * 0.5;
        Double res = null;
        if(maxOffset==null) {
            res = xAvg;
        } else if(xAvg < timeSeries.getMinX() || xAvg > timeSeries.getMaxX()){
            res = null;
        }else {
            // Copies the series map into a TreeMap on each call, which costs time in proportion to
            // its size.
            res = getClosestKey(xAvg, new TreeMap<Double, Double>(mDataSource.get(index)), maxOffset);
        }
        return res;
    }

    /**
     * Works like getCurrentMidPoint, but for the x under the vertical line; outside the series'
     * range, a single-point series still returns its only x.
     */
    public Double getIntersectionPoint(int index, Double maxOffset) {
        XYSeries timeSeries = mTimeSeries.get(index);
        double xMin = mRenderer.getXAxisMin();
        double xMax = mRenderer.getXAxisMax();
        // Example: a window of 1000 to 3000 with the line at 0.25 gives 1500.
        double xline = xMin + (xMax - xMin) * mCurrentLinePosition;
        Double res = null;
        if(maxOffset == null){
            res = xline;
        }else if ( xline < timeSeries.getMinX() || xline > timeSeries.getMaxX() ) {
            res = (timeSeries.getItemCount() == 1)? timeSeries.getX(0) : null ;
        }else{
            res = getClosestKey(xline, new TreeMap<Double,Double>(mDataSource.get(index)), maxOffset);
        }
        return res;
    }

    /**
     * Picks the nearer of the floor and ceiling entries around key, with the ceiling winning a
     * tie; keys 10 and 20 with key 14 give 10. A maxOffset other than -1 turns a result farther
     * than it into -1.0, so with maxOffset 3 the distance of 4 gives -1.0.
     */
    private Double getClosestKey (Double key, TreeMap<Double, Double> map, Double maxOffset){
        Map.Entry<Double, Double> low = null, high = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {// floorEntry/ceilingEntry need API 9
            low = map.floorEntry(key);
            high = map.ceilingEntry(key);
        }else{
            low = myFloorEntry(map, key);
            high = myCeilingEntry(map, key);
        }
        Double res = null;
        if(low != null && high != null){
            if( Math.abs(key - low.getKey()) < Math.abs(key-high.getKey()) ){
                res = low.getKey();
            }else{
                res = high.getKey();
            }
        } else if (low !=null || high != null){
            if( low != null){
                res = low.getValue();
            } else {
                res = high.getValue();
            }
        }
        if(maxOffset != -1 && Math.abs(res - key) > maxOffset){
            res = -1.0;
        }
        return res;
    }

    /**
     * Linear fallback for TreeMap.floorEntry: the last entry whose key is at most key, or null if
     * there is none.
     */
    private Map.Entry<Double, Double> myFloorEntry(TreeMap<Double, Double> treemap, Double key){
        Map.Entry<Double, Double> result = null;
        Iterator<Map.Entry<Double, Double>> iterator = treemap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Double, Double> entry = iterator.next();
            if (!(entry.getKey() <= key)) break;
            result = entry;
        }
        return result;
    }

    /**
     * Linear fallback for ceilingEntry: the first entry whose key is at least key, or null if
     * there is none.
     */
    private Map.Entry<Double, Double> myCeilingEntry(TreeMap<Double, Double> treemap, Double key){
        Map.Entry<Double, Double> result = null;
        Iterator<Map.Entry<Double, Double>> iterator = treemap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Double, Double> entry = iterator.next();
            if (entry.getKey() >= key)
            {
                result = entry;
                break;
            }
        }
        return result;
    }

    /**
     * Per-series hooks that initChart, addSampleData and onResume call with the series index.
     */
    private interface _initMethod{
        void initChart(int i);
        void addData(int i);
        void setRendererProperty(XYSeriesRenderer renderer);
        void setMultipleSeriesRendererProperty(XYMultipleSeriesRenderer renderer);
        void setTimeSeries(XYSeries timeSeries);
        Double[] setYAxisLimit();
    }

    /**
     * No-op defaults for callers to override. As a non-static inner class it is created through a
     * chart instance, as in chart.new initMethod(){...}. setYAxisLimit may return {max, min};
     * returning null, or -1 in either entry, lets the data range decide.
     */
    public class initMethod implements _initMethod{
        public void initChart(int i){}
        public void addData(int i){}
        public void setRendererProperty(XYSeriesRenderer renderer){}
        public void setMultipleSeriesRendererProperty(XYMultipleSeriesRenderer renderer){}
        public void setTimeSeries(XYSeries timeSeries){}
        public Double[] setYAxisLimit() {return null;}
    }

    private interface _chartCallback {
        void zoomApplied(ZoomEvent e);
        void panApplied();
        void lineMoved();
    }

    /**
     * Same pattern for mChartCallback: override only the events of interest.
     */
    public class chartCallback implements _chartCallback{
        public void zoomApplied(ZoomEvent e){}
        public void panApplied(){}
        public void lineMoved(){}
    }
}
