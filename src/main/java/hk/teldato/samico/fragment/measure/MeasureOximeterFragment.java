/*
 * Runs one oximeter measurement screen. Each reading that comes in through onDataReceived is
 * stored, plotted on three line charts (SpO2, BPM, PI) that show the last 30 steps, and checked
 * against alert thresholds. Plethysmogram averages feed a 16-bar chart and an animated blue bar.
 * measureStatus moves from NOT_START to MEASURING on the first reading, and to FINISHED when the
 * "oximeter measure finished" broadcast arrives or on save. That status decides whether readings
 * are recorded and whether save and clear do anything. Thresholds reported by the device are
 * compared with those held in Model, and a dialog lets the user choose which set to keep.
 */
package hk.teldato.samico.fragment.measure;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import hk.teldato.samico.activity.AlertSettingsActivity;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.OximeterWrapperActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.TempOximData;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;
import hk.teldato.view.ChartView;
import hk.teldato.view.TimeIndicatorView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MeasureOximeterFragment extends MeasureBaseFragment {

    /**
     * 2 * 60 * 1000 = 120000 ms. This is the delay after the first reading before the
     * remove_oxim_msg dialog appears, unless the measurement is cleared, finished or saved first.
     */
    private static final long REMOVE_OXIM_DURATION = 2 * 60 * 1000;

    // Notification ID
    private static final int NOTIF_ID_SPO2_HIGH = 776;
    /**
     * Each measure and direction has its own ID, so a new high-SpO2 notice replaces only an
     * earlier high-SpO2 notice and leaves the other three alone.
     */
    private static final int NOTIF_ID_SPO2_LOW = 777;
    private static final int NOTIF_ID_BPM_HIGH = 778;
    private static final int NOTIF_ID_BPM_LOW = 779;

    /**
     * getDisplayString shows "--" only when a value equals this exactly. configCharts seeds the
     * axis bounds with it, but resetValuesXY overwrites them with 0 straight away.
     */
    private final static double INVALID_VALUE = -999;
    private static final String TAG = "MeasureOximeterFragment";
    /**
     * Sizes every per-chart array. Slots are addressed by INDEX_SPO2, INDEX_BPM and INDEX_PI (0,
     * 1, 2), so slot i means the same measure in every array.
     */
    private static final int NUM_OF_PLOT = 3;

    public static final double oneSecond = 1000;

    /**
     * These chart arrays are static, so all instances share them. configCharts replaces all four
     * arrays each time a view is built.
     */
    private static XYMultipleSeriesDataset[] dataset;

    private static TimeSeries[] timeSeries;

    private static GraphicalView[] chartViews;

    private static XYMultipleSeriesRenderer[] rendererSet;

    public static final double MIN_PADDING = 1;

    /**
     * The Y axis is padded by max(range * 0.2, MIN_PADDING). For example, SpO2 values from 95 to
     * 99 give 4 * 0.2 = 0.8, which is raised to 1, so the axis runs from 94 to 100.
     */
    public static final double PADDING_RATIO = 0.2;

    public static final int INDEX_SPO2 = 0;

    public static final int INDEX_BPM = 1;

    public static final int INDEX_PI = 2;

    private static final int STATUS_NOT_START = 0;

    private static final int STATUS_MEASURING = 1;

    private static final int STATUS_FINISHED = 2;

    private Button btnSave;

    private Button btnClear;

    private Button btnAlert;

    /**
     * Holds one of the STATUS_* values and gates onDataReceived, save and clear.
     */
    private int measureStatus;

    /**
     * Counts the readings added into sumBpm, sumPi and sumSpo2. showAvg divides each sum by this
     * count.
     */
    private int tempDataCount;

    private int sumBpm;

    private float sumPi;

    private int sumSpo2;

    private TextView tvBPM;

    private TextView tvSpO2;

    private TextView tvPI;

    private ImageView ivBluetoothStatus;

    private ImageView oximBlueBar;

    private boolean shouldSyncSettings;

    /**
     * X coordinate of the next point. It is shared by all three charts and rises by 1 per reading.
     */
    private double currentX = 0;

    private double[] currentY;

    private double[] yMin;

    private double[] yMax;

    private ChartView chartView;

    private TimeIndicatorView timeIndicatorView;

    /**
     * True between onResume and onPause. It decides whether a settings-saved broadcast reads the
     * device settings at once or leaves that to onResume.
     */
    private boolean isAtFront;

    /**
     * Thresholds reported by the device in the "spo2 max" / "spo2 min" / "bpm max" / "bpm min"
     * bundle keys. A missing key gives -1.
     */
    private int deviceSpo2High;

    private int deviceSpo2Low;

    private int deviceBpmHigh;

    private int deviceBpmLow;

    /**
     * App-side thresholds loaded from Model. updateTextColor compares every reading against these.
     */
    private int bpmHighValue;

    private int bpmLowValue;

    private int spo2HighValue;

    private int spo2LowValue;

    /**
     * Remember whether the last reading was already out of range, so an alert fires only when a
     * value first crosses a threshold, not on every reading while it stays beyond it.
     */
    private boolean spo2TooLow;

    private boolean spo2TooHigh;

    private boolean bpmTooLow;

    private boolean bpmTooHigh;

    /**
     * Recent plethysmogram averages, oldest first, capped at BAR_NUM entries by
     * addValuesToPlethysmogramValues. The bar chart reads these by index.
     */
    private List<Double> plethysmogramValues = new ArrayList<Double>();

    private static final int BAR_NUM = 16;

    private AlertDialog alertDialog;

    /**
     * Pixel height computed from the previous percent passed to adjustBlueBarHeight. The next call
     * uses it to work out how far the value moved.
     */
    private int valuePrev;

    private MediaPlayer mPlayer;

    private LinearLayout averageText;

    /**
     * 500 ms, the same length as the fade-out animations. Text is therefore swapped only once it
     * has fully faded.
     */
    private static final int DELAY_TIME = 500;

    /**
     * The pending reminder runnable and its handler. Both are null when no reminder is scheduled.
     */
    private Runnable removeOximRunnable;

    private Handler removeOximHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // clear() acts only when measureStatus is FINISHED. It runs here before any view lookup
        // and before measureStatus is reset below.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_measure_oximeter, container, false);

        clear();

        btnSave = (Button) view.findViewById(R.id.measure_button_save);
        btnClear = (Button) view.findViewById(R.id.measure_button_clear);
        btnAlert = (Button) view.findViewById(R.id.measure_button_alert);
        tvBPM = (TextView) view.findViewById(R.id.prBPM_tv);
        tvSpO2 = (TextView) view.findViewById(R.id.spo2_tv);
        tvPI = (TextView) view.findViewById(R.id.pi_tv);
        chartView = (ChartView) view.findViewById(R.id.plethysmogramChart);
        timeIndicatorView = (TimeIndicatorView) view.findViewById(R.id.timeIndicator);

        // Indices with no stored value yet return 0. The bars therefore fill from index 0 as
        // averages arrive.
        chartView.setProvider(new ChartView.BarValueProvider() {

            @Override
            public double getBarHeightPercentage(int index) {
                if (plethysmogramValues.size() <= index) {
                    return 0;
                } else {
                    return plethysmogramValues.get(index);
                }
            }
        });

        btnSave.setOnClickListener(saveClickListener);
        // Save stays disabled until onDataReceived stores the first reading.
        btnSave.setEnabled(false);

        // clear() resets state only after a finished measurement. The lines after it stop the
        // timer and cancel the reminder in every case. Passing -1 takes the negative branch of
        // adjustBlueBarHeight, which shrinks the bar to its minimum height.
        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clear();
                timeIndicatorView.stopUpdate();
                cancelRemoveOximAlertIfNeeded();
                adjustBlueBarHeight(-1);
            }
        });
        // Clear is enabled only by onMeasureFinished. onDataReceived disables it again while
        // readings arrive.
        btnClear.setEnabled(false);

        btnAlert.setOnClickListener(alertClickListener);
        ivBluetoothStatus = (ImageView) view.findViewById(R.id.measure_oxim_light);
        oximBlueBar = (ImageView) view.findViewById(R.id.measure_oxim_bar_blue);
        averageText = (LinearLayout) view.findViewById(R.id.avgText);
        view.setKeepScreenOn(true);

        // configCharts must run before anything uses currentY, yMin, yMax or the chart arrays,
        // because it allocates them.
        configCharts(view);
        measureStatus = STATUS_NOT_START;
        tempDataCount = 0;

        sumBpm = 0;
        sumPi = 0;
        sumSpo2 = 0;

        spo2TooLow = false;
        spo2TooHigh = false;
        bpmTooLow = false;
        bpmTooHigh = false;

        loadValueSaved();

        mPlayer = MediaPlayer.create(getActivity(), R.raw.sms_received);
        // With isEnteringSetting false, onResume syncs nothing until the alert button has opened
        // the settings screen.
        shouldSyncSettings = true;
        isEnteringSetting = false;
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered in onCreate and unregistered in onDestroy, not tied to resume
        // and pause. Measurement-finished and settings-saved broadcasts are therefore handled even
        // while the fragment is stopped.
        IntentFilter filter = new IntentFilter(
                "oximeter measure finished");
        filter.addAction("ALERT_SETTINGS_SAVED");
        manager.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        isAtFront = true;
        // This is true only after returning from the settings screen opened by the alert button,
        // and only if no settings-saved broadcast already synced while this fragment was in front.
        // The device settings are then read once and both flags are cleared.
        if (shouldSyncSettings && isEnteringSetting) {
            shouldSyncSettings = false;
            isEnteringSetting = false;
            readOximSettingNoWait();
        }
    }

    @Override
    public void onStop() {
        // The connection is kept unless the wrapper activity has set isFinished. The cast requires
        // the host activity to be an OximeterWrapperActivity.
        if (!((OximeterWrapperActivity) getActivity()).isFinished) {
            shouldMaintainConnectionForOxim = true;
        } else {
            shouldMaintainConnectionForOxim = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        manager.unregisterReceiver(mReceiver);
        // Deletes all temporary readings. Anything not moved by save() beforehand is discarded
        // with the screen.
        TempOximData.removeAllData();
    }

    @Override
    public void onPause() {
        isAtFront = false;
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cancel, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_cancel) {
            // The cancel item goes through the base class back handling. Any other item returns
            // false so it can be handled elsewhere.
            super.onBackPressed();
            handled = true;
        }
        return handled;
    }

    private void onMeasureFinished() {
        Log.d(TAG, "measure finished");
        // Setting FINISHED makes onDataReceived ignore further readings and plethysmogram data. It
        // also lets clear() reset and enables the Clear button.
        measureStatus = STATUS_FINISHED;
        btnClear.setEnabled(true);
        timeIndicatorView.stopUpdate();
        cancelRemoveOximAlertIfNeeded();
        showAvg();
    }

    private void loadValueSaved() { // load range values
        // Called at view creation, after a settings-saved broadcast, and after the user adopts the
        // device values. updateTextColor always uses the latest thresholds.
        bpmHighValue = Model.getInstance().getBpmHigh();
        bpmLowValue = Model.getInstance().getBpmLow();
        spo2HighValue = Model.getInstance().getSpo2High();
        spo2LowValue = Model.getInstance().getSpo2Low();
    }

    private void showAvg() {
        // The values fade out over 500 ms. After DELAY_TIME the live text is replaced with
        // averages in the average colour, while adjustTextAlpha fades it back in. For example,
        // SpO2 readings of 97, 98 and 96 give 291 / 3 = 97.0 before Utils formats it.
        adjustTextAlpha();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                tvSpO2.setText(Utils.spo2AvgString(sumSpo2 * 1.0f / tempDataCount));
                tvBPM.setText(Utils.bpmAvgString(sumBpm * 1.0f / tempDataCount));
                tvPI.setText(Utils.piAvgString(sumPi * 1.0f / tempDataCount));

                tvSpO2.setTextColor(getResources().getColor(R.color.measure_oxim_avg_text));
                tvBPM.setTextColor(getResources().getColor(R.color.measure_oxim_avg_text));
                tvPI.setTextColor(getResources().getColor(R.color.measure_oxim_avg_text));

                averageText.setVisibility(View.VISIBLE);
            }
        }, DELAY_TIME);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    protected void save() {
        // Saving is allowed while measuring or after finishing. calcSummaryAndMoveAll takes the
        // current user from Model. Marking FINISHED before closing stops any late readings from
        // being stored.
        if (measureStatus == STATUS_FINISHED || measureStatus == STATUS_MEASURING) {
            TempOximData.calcSummaryAndMoveAll(Model.getInstance().getCurrentUser());
            measureStatus = STATUS_FINISHED;
            cancelRemoveOximAlertIfNeeded();
            switchFragmentAfterSave();
        }
    }

    @Override
    protected void clear() {
        // Ignored while measuring or before a reading. The Clear button is disabled in those
        // states anyway.
        if (measureStatus == STATUS_FINISHED) {
            TempOximData.removeAllData();
            resetMeasure();
        }
    }

    private void switchFragmentAfterSave() {
        // Requires the host activity to be an OximeterWrapperActivity, which closes the screen
        // after a save.
        OximeterWrapperActivity activity = (OximeterWrapperActivity) getActivity();
        activity.finishFromSave();
    }

    private void resetMeasure() {
        // Returning to NOT_START means the next reading restarts the timer and the removal
        // reminder, as for a fresh measurement. The charts return to x 0..30 with a 0..0 Y axis,
        // and all series are emptied.
        super.resetOximMeasure();
        timeIndicatorView.stopUpdate();
        cancelRemoveOximAlertIfNeeded();

        // Chart view
        plethysmogramValues.clear();
        chartView.invalidate();

        measureStatus = STATUS_NOT_START; // reset the status
        tempDataCount = 0;
        sumBpm = 0;
        sumPi = 0;
        sumSpo2 = 0;
        btnSave.setEnabled(false);
        btnClear.setEnabled(false);

        adjustBlueBarHeight(-1);

        resetValuesXY();
        tvSpO2.setText("--");
        tvBPM.setText("--");
        tvPI.setText("--");

        tvSpO2.setTextColor(getResources().getColor(R.color.samico_theme_text_lightblue));
        tvBPM.setTextColor(getResources().getColor(R.color.samico_theme_text_lightblue));
        tvPI.setTextColor(getResources().getColor(R.color.samico_theme_text_lightblue));
        averageText.setVisibility(View.GONE);

        for (int i = 0; i < timeSeries.length; i++) {
            timeSeries[i].clear();
            chartViews[i].repaint();
        }
    }

    // configure all the graphs
    private void configCharts(View view) {
        // Containers are filled by INDEX_* constants so that container i receives chart i for the
        // same measure.
        LinearLayout[] chartContainers = new LinearLayout[NUM_OF_PLOT];
        chartContainers[INDEX_BPM] = (LinearLayout) view.findViewById(R.id.chart_bpm);
        chartContainers[INDEX_SPO2] = (LinearLayout) view.findViewById(R.id.chart_spo2);
        chartContainers[INDEX_PI] = (LinearLayout) view.findViewById(R.id.chart_pi);

        yMin = new double[NUM_OF_PLOT];
        yMax = new double[NUM_OF_PLOT];
        // These INVALID_VALUE seeds are replaced with 0 by resetValuesXY below, before
        // setChartLook reads yMin and yMax for the initial axis range.
        for (int i = 0; i < yMax.length; i++) {
            yMin[i] = INVALID_VALUE;
            yMax[i] = INVALID_VALUE;
        }
        currentY = new double[NUM_OF_PLOT];

        resetValuesXY();

        rendererSet = new XYMultipleSeriesRenderer[NUM_OF_PLOT];

        dataset = new XYMultipleSeriesDataset[NUM_OF_PLOT];

        chartViews = new GraphicalView[NUM_OF_PLOT];

        timeSeries = new TimeSeries[NUM_OF_PLOT];

        for (int i = 0; i < timeSeries.length; i++) {
            rendererSet[i] = new XYMultipleSeriesRenderer();
            setChartLook(i);

            // setChartLook has just set the chart title to "", so each series is created with an
            // empty title.
            timeSeries[i] = new TimeSeries(rendererSet[i].getChartTitle());

            dataset[i] = new XYMultipleSeriesDataset();
            dataset[i].addSeries(timeSeries[i]);

            // Each chart draws its own dataset with its own renderer. Later axis changes to
            // rendererSet[i] take effect on chartViews[i].repaint().
            chartViews[i] = ChartFactory.getLineChartView(getActivity(),
                    dataset[i],
                    rendererSet[i]);
            chartViews[i].refreshDrawableState();
            chartContainers[i].addView(chartViews[i]);
        }
    }

    private void resetValuesXY() {
        // Zeroes the X position and both Y bounds for every chart. Renderers are updated only if
        // they already exist, so this also works before configCharts creates them.
        currentX = 0;
        for (int i = 0; i < NUM_OF_PLOT; i++) {
            currentY[i] = 0;
            yMax[i] = currentY[i];
            yMin[i] = currentY[i];
            if (rendererSet != null && rendererSet[i] != null) {
                rendererSet[i].setYAxisMax(yMax[i]);
                rendererSet[i].setYAxisMin(yMin[i]);
                rendererSet[i].setXAxisMax(30);
                rendererSet[i].setXAxisMin(0);
            }
        }
    }

    // set the look for a single plot
    private void setChartLook(int pos) {
        // Labels, legend, grid, axes, zoom and pan are all turned off, so the chart only draws its
        // line. The margin colour has alpha 0, which makes it transparent.
        XYMultipleSeriesRenderer renderer = rendererSet[pos];

        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setShowLabels(false);

        renderer.setShowLegend(false);
        renderer.setShowGrid(false);
        renderer.setShowAxes(false);

        renderer.setChartTitle("");
        renderer.setFitLegend(false);
        renderer.setPointSize(1);

        renderer.setMargins(new int[] {
                0, 0, 10, 0
        });
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

        renderer.setZoomButtonsVisible(false);
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false);

        renderer.setBarSpacing(10);

        // Uses the current bounds, which are 0 and 0 right after resetValuesXY. The X range starts
        // as 0..30, matching the window kept by addPointToSeries.
        renderer.setYAxisMax(yMax[pos]);
        renderer.setYAxisMin(yMin[pos]);
        renderer.setXAxisMax(30);
        renderer.setXAxisMin(0);

        XYSeriesRenderer rendererSeries = new XYSeriesRenderer();
        rendererSeries.setColor(getResources().getColor(R.color.measure_oxim_main_charts));
        rendererSeries.setLineWidth(5);
        renderer.addSeriesRenderer(rendererSeries);
    }

    @Override
    protected void setupUnit() {
        // do nothing
    }

    @Override
    protected void setupUnitUi() {
        // do nothing
    }

    @Override
    protected void didReceiveData(DataPoint dp) {
        super.didReceiveData(dp);
    }

    @Override
    protected void onDataReceived(Bundle bundle) {
        // A bundle can carry a reading ("temp oxim"), a plethysmogram list and device thresholds,
        // each handled on its own. The reading is handled first, so when the first reading and a
        // plethysmogram arrive together, the status is already MEASURING by the time the
        // plethysmogram block runs.
        super.onDataReceived(bundle);
        TempOximData tempOximData = (TempOximData) bundle.getSerializable("temp oxim");

        if (tempOximData != null && measureStatus != STATUS_FINISHED) {
            // If it's starting
            if (measureStatus == STATUS_NOT_START) {
                // Only the first reading starts the time indicator and schedules the removal
                // reminder.
                timeIndicatorView.startUpdate();
                scheduleRemoveOximAlert();
            }

            measureStatus = (measureStatus == STATUS_NOT_START) ? STATUS_MEASURING : measureStatus;
            btnSave.setEnabled(true);
            btnClear.setEnabled(false);

            // Saving
            tempOximData.setDateCreate(new Date());
            tempOximData.save();

            // Update view
            updateMainWindowCharts(tempOximData);
            updateIndicators(tempOximData);

            // These sums and the count feed the averages shown when the measurement finishes.
            sumSpo2 += tempOximData.getSpo2();
            sumBpm += tempOximData.getBpm();
            sumPi += tempOximData.getPi();
            tempDataCount++;
        }

        ArrayList<Integer> plethysmogramData =
                bundle.getIntegerArrayList("plethysmogram");

        // Plethysmogram data is used only while measuring, so it is dropped before the first
        // reading and after finishing.
        if (plethysmogramData != null && measureStatus == STATUS_MEASURING) {
            int size = plethysmogramData.size();
            int sumOfPlethysmogram = 0;

            for (int i = 0; i < size; i++) {
                sumOfPlethysmogram += plethysmogramData.get(i);
            }

            // Integer mean of the samples: [40, 45, 47] sums to 132, and 132 / 3 = 44. The raw
            // mean is stored for the bar chart, while the blue bar receives at least 10.
            int average = sumOfPlethysmogram / size;
            addValuesToPlethysmogramValues(average);
            average = (average < 10) ? 10 : average;
            Log.d(TAG + ": average value", Integer.toString(average));

            adjustBlueBarHeight(average);
            chartView.invalidate();
        }

        // Device thresholds are read only when "spo2 max" is present. Any other missing key falls
        // back to -1 before the comparison with Model.
        if (bundle.containsKey("spo2 max")) {
            deviceSpo2High = bundle.getInt("spo2 max", -1);
            deviceSpo2Low = bundle.getInt("spo2 min", -1);
            deviceBpmHigh = bundle.getInt("bpm max", -1);
            deviceBpmLow = bundle.getInt("bpm min", -1);
            compareAlertSettings();
        }
    }

    private void scheduleRemoveOximAlert() {
        // The handler is created on the calling thread. The dialog is skipped if the fragment is
        // no longer attached by the time the delay ends.
        removeOximHandler = new Handler();
        removeOximRunnable = new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.remove_oxim_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    alert.show();
                }
            }
        };
        removeOximHandler.postDelayed(removeOximRunnable, REMOVE_OXIM_DURATION);
    }

    private void cancelRemoveOximAlertIfNeeded() {
        // Both fields are nulled after removal, so repeated calls do nothing.
        if (removeOximHandler != null && removeOximRunnable != null) {
            removeOximHandler.removeCallbacks(removeOximRunnable);
            removeOximHandler = null;
            removeOximRunnable = null;
        }
    }

    // obtain settings from the device
    private void readOximSetting() {
        // Called when the device connects. onResume and the settings-saved receiver use
        // readOximSettingNoWait instead.
        mService.requestReadOximSettings();
    }

    private void readOximSettingNoWait() {
        mService.readOximSettingNoWait();
    }

    // compare the setting to allow user to decide which setting to follow
    private void compareAlertSettings() {
        // The dialog appears only when the device thresholds differ from the app's. Matching
        // values need no action.
        boolean isSame = Model.getInstance().isAlertSettingsMatch(
                deviceSpo2High,
                deviceSpo2Low,
                deviceBpmHigh,
                deviceBpmLow);
        if (!isSame) {
            promptSyncWindow();
        }
    }

    // show the dialog
    private void promptSyncWindow() {
        // The dialog is built once and reused, so later mismatches just show it again. The button
        // listeners read Model and the device fields only when clicked, so they always use the
        // latest values.
        if (alertDialog != null) {
            alertDialog.show();
        } else {
            alertDialog =
                    new AlertDialog.Builder(getActivity())
                            .create();
            alertDialog.setTitle(R.string.warning);
            alertDialog.setMessage(getString(R.string.sync_alert_msg));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.sync_alert_option_phone),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {

                            // Keeps the phone's thresholds by writing them to the device, in the
                            // order SpO2 high, SpO2 low, BPM high, BPM low.
                            writeOximSetting(
                                    Model.getInstance().getSpo2High(),
                                    Model.getInstance().getSpo2Low(),
                                    Model.getInstance().getBpmHigh(),
                                    Model.getInstance().getBpmLow());
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.oximeter),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Keeps the oximeter's thresholds by copying them into Model, then
                            // reloading them so alert colouring uses them at once.
                            saveValuesToApp();
                            loadValueSaved();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                        }
                    });
            alertDialog.show();
        }
    }

    // to store the values for plethysmogram
    private void addValuesToPlethysmogramValues(double val) {
        // A sliding window. The 17th value pushes out the oldest at index 0, so at most BAR_NUM
        // (16) values remain, oldest first.
        plethysmogramValues.add(val);
        while (plethysmogramValues.size() > BAR_NUM) {
            plethysmogramValues.remove(0);
        }
    }

    public void saveValuesToApp() {
        // Copies the device thresholds exactly as last received in onDataReceived.
        Model.getInstance().setBpmHigh(deviceBpmHigh);
        Model.getInstance().setBpmLow(deviceBpmLow);
        Model.getInstance().setSpo2High(deviceSpo2High);
        Model.getInstance().setSpo2Low(deviceSpo2Low);
    }

    // to display the values and determine the color
    private void updateIndicators(TempOximData data) {
        // SpO2 and BPM are shown with no decimals, PI with one decimal and a percent sign (2.36
        // shows as "2.4%"). INVALID_VALUE shows as "--".
        tvSpO2.setText(getDisplayString(data.getSpo2(), 0));
        tvBPM.setText(getDisplayString(data.getBpm(), 0));
        tvPI.setText(getDisplayString(data.getPi(), 1) + "%");
        updateTextColor(data);
    }

    private void updateTextColor(TempOximData data) {
        boolean shouldAlertBpm = false;
        boolean shouldAlertSpo2 = false;

        // Comparisons are strict, so a value equal to a threshold counts as in range. With bpmHigh
        // 120, readings 125, 130, 110, 125 alert on the first 125, not on 130, reset at 110, and
        // alert again on the last 125. Jumping straight from high to low also alerts, because the
        // high flag is cleared as the low flag is set.
        if (data.getBpm() > bpmHighValue) {
            bpmTooLow = false;
            if (!bpmTooHigh) {
                shouldAlertBpm = true;
                bpmTooHigh = true;
            }
            tvBPM.setTextColor(Color.RED);
        } else if (data.getBpm() < bpmLowValue) {
            bpmTooHigh = false;
            if (!bpmTooLow) {
                shouldAlertBpm = true;
                bpmTooLow = true;
            }
            tvBPM
                    .setTextColor(Color.BLUE);
        } else {
            bpmTooLow = false;
            bpmTooHigh = false;
            tvBPM.setTextColor(getResources()
                    .getColor(
                            R.color.samico_theme_text_lightblue));
        }

        if (data.getSpo2() > spo2HighValue) {
            spo2TooLow = false;
            if (!spo2TooHigh) {
                shouldAlertSpo2 = true;
                spo2TooHigh = true;
            }
            tvSpO2.setTextColor(Color.RED);

        } else if (data.getSpo2() < spo2LowValue) {
            spo2TooHigh = false;
            if (!spo2TooLow) {
                shouldAlertSpo2 = true;
                spo2TooLow = true;
            }
            tvSpO2.setTextColor(Color.BLUE);

        } else {
            spo2TooLow = false;
            spo2TooHigh = false;
            tvSpO2.setTextColor(getResources()
                    .getColor(
                            R.color.samico_theme_text_lightblue));
        }

        if (shouldAlertSpo2) {
            // The ID follows the flag set just above, so a low SpO2 notice replaces only an
            // earlier low SpO2 notice.
            sendLocalNotification(getSpo2NotifMsg(), spo2TooLow ? NOTIF_ID_SPO2_LOW
                    : NOTIF_ID_SPO2_HIGH);
        }
        if (shouldAlertBpm) {
            sendLocalNotification(getBpmNotifMsg(), bpmTooLow ? NOTIF_ID_BPM_LOW
                    : NOTIF_ID_BPM_HIGH);
        }

        // The sound plays once per reading, even when SpO2 and BPM both raise alerts.
        if (shouldAlertSpo2 || shouldAlertBpm) {
            playAlertSound();
        }

    }

    private String getBpmNotifMsg() {
        // Reads the flags set by updateTextColor, so it is only meaningful right after that method
        // has updated them.
        return bpmTooLow ?
                getString(R.string.notif_bpm_too_low) :
                getString(R.string.notif_bpm_too_high);
    }

    private String getSpo2NotifMsg() {
        return spo2TooLow ?
                getString(R.string.notif_spo2_too_low) :
                getString(R.string.notif_spo2_too_high);
    }

    private void sendLocalNotification(String msg, int notifId) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getActivity())
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(
                                getResources().getString(R.string.app_name))
                        .setContentText(msg);

        // Tapping the notice opens MainActivity with its declared parent stack. Request code 0 and
        // FLAG_UPDATE_CURRENT make every notice reuse one PendingIntent, updated in place.
        Intent resultIntent =
                new Intent(getActivity(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.from(getActivity());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifId, mBuilder.getNotification());
    }

    private void playAlertSound() {
        mPlayer.start();
    }

    private String getDisplayString(double value, int decimalPlaces) {
        // The format is built from the decimal count, for example "%.0f", which turns 97.0 into
        // "97".
        return (value == INVALID_VALUE) ? "--" : String
                .format(
                        "%." + decimalPlaces
                                + "f", value);
    }

    // update the specific graph
    private void updateMainWindowCharts(TempOximData data) {
        // One reading adds one point to each chart at the same currentX. currentX is advanced only
        // after all three charts are updated.
        currentY[INDEX_SPO2] = data.getSpo2();
        currentY[INDEX_BPM] = data.getBpm();
        currentY[INDEX_PI] = data.getPi();

        Log.d(TAG, "spo2: " + data.getSpo2() + ", bpm: " + data.getBpm() + ", pi:"
                + data.getPi());

        for (int i = 0; i < timeSeries.length; i++) {
            addPointToSeries(i, currentY[i]);

            // The Y axis is refit to the visible points plus padding. BPM values from 60 to 80
            // give a range of 20 and padding 4, so the axis runs from 56 to 84.
            yMax[i] = timeSeries[i].getMaxY();
            yMin[i] = timeSeries[i].getMinY();

            double padding = (yMax[i] - yMin[i]) * PADDING_RATIO;
            padding = (padding > MIN_PADDING) ? padding : MIN_PADDING;

            double min = yMin[i] - padding;
            double max = yMax[i] + padding;

            rendererSet[i].setYAxisMax(max);
            rendererSet[i].setYAxisMin(min);

            chartViews[i].repaint();

        }
        currentX += 1;
    }

    private void addPointToSeries(int pos, double y) {
        timeSeries[pos].add(currentX, y);

        // At x = 31 the series would hold 32 points, so the oldest is removed and the X axis
        // slides to [currentX - 30, currentX]. This keeps 31 visible points.
        if (currentX > 30) {
            timeSeries[pos].remove(0);

            rendererSet[pos].setXAxisMax(currentX);
            rendererSet[pos].setXAxisMin(currentX - 30);
        }
    }

    @Override
    protected String getServiceType() {
        // The service type string that tells the base class which device service this screen uses.
        return "oximeter";
    }

    @Override
    protected void onConnectionStateChange(
            String address, int newState, int status) {
        super.onConnectionStateChange(address, newState, status);
        // The light is selected only while connected. Connecting requests the device settings, and
        // any other state closes the sync dialog if it is showing.
        ivBluetoothStatus.setSelected(newState == BluetoothGatt.STATE_CONNECTED);
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            readOximSetting();
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    private void adjustBlueBarHeight(int percent) {
        // Target height = percent / 100 * bar height. The bar then changes by the opposite of the
        // target's change. With a 200 px dimension, moving from 40 to 50 gives 80 then 100 px, so
        // valueChange is 20 and a 150 px bar animates to 130, clamped to [min, max].
        int barHeight = (int) ((percent / 100.0f) * getResources().getDimension(
                R.dimen.oxim_measure_bar_height));
        int valueChange = barHeight - valuePrev;
        valuePrev = barHeight;
        int maxValue = (int) getResources()
                .getDimension(R.dimen.oxim_measure_bar_height);
        int minValue = (int) getResources()
                .getDimension(R.dimen.oxim_measure_bar_minheight);

        // A negative percent animates the bar to its minimum height. valuePrev still takes the
        // negative computed height, for example -2 for -1 with a 200 px dimension.
        if (percent < 0) {
            int height = oximBlueBar.getHeight();
            ValueAnimator heightAnim = ObjectAnimator.ofObject(new HeightEvaluator(oximBlueBar),
                    height, minValue);

            heightAnim.setDuration(500);
            heightAnim.start();

        } else if (barHeight < (int) getResources().getDimension(
                R.dimen.oxim_measure_bar_height)) {
            int height = oximBlueBar.getHeight();
            int changedHeight = height - valueChange;

            if (changedHeight > maxValue) {
                changedHeight = maxValue;
            } else if (changedHeight < minValue) {
                changedHeight = minValue;
            }

            ValueAnimator heightAnim = ObjectAnimator
                    .ofObject(new HeightEvaluator(oximBlueBar),
                            height, changedHeight);

            heightAnim.setDuration(500);
            heightAnim.start();
        }
    }

    private void adjustTextAlpha() {
        // Fades all three values out over 500 ms. After DELAY_TIME they fade back in together with
        // the average label, timed to match showAvg swapping in the average text.
        ValueAnimator AlphaAnim1 = ObjectAnimator.ofObject(new AlphaEvaluator(tvBPM), 100, 0);
        AlphaAnim1.setDuration(500);
        AlphaAnim1.start();

        ValueAnimator AlphaAnim2 = ObjectAnimator.ofObject(new AlphaEvaluator(tvSpO2), 100, 0);
        AlphaAnim2.setDuration(500);
        AlphaAnim2.start();

        ValueAnimator AlphaAnim3 = ObjectAnimator.ofObject(new AlphaEvaluator(tvPI), 100, 0);
        AlphaAnim3.setDuration(500);
        AlphaAnim3.start();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ValueAnimator AlphaAnim1 = ObjectAnimator.ofObject(new AlphaEvaluator(tvBPM),
                        0, 100);
                AlphaAnim1.setDuration(500);
                AlphaAnim1.start();

                ValueAnimator AlphaAnim2 = ObjectAnimator.ofObject(new AlphaEvaluator(tvSpO2),
                        0, 100);
                AlphaAnim2.setDuration(500);
                AlphaAnim2.start();

                ValueAnimator AlphaAnim3 = ObjectAnimator.ofObject(new AlphaEvaluator(tvPI),
                        0, 100);
                AlphaAnim3.setDuration(500);
                AlphaAnim3.start();

                ValueAnimator AlphaAnim4 = ObjectAnimator.ofObject(new AlphaEvaluator(averageText),
                        0, 100);
                AlphaAnim4.setDuration(500);
                AlphaAnim4.start();
            }
        }, DELAY_TIME);
    }

    /**
     * The animator is created without a target. On every frame, evaluate writes the interpolated
     * value into the view's layout height.
     */
    private class HeightEvaluator extends IntEvaluator {

        private View v;

        public HeightEvaluator(View v) {
            this.v = v;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int num = super.evaluate(fraction, startValue, endValue);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = num;
            v.setLayoutParams(params);
            return num;
        }
    }

    /**
     * Maps the animated 0..100 value to an alpha of 0..1. A fraction of 0.25 on a 100-to-0 fade
     * gives 75, which becomes alpha 0.75.
     */
    private class AlphaEvaluator extends IntEvaluator {

        private View v;

        public AlphaEvaluator(View v) {
            this.v = v;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int num = super.evaluate(fraction, startValue, endValue);
            float alpha = num / 100.0f;
            v.setAlpha(alpha);
            return num;
        }
    }

    protected View.OnClickListener alertClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Marks that the settings screen is open, so that onResume on return can read the
            // device settings.
            isEnteringSetting = true;
            Intent alertIntent =
                    new Intent(getActivity(), AlertSettingsActivity.class);
            getActivity().startActivity(alertIntent);
        }
    };

    // receiver for the measure-finished and settings-saved broadcasts
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("oximeter measure finished")) {
                onMeasureFinished();
            } else if (action.equals("ALERT_SETTINGS_SAVED")) {
                // After saving alert settings, the thresholds are reloaded. If this fragment is in
                // front, the device settings are read now. Otherwise shouldSyncSettings stays true
                // and onResume does the read.
                loadValueSaved();
                shouldSyncSettings = true;
                if (isAtFront) {
                    readOximSettingNoWait();
                    shouldSyncSettings = false;
                }
            }
        }
    };
}
