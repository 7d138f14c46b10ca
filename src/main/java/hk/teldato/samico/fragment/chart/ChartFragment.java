/*
 * Plots a user's stored health readings as eighteen line series in a SamicoChart and lets up to
 * eight toggle buttons choose which groups are shown, at most one on the left axis and one on the
 * right. onCreateView clears the button states and runs checkChartNum, which picks the first
 * button with data and marks empty buttons unavailable; addChart() then loads every series.
 * onResume shows a blocking dialog whose show listener enables the buttons and either resumes the
 * chart or shows "No Data", and the chart's first draw closes the dialog and applies the button
 * state. Taps go through clickedButton, which rewrites mButtonState; updateVisibleChart then hides
 * every series, shows those of the LEFT and RIGHT buttons, and refreshes the readout and button
 * images. Panning or moving the marker line refreshes the readout, and the email menu passes the
 * visible data types and x range to EmailFragment.
 */
package hk.teldato.samico.fragment.chart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samico.activity.TabBarHolder;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.BaseFragment;
import hk.teldato.samico.fragment.EmailFragment;
import hk.teldato.samico.model.ClassExtensionUtil;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

/**
 * Two index spaces are used side by side: 18 chart indices (the CHART_ constants) for series
 * inside SamicoChart, and 8 button indices (0 weight, 1 body detail, 2 blood pressure, 3 glucose,
 * 4 cholesterol, 5 temperature, 6 oximeter, 7 toothbrush). updateVisibleChart maps the button
 * space onto the chart space.
 */
@Deprecated
public class ChartFragment extends BaseFragment {
    
    /**
     * Chart indices follow the order in which addChart() adds the series, and printCurrentData and
     * updateVisibleChart address charts only through these numbers, so the two must stay in step.
     */
    protected static final int CHART_WEIGHT = 0;
    protected static final int CHART_BMI = 1;
    protected static final int CHART_BONE = 2;
    protected static final int CHART_FAT = 3;
    protected static final int CHART_MUSCLE = 4;
    protected static final int CHART_WATER = 5;
    protected static final int CHART_SYS = 6;
    protected static final int CHART_DIA = 7;
    protected static final int CHART_PULSE = 8;
    protected static final int CHART_FASTING = 9;
    protected static final int CHART_POST = 10;
    protected static final int CHART_GLUCOSE = 11;
    protected static final int CHART_CHOLESTEROL = 12;
    protected static final int CHART_TEMPERATURE = 13;
    protected static final int CHART_BPM = 14;
    protected static final int CHART_SPO2 = 15;
    protected static final int CHART_PI = 16;
    protected static final int CHART_TOOTHBRUSH = 17;

    /**
     * Values stored per button in mButtonState. INVISIBLE means the button's charts are hidden,
     * while LEFT and RIGHT name the axis side the button occupies; visibleChart() searches for
     * LEFT or RIGHT.
     */
    protected static final int INVISIBLE = -1;
    protected static final int LEFT = 0;
    protected static final int RIGHT = 1;
    
    /**
     * Series colors are used both for the plotted lines in addChart and for the readout text in
     * printCurrentData. BMI and fat share one color, as do muscle and systolic, water and
     * diastolic, and bone and pulse.
     */
    protected static final int COLOR_WEIGHT = Color.rgb(222, 73, 0);
    protected static final int COLOR_BMI = Color.rgb(255, 9, 125);
    protected static final int COLOR_BONE = Color.rgb(99, 96, 210);
    protected static final int COLOR_FAT = Color.rgb(255, 9, 125);
    protected static final int COLOR_MUSCLE = Color.rgb(13, 154, 159);
    protected static final int COLOR_WATER = Color.rgb(107, 55, 13);
    protected static final int COLOR_SYS = Color.rgb(13, 154, 159);
    protected static final int COLOR_DIA = Color.rgb(107, 55, 13);
    protected static final int COLOR_PULSE = Color.rgb(99, 96, 210);
    protected static final int COLOR_GLUCOSE = Color.rgb(237, 31, 255);
    protected static final int COLOR_FASTING = Color.rgb(168, 87, 92);
    protected static final int COLOR_POST = Color.rgb(111, 93, 23);
    protected static final int COLOR_CHOLESTEROL = Color.rgb(74, 140, 85);
    protected static final int COLOR_TEMPERATURE = Color.rgb(13, 118, 210);
    protected static final int COLOR_BPM = Color.rgb(187, 39, 207);
    protected static final int COLOR_SPO2 = Color.rgb(247, 170, 15);
    protected static final int COLOR_PI = Color.rgb(42,176,21);
    protected static final int COLOR_TOOTHBRUSH = Color.rgb(32,141,178);

    /**
     * Total number of series. SamicoChart is given this count, and checkChartNum counts down from
     * it to detect that every data set is empty.
     */
    protected int mNumberOfChart = 18;
    /**
     * Number of toggle buttons. Being static, it is already set when mButtonState is sized during
     * instance creation; mButtonAvailability also holds eight entries.
     */
    protected static int mNumberOfButton = 8;
    
    protected RelativeLayout mContainer;
    protected SamicoChart mSamicoChart;
    
    /**
     * Readout panel: year and date of the current position, plus five type/value pairs that
     * printCurrentData fills in order.
     */
    protected LinearLayout mChartInfo;
    protected TextView mDateYearText;
    protected TextView mDateText;
    protected TextView mValueTypeText1;
    protected TextView mValueTypeText2;
    protected TextView mValueTypeText3;
    protected TextView mValueTypeText4;
    protected TextView mValueTypeText5;

    protected TextView mValueText1;
    protected TextView mValueText2;
    protected TextView mValueText3;
    protected TextView mValueText4;
    protected TextView mValueText5;

    /**
     * Set by checkChartNum only when every data set is empty; the UI-thread runnable then shows
     * "No Data" instead of resuming the chart.
     */
    protected boolean mFlagNoChart;
    /**
     * Per-button enable flags, indexed like mButtonState. checkChartNum clears entries 0–6 for
     * empty data, and the dialog's runnable applies only entries 0–6, so the eighth button's
     * enabled state is never set here.
     */
    protected boolean[] mButtonAvailability = {true,true,true,true,true,true,true,false};

    /**
     * One entry per button, each INVISIBLE, LEFT or RIGHT. visibleChart returns only the lowest
     * index holding a side, so a second button on the same side is ignored when charts are drawn.
     */
    protected int[] mButtonState = new int[mNumberOfButton];
    protected ImageButton mButton1;
    protected ImageButton mButton2;
    protected ImageButton mButton3;
    protected ImageButton mButton4;
    protected ImageButton mButton5;
    protected ImageButton mButton6;
    protected ImageButton mButton7;
    protected ImageButton mButton8;
    
    /**
     * Records the side (LEFT or RIGHT) that the next new chart replaces when two charts are shown
     * and weight is not on the left. clickedButton flips it after each such replacement,
     * checkChartNum starts it at RIGHT, and choosing body detail sets it to LEFT.
     */
    protected int mButtonOldFlag;
    /**
     * Weight button mode: false shows the weight series and true shows BMI. It is toggled in
     * clickedButton and reset to false when weight or toothbrush is newly shown.
     */
    protected boolean mWeightShowBMI = false;
    
    /**
     * Glucose button mode: true shows the combined glucose series, false shows the fasting and
     * postprandial series separately. It is set back to true whenever glucose is newly shown.
     */
    protected boolean mGlucoseShowAll = true;
    
    /**
     * Non-cancelable "preparing" dialog. Showing it in onResume fires the show listener that
     * enables buttons and resumes the chart, and the chart's draw callback dismisses it.
     */
    protected AlertDialog mProgressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called, so the email item appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_chart_legacy, container, false);
        
        // Container that receives the full-size "No Data" text view when nothing can be charted.
        mContainer = (RelativeLayout)view.findViewById(R.id.SamicoChartContainer);

        // All buttons start hidden, so checkChartNum only has to mark the first button with data
        // as LEFT.
        for(int i = 0; i < mNumberOfButton; i++)
            mButtonState[i] = INVISIBLE;
        
        // Must run before the data load: it sets mFlagNoChart, the availability flags and the
        // initial LEFT button.
        checkChartNum();
        
        // The chart is told its series count before addChart() feeds it all 18 series in CHART_
        // order.
        mSamicoChart = (SamicoChart) view.findViewById(R.id.SamicoChart);
        mSamicoChart.setNumberOfChart(mNumberOfChart);
        addChart();
        
        ((TabBarHolder)getActivity()).setTabEnabled(false);
        // The dialog is built here but only shown in onResume. Tabs stay disabled until the chart
        // has drawn or the no-data view has replaced it.
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        TextView tv = new TextView(getActivity());
        tv.setText(getString(R.string.preparing_chart));
        tv.setPadding(0, 50, 0, 50);
        tv.setGravity(Gravity.CENTER);
        db.setView(tv);
        db.setCancelable(false);
        db.setInverseBackgroundForced(true);
        mProgressDialog = db.create();
        // Runs every time the dialog appears, so each onResume registers a draw listener and
        // starts a worker thread. Because it runs after onCreateView has returned, mChartInfo and
        // the buttons are already assigned, even though they are looked up further down this
        // method.
        mProgressDialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                mSamicoChart.addChartDidDrawListener(new GraphicalView.ChartDidDrawListener() {

                    @Override
                    public void didDraw() {
                        // Dismissing on draw, rather than after loading, keeps the dialog up until
                        // the chart is actually on screen; the button state is applied only from
                        // this point on.
                        mProgressDialog.dismiss();
                        mChartInfo.setVisibility(View.VISIBLE);
                        updateVisibleChart();
                        printCurrentData();
                        ((TabBarHolder)getActivity()).setTabEnabled(true);
                    }

                });

                // The worker thread does nothing itself; it only posts the runnable back to the UI
                // thread, where views may be touched. getActivity() must still return the activity
                // when it runs.
                Thread t = new Thread() {
                    public void run() {
                        Runnable r = new Runnable() {
                            public void run() {
                                // Only buttons 1–7 take their enabled state from
                                // mButtonAvailability.
                                mButton1.setEnabled(mButtonAvailability[0]);
                                mButton2.setEnabled(mButtonAvailability[1]);
                                mButton3.setEnabled(mButtonAvailability[2]);
                                mButton4.setEnabled(mButtonAvailability[3]);
                                mButton5.setEnabled(mButtonAvailability[4]);
                                mButton6.setEnabled(mButtonAvailability[5]);
                                mButton7.setEnabled(mButtonAvailability[6]);
                                if(!mFlagNoChart){
                                    // With data present the chart is resumed, and the draw
                                    // listener above finishes the setup.
                                    mSamicoChart.onResume();
                                }
                                else{
                                    // The chart is hidden rather than resumed in this branch, so
                                    // the dialog is dismissed and the tabs are re-enabled directly
                                    // here.
                                    mProgressDialog.dismiss();
                                    mSamicoChart.setVisibility(View.GONE);
                                    TextView tv = new TextView(getActivity());
                                    tv.setBackgroundColor(Color.WHITE);
                                    tv.setText("No Data");
                                    tv.setTextColor(Color.GRAY);
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                                    tv.setGravity(Gravity.CENTER);
                                    // The "No Data" view fills the container in place of the chart
                                    // that is now GONE.
                                    mContainer.addView(tv,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                                    ((TabBarHolder)getActivity()).setTabEnabled(true);
                                }
                            }
                        };
                        getActivity().runOnUiThread(r);
                    }
                };
                t.start();


                
            }
            
        });

        // Panning and moving the marker line both change the position the readout reflects, so
        // both refresh it; zooming leaves the readout as it is.
        mSamicoChart.mChartCallback = mSamicoChart.new chartCallback() {

            @Override
            public void panApplied() {
                printCurrentData();
            }

            @Override
            public void zoomApplied(ZoomEvent e) {
                // do nothing
            }

            @Override
            public void lineMoved() {
                printCurrentData();
            }

        };
        
        // Readout views, filled by printCurrentData and blanked by initCurrentData.
        mChartInfo = (LinearLayout)view.findViewById(R.id.ChartInfo);
        mDateYearText = (TextView)view.findViewById(R.id.ChartDateYear);
        mDateText = (TextView)view.findViewById(R.id.ChartDate);

        mValueTypeText1 = (TextView)view.findViewById(R.id.ChartValueType1);
        mValueTypeText2 = (TextView)view.findViewById(R.id.ChartValueType2);
        mValueTypeText3 = (TextView)view.findViewById(R.id.ChartValueType3);
        mValueTypeText4 = (TextView)view.findViewById(R.id.ChartValueType4);
        mValueTypeText5 = (TextView)view.findViewById(R.id.ChartValueType5);

        mValueText1 = (TextView)view.findViewById(R.id.ChartValue1);
        mValueText2 = (TextView)view.findViewById(R.id.ChartValue2);
        mValueText3 = (TextView)view.findViewById(R.id.ChartValue3);
        mValueText4 = (TextView)view.findViewById(R.id.ChartValue4);
        mValueText5 = (TextView)view.findViewById(R.id.ChartValue5);
        
        mButton1 = (ImageButton)view.findViewById(R.id.ChartButton1);
        mButton2 = (ImageButton)view.findViewById(R.id.ChartButton2);
        mButton3 = (ImageButton)view.findViewById(R.id.ChartButton3);
        mButton4 = (ImageButton)view.findViewById(R.id.ChartButton4);
        // Buttons for device types that the Model flags report as absent are hidden. Buttons 4 and
        // 5 (glucose and cholesterol) both follow Model.hasGlucose.
        mButton4.setVisibility(Model.hasGlucose?View.VISIBLE:View.GONE);
        mButton5 = (ImageButton)view.findViewById(R.id.ChartButton5);
        mButton5.setVisibility(Model.hasGlucose?View.VISIBLE:View.GONE);
        mButton6 = (ImageButton)view.findViewById(R.id.ChartButton6);
        mButton6.setVisibility(Model.hasThermometer?View.VISIBLE:View.GONE);
        mButton7 = (ImageButton)view.findViewById(R.id.ChartButton7);
        mButton7.setVisibility(Model.hasOximeter?View.VISIBLE:View.GONE);
        // ChartButton8 may be missing from the inflated layout, so every use of mButton8 is
        // null-checked.
        mButton8 = (ImageButton)view.findViewById(R.id.ChartButton8);
        if(mButton8!=null)
            mButton8.setVisibility(Model.hasToothbrush?View.VISIBLE:View.GONE);
        // Each listener passes the zero-based button index used by mButtonState and
        // mButtonAvailability.
        mButton1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedButton(0);
            }

        });

        mButton2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedButton(1);
            }

        });

        mButton3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedButton(2);
            }

        });

        mButton4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedButton(3);
            }

        });

        mButton5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedButton(4);
            }

        });

        mButton6.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedButton(5);
            }

        });

        mButton7.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedButton(6);
            }

        });

        if(mButton8!=null)
            mButton8.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickedButton(7);
                }

            });
        
        return view;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // If the fragment is paused while still preparing, the dialog is dismissed and the tabs
        // are re-enabled here, because the draw callback that would do both may not run.
        if(mProgressDialog!=null&&mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
            ((TabBarHolder)getActivity()).setTabEnabled(true);
        }
        mSamicoChart.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes availability and the default state in case the data changed. It sets button 0
        // to LEFT again but does not clear the other entries; only onCreateView does that.
        checkChartNum();
        // Showing the dialog fires the OnShowListener set in onCreateView, which enables buttons
        // and then resumes the chart or shows "No Data".
        mProgressDialog.show();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the email item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.email, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The email item collects the data types of the visible buttons and the visible date
        // range, then hands them to EmailFragment.
        if(item.getItemId()==R.id.menu_email){  
            Fragment fragment = null;
            try {
                fragment = ClassExtensionUtil.instantiate(EmailFragment.class, null);
            } catch (Exception e) {
                e.printStackTrace();
            } 
            Bundle bundle = new Bundle();
            ArrayList<Integer> list = new ArrayList<Integer>(mNumberOfButton);
            
            // Both weight buttons (0 and 1) map to DataPoint.TYPE_WEIGHT, and each visible one
            // adds it. Buttons 2–7 add their index minus one, so button 2 gives 1 and button 7
            // gives 6.
            for(int i=0;i<mNumberOfButton;i++){
                if(i<=1){
                    if(mButtonState[i]!=INVISIBLE){
                        list.add(DataPoint.TYPE_WEIGHT);
                    }
                }
                else{
                    if(mButtonState[i]!=INVISIBLE){
                        list.add(i-1);
                    }
                }                
            }
            
            long fromDate;
            long toDate;
            
            // The chart's visible x range gives the email period. If reading it throws, the period
            // falls back to the three months ending now.
            try{
                fromDate = mSamicoChart.getXMin();
                toDate = mSamicoChart.getXMax();
            }
            catch(Exception e){
                Calendar calendar = Calendar.getInstance();
                toDate = calendar.getTimeInMillis();
                calendar.add(Calendar.MONTH, -3);
                fromDate = calendar.getTimeInMillis();       
            }
            
            // EmailFragment receives these under the keys "types", "fromDate" and "toDate", with
            // both dates as java.util.Date.
            bundle.putSerializable("types", list);
            bundle.putSerializable("fromDate", new Date(fromDate));
            bundle.putSerializable("toDate", new Date(toDate));
            fragment.setArguments(bundle);
            
            ((MainBaseActivity)getActivity()).switchFragment(fragment, "email");
        }
        // The item is passed on to the superclass even after the fragment switch.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Counts buttons whose state is LEFT or RIGHT; for example, weight LEFT and pulse RIGHT give
     * 2. clickedButton reads this before it changes any state.
     */
    protected int clickedCount(){
        int clickedCount = 0;
        for(int i = 0; i < mNumberOfButton; i++)
            if(mButtonState[i] != INVISIBLE)
                clickedCount++;
        
        return clickedCount;
    }
    
    
    /**
     * Returns the lowest button index holding the given side, or INVISIBLE (-1) if none does. For
     * example, states {LEFT, -1, RIGHT, ...} give 0 for LEFT and 2 for RIGHT.
     */
    protected int visibleChart(int position){
        int chart = INVISIBLE;
        for(int i = 0; i < mNumberOfButton; i++){
            if(mButtonState[i] == position){
                chart = i;
                break;
            }
        }
        return chart;
    }
    
    /**
     * Used when body detail is chosen, because that group fills both axes.
     */
    protected void setAllInvisible(){
        for(int i = 0; i < mNumberOfButton; i++){
            mButtonState[i] = INVISIBLE;
        }
    }
    
    /**
     * Blood-pressure group: systolic, diastolic and pulse on one side. In each group helper only
     * the first series passes true as the third argument.
     */
    private void showPulse(Align position){
        mSamicoChart.setChartVisibleForce(CHART_SYS, position, true);
        mSamicoChart.setChartVisibleForce(CHART_DIA, position, false);
        mSamicoChart.setChartVisibleForce(CHART_PULSE, position, false);
    }
    
    /**
     * The glucose mode flag decides whether the combined series or the fasting/postprandial pair
     * is shown.
     */
    private void showGlucose(Align position){
        if(mGlucoseShowAll){
            mSamicoChart.setChartVisibleForce(CHART_GLUCOSE, position, true);            
        }
        else{
            mSamicoChart.setChartVisibleForce(CHART_FASTING, position, true);
            mSamicoChart.setChartVisibleForce(CHART_POST, position, false);
        }
    }
    
    /**
     * Weight shows a single series on the left: BMI or weight, depending on mWeightShowBMI.
     */
    private void showWeight(){
        if(mWeightShowBMI){
            mSamicoChart.setChartVisibleForce(CHART_BMI, Align.LEFT, true);
        }
        else{
            mSamicoChart.setChartVisibleForce(CHART_WEIGHT, Align.LEFT, true);
        }
    }
    
    /**
     * Body detail uses both sides: weight on the left and the four composition series on the
     * right. That is why clickedButton clears every other button before choosing it.
     */
    private void showWeightDetail(){
        mSamicoChart.setChartVisibleForce(CHART_WEIGHT, Align.LEFT, true);
        mSamicoChart.setChartVisibleForce(CHART_BONE, Align.RIGHT, true);
        mSamicoChart.setChartVisibleForce(CHART_FAT, Align.RIGHT, false);
        mSamicoChart.setChartVisibleForce(CHART_MUSCLE, Align.RIGHT, false);
        mSamicoChart.setChartVisibleForce(CHART_WATER, Align.RIGHT, false);
    }
    
    /**
     * Oximeter group: pulse rate, SpO2 and PI series on one side.
     */
    private void showOximeter(Align position){
        mSamicoChart.setChartVisibleForce(CHART_BPM, position, true);
        mSamicoChart.setChartVisibleForce(CHART_SPO2, position, false);
        mSamicoChart.setChartVisibleForce(CHART_PI, position, false);  
    }
    
    /**
     * Toothbrush series; this is the only group whose single call passes false.
     */
    private void showToothbrush(Align position){
        mSamicoChart.setChartVisibleForce(CHART_TOOTHBRUSH, position, false);
    }
    

    /**
     * Update visible chart by current button state.
     */
    protected void updateVisibleChart(){
        // hide all chart
        for(int i = 0; i < mNumberOfChart; i++){
            // Every series is hidden first, so the switches below only need to turn on what the
            // two sides hold.
            mSamicoChart.setChartInvisibleForce(i);
        }
        
        // get current visible and modify it
        int leftButton = visibleChart(LEFT);
        // The side holders come from the lowest matching button. INVISIBLE falls to the default
        // case and shows nothing.
        int rightButton = visibleChart(RIGHT);
        
        
        for(int i = 0; i < mNumberOfButton; i++){
            switch (leftButton) {
                case 0:
                    showWeight();
                    break;
                case 1:
                    showWeightDetail();
                    break;
                case 2:
                    showPulse(Align.LEFT);
                    break;
                case 3:
                    showGlucose(Align.LEFT);
                    break;
                case 4:
                    mSamicoChart.setChartVisibleForce(CHART_CHOLESTEROL, Align.LEFT, true);
                    break;
                case 5:
                    mSamicoChart.setChartVisibleForce(CHART_TEMPERATURE, Align.LEFT, true);
                    break;
                case 6:
                    showOximeter(Align.LEFT);
                    break;
                case 7:             
                    showToothbrush(Align.LEFT);
                    break;
                default:
                    break;
            }
            // There are no cases for 0 and 1 because clickedButton and checkChartNum only ever
            // place weight and body detail on the left.
            switch (rightButton) {
                case 2:
                    showPulse(Align.RIGHT);
                    break;
                case 3:
                    showGlucose(Align.RIGHT);
                    break;
                case 4:
                    mSamicoChart.setChartVisibleForce(CHART_CHOLESTEROL, Align.RIGHT, true);
                    break;
                case 5:
                    mSamicoChart.setChartVisibleForce(CHART_TEMPERATURE, Align.RIGHT, true);
                    break;
                case 6:
                    showOximeter(Align.RIGHT);
                    break;
                case 7: 
                    showToothbrush(Align.RIGHT);
                    break;
                default:
                    break;
            }
        }
        
        // After the visibility changes, the chart is repainted, the readout is blanked and
        // refilled for the new set, and the button images are updated.
        mSamicoChart.repaint();
        initCurrentData();
        printCurrentData();
        updateButtonState();
        
    }
    
    /**
     * Each button's background shows whether it is on; only the images of buttons 1 and 4 also
     * reflect a mode.
     */
    private void updateButtonState(){
        setButtonState(mButton1, mButtonState[0] != INVISIBLE);
        setButtonState(mButton2, mButtonState[1] != INVISIBLE);
        setButtonState(mButton3, mButtonState[2] != INVISIBLE);
        setButtonState(mButton4, mButtonState[3] != INVISIBLE);
        setButtonState(mButton5, mButtonState[4] != INVISIBLE);
        setButtonState(mButton6, mButtonState[5] != INVISIBLE);
        setButtonState(mButton7, mButtonState[6] != INVISIBLE);
        if(mButton8 != null)
            setButtonState(mButton8, mButtonState[7] != INVISIBLE);
        
        // The BMI icon appears only while weight is actually shown in BMI mode. The glucose icon
        // is plain when hidden, one-line for combined and two-line for split.
        if(mWeightShowBMI && mButtonState[0] != INVISIBLE)
            mButton1.setImageResource(R.drawable.weight_bmi_2x);
        else 
            mButton1.setImageResource(R.drawable.weight_2x);
        if(mButtonState[3] == INVISIBLE)
            mButton4.setImageResource(R.drawable.glu_2x);
        else{
            if(mGlucoseShowAll)
                mButton4.setImageResource(R.drawable.glu_1line_2x);
            else
                mButton4.setImageResource(R.drawable.glu_2lines_2x);
        }

    }
    
    /**
     * ifOn true selects the "on" background and false the "off" background.
     */
    protected void setButtonState(ImageButton ib, boolean ifOn){
        ib.setBackgroundResource(ifOn?R.drawable.btn_on_2x:R.drawable.btn_off_2x);
    }

    /**
     * Click one of button to decide which chart will be visible based on the button state.
     * @param index Index of button
     */
    protected void clickedButton(int index){
        // The count is taken before this tap changes anything, so a value of 1 below means exactly
        // one button was on before the tap.
        int clickedCount = clickedCount();
        
        // With Model.useEverLastLayout, tapping button index 2 uses chart_background2 when exactly
        // one button was on and chart_background1 otherwise. Tapping body detail sets
        // chart_background1, and the other buttons leave the background unchanged.
        if(Model.useEverLastLayout){
            if(index==2){
                if(clickedCount == 1){
                    mSamicoChart.setBackgroundColor(getResources().getColor(R.color.chart_background2));
                }
                else{
                    mSamicoChart.setBackgroundColor(getResources().getColor(R.color.chart_background1));
                }
            }
            else if(index!=0){
                if(index==1){
                    mSamicoChart.setBackgroundColor(getResources().getColor(R.color.chart_background1));
                }
            }

        }
        
        if(mButtonState[index] != INVISIBLE){ // if clicked button is one of the visible chart
            if(clickedCount == 1){// if there is only one clicked button, if it is one having more state, pressing it will change show state, not reset all sate(it must be the highlighted button)
                // With weight alone in plain mode, a tap switches it to BMI and the next tap
                // switches it back. Sole buttons other than weight and glucose do nothing, so the
                // last visible chart cannot be turned off.
                if(index == 0)
                    mWeightShowBMI = !mWeightShowBMI;
                else if(index == 3){
                    mGlucoseShowAll = !mGlucoseShowAll;
                }
            }
            else{ // if there are more than one clicked button, pressing it will reset its state
                // Weight in plain mode switches to BMI and stays on; only a tap in BMI mode hides
                // it. Glucose likewise goes from combined to split first. Example: weight and
                // pulse on, weight plain: a tap on weight shows BMI, a second tap hides weight.
                if(index == 0 && !mWeightShowBMI){
                    mWeightShowBMI = true;
                }
                else if(index == 3 && mGlucoseShowAll){
                    mGlucoseShowAll = false;
                }
                else{
                    mButtonState[index] = INVISIBLE;
                }
            }
            
        }
        else{ // if clicked button is one of the invisible chart
            // The sides held before the tap decide what the newly shown chart replaces.
            int l = visibleChart(LEFT);
            int r = visibleChart(RIGHT);
            
            if(index == 1){ // if user clicked bone button
                // Body detail occupies both sides (see showWeightDetail), so every other button is
                // cleared first.
                setAllInvisible();
                mButtonState[index] = LEFT;
                mButtonOldFlag = LEFT; // Bone button had been clicked
            }
            else if(index == 0){ // if user clicked Weight button
                // Weight always takes the left side. Body detail cannot share with it and is
                // hidden; any other chart on the left is moved to the right.
                if(l == 1){
                    mButtonState[l] = INVISIBLE;
                }
                else if(l != INVISIBLE)
                    mButtonState[l] = RIGHT;
                mButtonState[index] = LEFT;
                
                // Newly shown weight starts with the plain weight series rather than BMI.
                mWeightShowBMI = false;
            }
            
            else if(index == 7){ // if user clicked tooth brush
              // Toothbrush replaces whatever is on the left, and a chart on the right stays where
              // it is.
              if(l != INVISIBLE)
                  mButtonState[l] = INVISIBLE;
              mButtonState[index] = LEFT;
              
              mWeightShowBMI = false;
            }

            else{
                if(clickedCount == 1){ // there is only one clicked button now
                    
                    
                    if(l == 1){ // bone button is on
                        // if user click on one button and bone button is ON, then turn OFF bone button, and take the highlighted position
                        mButtonState[1] = INVISIBLE; // 1:bone position
                        mButtonState[index] = LEFT;
                    }
                    else{
                        // weight at left or nothing at right: the clicked chart goes to the right
                        if(l == 0 || r == INVISIBLE)
                            mButtonState[index] = RIGHT;
                        else if(l == INVISIBLE){
                            // This is reached when the sole chart sits on the right. For example,
                            // with pulse at RIGHT, tapping temperature puts temperature at LEFT.
                            mButtonState[index] = LEFT;
                        }
                    }
                }
                else{
                    // With two charts on and weight on the left, the new chart replaces whatever
                    // is on the right, and weight stays.
                    if(l == 0){ // weight at left
                        mButtonState[r] = INVISIBLE;
                        mButtonState[index] = RIGHT;
                    }
                    else
                    {
                        // toggle leftbutton and rightbutton
                        if(mButtonOldFlag == LEFT){
                            // Example: pulse on the left, cholesterol on the right, flag RIGHT.
                            // Tapping temperature hides cholesterol, puts temperature on the right
                            // and flips the flag to LEFT; tapping oximeter next then replaces
                            // pulse on the left.
                            mButtonState[l] = INVISIBLE;
                            mButtonState[index] = LEFT;
                            mButtonOldFlag = RIGHT;
                        }
                        else{
                            mButtonState[r] = INVISIBLE;
                            mButtonState[index] = RIGHT;
                            mButtonOldFlag = LEFT;
                        }
                        
                    }

                }
                

                
                // A newly shown glucose chart always starts in combined mode.
                if(index == 3){
                    mGlucoseShowAll = true;
                }
            }
            
        }
        // Logs the states of the first seven buttons only.
        Log.d("button",mButtonState[0]+" "+mButtonState[1]+" "+mButtonState[2]+" "+mButtonState[3]+" "+mButtonState[4]+" "+mButtonState[5]+" "+mButtonState[6]+"");
        // Redraws the series, the readout and the button images from the new state.
        updateVisibleChart();
        
    }
    
    /**
     * Blanks all five slots, so slots unused by the new visible set do not keep text from the
     * previous one.
     */
    private void initCurrentData(){
        mValueText1.setText("");
        mValueText2.setText("");
        mValueText3.setText("");
        mValueText4.setText("");
        mValueText5.setText("");
        
        mValueTypeText1.setText("");
        mValueTypeText2.setText("");
        mValueTypeText3.setText("");
        mValueTypeText4.setText("");
        mValueTypeText5.setText("");
    }

    /**
     * Returns the pattern for the day/month part of the readout date, taken from DateFormatUtil.
     */
    protected String getShortDateFormatString(){
        return DateFormatUtil.getInstance().getShortDateFormatString();

    }

    /**
     * Fills the readout: visible series, in chart-index order, take slots 1 to 5, and each slot
     * shows its name, color and value at the current position.
     */
    private void printCurrentData(){
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdf2;
        sdf2 = new SimpleDateFormat(getShortDateFormatString());
        String typeText = "";
        // Copy of the per-chart states, read by chart index up to mNumberOfChart - 1, so it must
        // hold at least that many entries. Entries equal to SamicoChart.INVISIBLE are skipped.
        ArrayList<Integer> chartStates = new ArrayList<Integer>(mSamicoChart.getVisibleChartIndex());
        int iCount = 0;
        Double y;
        for(int i = 0; i < mNumberOfChart; i++){
            TextView valueText;
            TextView typeTextView;
            int chartState = chartStates.get(i);
            if(chartState != SamicoChart.INVISIBLE){
                // Reads chart i's value at its intersection with the current position; a null
                // result is shown as "-" below.
                y = mSamicoChart.getValueAt(i,mSamicoChart.getIntersectionPoint(i, 2.592E8)); // 3 days in milliseconds
                int color = 0;
                // Slots are taken in the order of the visible charts. A sixth visible chart, such
                // as blood pressure on one side with oximeter on the other, falls to the default
                // case and overwrites slot 1.
                switch(iCount){
                    case 0:
                        valueText = mValueText1;
                        typeTextView = mValueTypeText1;
                        break;
                    case 1:
                        valueText = mValueText2;
                        typeTextView = mValueTypeText2;
                        break;
                    case 2:
                        valueText = mValueText3;
                        typeTextView = mValueTypeText3;
                        break;
                    case 3:
                        valueText = mValueText4;
                        typeTextView = mValueTypeText4;
                        break;
                    case 4:
                        valueText = mValueText5;
                        typeTextView = mValueTypeText5;
                        break;
                    default:
                        valueText = mValueText1;
                        typeTextView = mValueTypeText1;
                }
                // Picks the name and color for each chart index; this chain must stay in step with
                // the CHART_ and COLOR_ constants.
                if(i == CHART_WEIGHT){
                    typeText = getString(R.string.weight);
                    color = COLOR_WEIGHT;
                 }
                else if(i == CHART_BMI) {
                    typeText = getString(R.string.bmi);
                    color = COLOR_BMI;
                }
                else if(i == CHART_BONE) {
                    typeText = getString(R.string.bone);
                    color = COLOR_BONE;
                }
                else if(i == CHART_FAT) {
                    typeText = getString(R.string.fat);
                    color = COLOR_FAT;
                }
                else if(i == CHART_MUSCLE) {
                    typeText = getString(R.string.muscle);
                    color = COLOR_MUSCLE;
                }
                else if(i == CHART_WATER) {
                    typeText = getString(R.string.water);
                    color = COLOR_WATER;
                }
                else if(i == CHART_SYS) {
                    typeText = getString(R.string.sys);
                    color = COLOR_SYS;
                }
                else if(i == CHART_DIA) {
                    typeText = getString(R.string.dia);
                    color = COLOR_DIA;
                }
                else if(i == CHART_PULSE) {
                    typeText = getString(R.string.pulse);
                    color = COLOR_PULSE;
                }
                else if(i == CHART_FASTING) {
                    typeText = getString(R.string.fasting_abbr);
                    color = COLOR_FASTING;
                }
                else if(i == CHART_POST) {
                    typeText = getString(R.string.postprandial_abbr);
                    color = COLOR_POST;
                }
                else if(i == CHART_GLUCOSE) {
                    typeText = getString(R.string.glucose_abbr);
                    color = COLOR_GLUCOSE;
                }
                else if(i == CHART_CHOLESTEROL) {
                    typeText = getString(R.string.cholesterol_abbr);
                    color = COLOR_CHOLESTEROL;
                }
                else if(i == CHART_TEMPERATURE) {
                    typeText = getString(R.string.temp_abbr);
                    color = COLOR_TEMPERATURE;
                }
                else if(i == CHART_BPM) {
                    typeText = getString(R.string.pr_bpm);
                    color = COLOR_BPM;
                }
                else if(i == CHART_SPO2) {
                    typeText = getString(R.string.spo2);
                    color = COLOR_SPO2;
                }
                else if(i == CHART_PI) {
                    typeText = getString(R.string.pi);
                    color = COLOR_PI;
                }
                else if(i == CHART_TOOTHBRUSH) {
                    typeText = getString(R.string.toothbrush);
                    color = COLOR_TOOTHBRUSH;
                }

                if(y!=null){
                    String valueString;
                    // Values are rounded to one decimal, except pulse rate and SpO2. For example,
                    // 72.46 gives round(724.6) = 725, then 72.5; an SpO2 of 97.6 gives 98.
                    if(i!=CHART_BPM&&i!=CHART_SPO2)
                        valueString = ""+Math.round(y*10)/(float)10;
                    else
                        valueString = ""+Math.round(y);

                    // Only PI gets a percent sign here; the body-composition series are shown
                    // without one in the readout.
                    if(i==CHART_PI)
                        valueString += "%";
                    valueText.setText(valueString);
                }
                else{
                    valueText.setText("-");
                }

                typeTextView.setText(typeText);

                // Model.useEverLastLayout replaces the series color with black text.
                if(Model.useEverLastLayout)
                    color = Color.rgb(0, 0, 0);
                valueText.setTextColor(color);
                typeTextView.setTextColor(color);
                iCount++;
            }
        }
        // The date comes from getIntersectionPoint(0, null), so it does not depend on which charts
        // are visible. "yyyy" fills the year view and the short pattern fills the date view.
        Date date = new Date(mSamicoChart.getIntersectionPoint(0, null).longValue());
        
        mDateYearText.setText(sdf.format(date));
        mDateText.setText(sdf2.format(date));
        
    }
    
    /**
     * Adds one series, with x as epoch milliseconds stored as double. The line is 2 scaled pixels
     * wide, so a scaledDensity of 3.0 gives 6 px. yLimit is {max, min} or null and is handed back
     * unchanged.
     */
    protected void addChart(ArrayList<Double> date, ArrayList<Double> value, final int color, final String unit, final Double[] yLimit){
        Log.d("chart","date.size() = "+date.size());
        mSamicoChart.addData(date,value,mSamicoChart.new initMethod() {

            @Override
            public void setRendererProperty(XYSeriesRenderer renderer) {
                // Resources are read when the renderer is set up, so the fragment must still be
                // attached at that time.
                float scaledDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
                renderer.setLineWidth(2*scaledDensity);
                renderer.setColor(color);
            }

            @Override
            public Double[] setYAxisLimit() {
                return yLimit;
            }
            
        },unit);   
    }

        /**
         * Sets the initial state from which data sets are empty. Button 0 is set LEFT, and each
         * empty set passes LEFT to the next button, so the first button among 0–6 with data starts
         * on the left. Example: no weight and no body data but pulse present makes button 2 LEFT.
         * If 0–6 are all empty, no button is LEFT, even with toothbrush data.
         */
        protected void checkChartNum() {
            int checkNoChart = mNumberOfChart;
            mFlagNoChart = false;
            
            // the first chart will be visible first
            mButtonState[0] = LEFT;
            // The first replacement in clickedButton's two-chart branch takes the right side.
            mButtonOldFlag = RIGHT;
            
            // These queries match those in addChart(), so availability agrees with what is
            // plotted.
            User user = Model.getInstance().getCurrentUser();
            if (user.getAllDataPoints(DataPoint.TYPE_WEIGHT).size()==0) {
                if (mButtonState[0] == LEFT) {
                        mButtonState[0] = INVISIBLE;
                    mButtonState[1] = LEFT;
                }
                // Each empty data set subtracts the number of charts it feeds: 2 for weight
                // (weight and BMI), 4 for body detail, 3 for blood pressure, 3 for glucose, 1 each
                // for cholesterol and temperature, 3 for oximeter and 1 for toothbrush, adding up
                // to all 18 charts.
                checkNoChart -= 2;
                mButtonAvailability[0] = false;
            }

            // Same filter that addChart uses to select the records for the four body-composition
            // series.
            String query = "weight_type = 1";
            ArrayList<Integer> dp_types = new ArrayList<Integer>();
            dp_types.add(DataPoint.TYPE_WEIGHT);
            if (user.getAllDataPoints(dp_types,query,null,null,true,-1,-1).size()==0) {
                if (mButtonState[1] == LEFT) {
                        mButtonState[1] = INVISIBLE;
                    mButtonState[2] = LEFT;
                }
                checkNoChart -= 4;
                mButtonAvailability[1] = false;
            }

            if (user.getAllDataPoints(DataPoint.TYPE_PULSE).size()==0) {
                if (mButtonState[2] == LEFT) {
                        mButtonState[2] = INVISIBLE;
                    mButtonState[3] = LEFT;
                }
                checkNoChart -= 3;
                mButtonAvailability[2] = false;
            }

            // Glucose readings are split by type: fasting readings count as type 1, and every
            // other type counts as type 2.
            List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_GLUCOSE);
            int countType1 = 0;
            int countType2 = 0;
            for (DataPoint dp: alldp) {
                if (dp.getGlucoseType()==DataPoint.GLUCOSE_TYPE_FASTING) {
                    countType1++;
                }
                else {
                    countType2++;
                }
            }
            // The glucose button is disabled only when there is no glucose reading at all.
            if (countType1==0&&countType2==0) {
                if (mButtonState[3] == LEFT) {
                        mButtonState[3] = INVISIBLE;
                    mButtonState[4] = LEFT;
                }
                checkNoChart -= 3;
                mButtonAvailability[3] = false;
            }
            else {
                // Only one glucose kind present removes just one chart; the glucose button stays
                // available.
                if (countType1==0) {
                    checkNoChart -= 1;
                    mButtonAvailability[3] = true;
                }
                else if (countType2==0){
                    checkNoChart -= 1;
                    mButtonAvailability[3] = true;
                }
            }

            if (user.getAllDataPoints(DataPoint.TYPE_CHOLESTEROL).size()==0) {
                if (mButtonState[4] == LEFT) {
                        mButtonState[4] = INVISIBLE;
                    mButtonState[5] = LEFT;
                }
                checkNoChart -= 1;
                mButtonAvailability[4] = false;
            }

            if (user.getAllDataPoints(DataPoint.TYPE_TEMPERATURE).size()==0) {
                if (mButtonState[5] == LEFT) {
                        mButtonState[5] = INVISIBLE;
                    mButtonState[6] = LEFT;
                }
                checkNoChart -= 1;
                mButtonAvailability[5] = false;
            }

            if (user.getAllDataPoints(DataPoint.TYPE_OXIMETER).size()==0) {
                if (mButtonState[6] == LEFT) {
                        mButtonState[6] = INVISIBLE;
                }
                checkNoChart -= 3;
                mButtonAvailability[6] = false;
            }

            // Toothbrush data affects only the count; it sets no button state or availability
            // here.
            if (user.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH).size()==0) {
                checkNoChart -= 1;
            }

            // mFlagNoChart is reset to false at the start of each call, so the flag always
            // reflects the current data.
            if (checkNoChart == 0)
                mFlagNoChart = true;
        }
    
    /**
     * Loads every data set of the current user and passes 18 series to SamicoChart in CHART_
     * order. Empty sets are still added, which keeps the indices aligned.
     */
    protected void addChart() {
        // weight data
        ArrayList<Double> weightDate = new ArrayList<Double>();
        ArrayList<Double> weightValue = new ArrayList<Double>();

        ArrayList<Double> bmiDate = new ArrayList<Double>();
        ArrayList<Double> bmiValue = new ArrayList<Double>();

        // body data
        ArrayList<Double> bodyDate = new ArrayList<Double>();
        ArrayList<Double> boneValue = new ArrayList<Double>();
        ArrayList<Double> fatValue = new ArrayList<Double>();
        ArrayList<Double> muscleValue = new ArrayList<Double>();
        ArrayList<Double> waterValue = new ArrayList<Double>();

        // bloodpressure data
        ArrayList<Double> bpDate = new ArrayList<Double>();
        ArrayList<Double> sysValue = new ArrayList<Double>();
        ArrayList<Double> diaValue = new ArrayList<Double>();
        ArrayList<Double> pulseValue = new ArrayList<Double>();

        // fasting glucose data
        ArrayList<Double> fastingDate = new ArrayList<Double>();
        ArrayList<Double> fastingValue = new ArrayList<Double>();

        // postprandial glucose data
        ArrayList<Double> postDate = new ArrayList<Double>();
        ArrayList<Double> postValue = new ArrayList<Double>();
        
        // all type glucose data
        ArrayList<Double> glucoseDate = new ArrayList<Double>();
        ArrayList<Double> glucoseValue = new ArrayList<Double>();

        // cholesterol data
        ArrayList<Double> cholDate = new ArrayList<Double>();
        ArrayList<Double> cholValue = new ArrayList<Double>();

        // temperature data
        ArrayList<Double> tempDate = new ArrayList<Double>();
        ArrayList<Double> tempValue = new ArrayList<Double>();

        // oximeter data
        ArrayList<Double> oxDate = new ArrayList<Double>();
        ArrayList<Double> bpmValue = new ArrayList<Double>();
        ArrayList<Double> spo2Value = new ArrayList<Double>();
        ArrayList<Double> piValue = new ArrayList<Double>();
        
        // toothbrush data
        ArrayList<Double> toothbrushDate = new ArrayList<Double>();
        ArrayList<Double> toothbrushValue = new ArrayList<Double>();
        
        // max1 and min1 hold the y range of the group being built. Each group resets them on its
        // first record, so an empty group reuses the previous group's values in its yLimit.
        double max1 = 0, min1 = 0;
        // Body detail writes into this array. Later groups allocate new arrays because
        // setYAxisLimit hands out the captured reference, and refilling this one would change the
        // limits the body-detail charts receive.
        Double[] yLimit = new Double[2];

        User user = Model.getInstance().getCurrentUser();
        List<DataPoint> alldp = user.getAllDataPoints(DataPoint.TYPE_WEIGHT);
        DataPoint thisdp;

            double wValue, bValue;
            for (int i = 0; i < alldp.size(); i++) {
                thisdp = alldp.get(i);
                // Weight and BMI take their x values from the same records. Mass is converted by
                // Utils.convertedMass into the unit named by Utils.massUnitString.
                weightDate.add((double) thisdp.getDateCreate().getTime());
                wValue = Utils.convertedMass(thisdp);
                weightValue.add(wValue);

                bmiDate.add((double) thisdp.getDateCreate().getTime());
                bValue = thisdp.getBmi();
                bmiValue.add(bValue);
            }

        addChart(weightDate, weightValue, COLOR_WEIGHT, Utils.massUnitString(), null);
        addChart(bmiDate, bmiValue, COLOR_BMI, "", null);

        String query = "weight_type = 1";
        ArrayList<Integer> dp_types = new ArrayList<Integer>();
        dp_types.add(DataPoint.TYPE_WEIGHT);
        alldp = user.getAllDataPoints(dp_types,query,null,null,true,-1,-1);
            
            for (int i = 0; i < alldp.size(); i++) { // body fat
                thisdp = alldp.get(i);
                bodyDate.add((double) thisdp.getDateCreate().getTime());
                boneValue.add((double) thisdp.getBone());
                fatValue.add((double) thisdp.getFat());
                muscleValue.add((double) thisdp.getMuscle());
                waterValue.add((double) thisdp.getWater());
                
                // The range is seeded from bone on the first record, then widened over all four
                // composition values. For example, bone 3.2, fat 22.5, muscle 40.1 and water 55.0
                // give max 55.0 and min 3.2.
                if(i==0)
                    max1 = min1 = boneValue.get(i);
                max1 = Math.max(muscleValue.get(i), Math.max(fatValue.get(i), Math.max(waterValue.get(i),Math.max(boneValue.get(i), max1))));
                min1 = Math.min(muscleValue.get(i), Math.min(fatValue.get(i), Math.min(waterValue.get(i),Math.min(boneValue.get(i), min1))));
            }
            yLimit[0] = max1;
            yLimit[1] = min1;
            // All four series get the same limits, so they share one scale on the right side.
            addChart(bodyDate, boneValue, COLOR_BONE, "%" , yLimit);
            addChart(bodyDate, fatValue, COLOR_FAT, "%", yLimit);
            addChart(bodyDate, muscleValue, COLOR_MUSCLE, "%", yLimit);
            addChart(bodyDate, waterValue, COLOR_WATER, "%", yLimit);

        alldp = user.getAllDataPoints(DataPoint.TYPE_PULSE);
            for (int i = 0; i < alldp.size(); i++) {
                thisdp = alldp.get(i);
                bpDate.add((double) thisdp.getDateCreate().getTime());
                sysValue.add(thisdp.getSys());
                diaValue.add(thisdp.getDia());
                pulseValue.add(thisdp.getPulse());

                if(i==0)
                    max1 = min1 = sysValue.get(i);
                max1 = Math.max(pulseValue.get(i), Math.max(diaValue.get(i), Math.max(sysValue.get(i), max1)));
                min1 = Math.min(pulseValue.get(i), Math.min(diaValue.get(i), Math.min(sysValue.get(i), min1)));
            }
            // Systolic, diastolic and pulse share one range covering all three value kinds.
            yLimit = new Double[] {max1, min1};
            addChart(bpDate, sysValue, COLOR_SYS, "", yLimit);
            addChart(bpDate, diaValue, COLOR_DIA, "", yLimit);
            addChart(bpDate, pulseValue, COLOR_PULSE, "", yLimit);

        alldp = user.getAllDataPoints(DataPoint.TYPE_GLUCOSE);
            for (int i = 0; i < alldp.size(); i++) {
                thisdp = alldp.get(i);
                double d = thisdp.getDateCreate().getTime();
                double g = Utils.convertedGlucose(thisdp.getGlucose());
                // Each reading goes into the fasting or the postprandial series by its type, and
                // always into the combined series, which therefore holds every reading.
                if (thisdp.getGlucoseType()==DataPoint.GLUCOSE_TYPE_FASTING) {
                    fastingDate.add(d);
                    fastingValue.add(g);
                }
                else {
                    postDate.add(d);
                    postValue.add(g);
                }
                glucoseDate.add(d);
                glucoseValue.add(g);

                if(i==0)
                    max1 = min1 = glucoseValue.get(i);
                // The range covers all glucose readings and is shared by all three glucose series,
                // so switching the glucose mode keeps the same scale.
                max1 = Math.max(glucoseValue.get(i), max1);
                min1 = Math.min(glucoseValue.get(i), min1);
            }
            yLimit = new Double[] {max1, min1};
            addChart(fastingDate, fastingValue, COLOR_FASTING, Utils.concentrationUnitString(), yLimit);
            addChart(postDate, postValue, COLOR_POST, Utils.concentrationUnitString(), yLimit);
            addChart(glucoseDate, glucoseValue, COLOR_GLUCOSE, Utils.concentrationUnitString(), yLimit);

            alldp = user.getAllDataPoints(DataPoint.TYPE_CHOLESTEROL);
            for (int i =0; i<alldp.size(); i++) {
                thisdp = alldp.get(i);
                cholDate.add((double) thisdp.getDateCreate().getTime());
                cholValue.add(Utils.convertedCholesterol(thisdp.getCholesterol()));
            }
            
            // Cholesterol, temperature and toothbrush pass null limits.
            addChart(cholDate, cholValue, COLOR_CHOLESTEROL, Utils.concentrationUnitString(), null);

            alldp = user.getAllDataPoints(DataPoint.TYPE_TEMPERATURE);
            for (int i =0; i< alldp.size(); i++) {
                thisdp = alldp.get(i);
                tempDate.add((double) thisdp.getDateCreate().getTime());
                tempValue.add(Utils.convertedTemperature(thisdp.getTemperature()));
            }
            addChart(tempDate, tempValue, COLOR_TEMPERATURE, Utils.temperatureUnitString(), null);

        alldp = user.getAllDataPoints(DataPoint.TYPE_OXIMETER);
            
            for (int i = 0; i < alldp.size(); i++) {
                thisdp = alldp.get(i);
                oxDate.add((double) thisdp.getDateCreate().getTime());
                // Oximeter averages: pulse rate, SpO2 and PI share one range, so PI is plotted on
                // the same scale as SpO2.
                bpmValue.add((double) thisdp.getBpmAvg());
                spo2Value.add((double) thisdp.getSpo2Avg());
                piValue.add((double) thisdp.getPiAvg());

                if(i==0)
                    max1 = min1 = bpmValue.get(i);
                max1 = Math.max(piValue.get(i), Math.max(spo2Value.get(i), Math.max(bpmValue.get(i), max1)));
                min1 = Math.min(piValue.get(i), Math.min(spo2Value.get(i), Math.min(bpmValue.get(i), min1)));
            }
            yLimit = new Double[] {max1, min1};
            addChart(oxDate, bpmValue, COLOR_BPM, "", yLimit);
            addChart(oxDate, spo2Value, COLOR_SPO2, "", yLimit);
            addChart(oxDate, piValue, COLOR_PI, "", yLimit);
        
        alldp = user.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH);
        for(int i=0; i<alldp.size(); i++){
                thisdp = alldp.get(i);
        toothbrushDate.add((double) thisdp.getDateCreate().getTime());
        toothbrushValue.add((double) thisdp.getToothbrushDuration());
        }

        // The last series added, which gets index CHART_TOOTHBRUSH (17).
        addChart(toothbrushDate,toothbrushValue,COLOR_TOOTHBRUSH,"",null);

    }

}
