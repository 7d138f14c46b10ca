/*
 * Plots health measurements selected with a row of toggle buttons, and fills an info panel with
 * the readings nearest to a movable vertical line on the chart. A click goes through
 * onChartButtonClicked, which updates mStatus.selectedButtons. refreshChartTypIfNeeded then
 * switches between time and bar charts, and refreshWithSelectedBtns redraws the buttons and calls
 * refreshGraph. refreshGraph calls configuratePlots, which gives each selected type a y scale
 * (resolveScale) and has SamicoChart2 build its series (setupPlotsForButton). updateInfoView then
 * writes values through InfoViewHolder, and pan and line-move callbacks call it again. mStatus,
 * mRenderer, mDataSet, scaleArray and infoViewHolder are shared by these steps, so onCreateView
 * must build the info view and renderer before the first refresh.
 */
package hk.teldato.samico.fragment.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ArrayListMultimap;

import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.fragment.EmailFragment;
import hk.teldato.samico.model.ClassExtensionUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.achartengine.LabelFormatter;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartFragment2 extends Fragment {
	/**
	 * Belongs to the fragment instance rather than its view, so a selection made earlier is still
	 * here when onCreateView runs again and gets restored instead of reset to weight.
	 */
	ChartButtonStatus mStatus = ChartButtonStatus.initialButtonStatus();
	XYMultipleSeriesDataset mDataSet;
	XYMultipleSeriesRenderer mRenderer;
	View infoView;
	SamicoChart2 chart;
	/**
	 * Maps a y scale index to the button plotted on it. resolveScale fills it, and
	 * configuratePlots removes buttons that are no longer selected so that the remaining ones keep
	 * their scale.
	 */
	private SparseArray<ChartTypeButton> scaleArray = new SparseArray<ChartTypeButton>();

	protected InfoViewHolder infoViewHolder;
	
    /**
     * Panning changes the visible x range, so the date under the line and the nearest readings are
     * recomputed. Zooming triggers nothing here.
     */
    private SamicoChart2.ChartTouchListener touchListener = new SamicoChart2.ChartTouchListener() {
		@Override
		public void onPanApplied() {
			updateInfoView();
		}
		
		@Override
		public void onZoomApplied() {
		}
	};
	
	/**
	 * Dragging the line changes the time it points at, so the info panel values are looked up
	 * again.
	 */
	public SamicoChart2.LineViewGestureListener lineViewGestureListener = new SamicoChart2.LineViewGestureListener(){
		@Override
		public void onLineMoved() {
			updateInfoView();
		}
		
	};
	
	/**
	 * Holds which buttons exist on this device, which are selected and in which state, and the
	 * views of the available buttons.
	 */
	public static class ChartButtonStatus {
		
		private List<ChartTypeButton> buttonData;
		private List<ChartTypeButton> unwantedButtons;
		
		/**
		 * Insertion order matters: when two types are selected and a third is clicked,
		 * onChartButtonClicked drops the last-inserted key. The click rules keep this map at two
		 * entries at most. The state tells weight from BMI and combined glucose from the
		 * fasting/postprandial pair.
		 */
		private LinkedHashMap<ChartTypeButton, ChartButtonState> selectedButtons = new LinkedHashMap<ChartTypeButton, ChartButtonState>();
		/**
		 * Filled only for available buttons in setupButtons. updateButtonState looks selected
		 * buttons up here, so a selected type must also be available.
		 */
		public Map<ChartTypeButton, View> buttons = new HashMap<ChartTypeButton, View>();
		
		
		/**
		 * Availability is read from the Model flags once, when the status is created.
		 */
		public static ChartButtonStatus initialButtonStatus() {
			ChartButtonStatus status = new ChartButtonStatus();
			//sets the selectable buttons
			status.buttonData = ChartTypeButton.getAvailableButtons();
			status.unwantedButtons = ChartTypeButton.getUnavailableButtons();
			return status;
		}
		
		
	}
	
	/**
	 * AlternateState is only reached by WeightBtn and GlucoseBtn, which onChartButtonClicked
	 * toggles between the two states.
	 */
	private enum ChartButtonState {
		Selected, AlternateState;
		
	}
	
	/**
	 * index sets the order in which selected types are plotted and listed in the info panel, and
	 * the email type list uses it; resId is the ImageButton for the type in the chart layout.
	 */
	public enum ChartTypeButton {
		WeightBtn(0, R.id.ChartButton1), 
		WeightMiscBtn(1, R.id.ChartButton2),
		PulseBtn(2, R.id.ChartButton3), 
		GlucoseBtn(3, R.id.ChartButton4), 
		CholestrolBtn(4, R.id.ChartButton5), 
		ThermometerBtn(5, R.id.ChartButton6), 
		OximeterBtn(6, R.id.ChartButton7), 
		ToothbrushBtn(7, R.id.ChartButton8);
		
		public final int index;
		public final int resId;
		ChartTypeButton(int index, int resId) 
		{
			this.index = index;
			this.resId = resId;
		}
		
		/**
		 * Returns how many value slots a type fills in the info panel. It must match the addValue
		 * calls in setDpValues and the titles in setAppearanceForDataType: WeightMiscBtn writes
		 * five values, pulse and oximeter three. The state is not read, so glucose in
		 * AlternateState still gets 1 and updateInfoView calls setDpValues twice. Toothbrush gets
		 * 0, so its null case writes no placeholders.
		 */
		public static int getNumOfLabels(ChartTypeButton button, ChartButtonState state) {
			switch (button) {
			case WeightMiscBtn:
				return 5;
			case PulseBtn:
			case OximeterBtn:
				return 3;
			case WeightBtn:
			case GlucoseBtn:
			case CholestrolBtn:
			case ThermometerBtn:
				return 1;
			default:
				return 0;
			}
		}
		
		/**
		 * A missing glucose feature hides both the glucose and the cholesterol buttons.
		 */
		public static List<ChartTypeButton> getUnavailableButtons() {
			List<ChartTypeButton> buttons = new ArrayList<ChartTypeButton>();
			if (!Model.hasGlucose) {
				buttons.add(GlucoseBtn);
				buttons.add(CholestrolBtn);
			}
			if (!Model.hasThermometer) {
				buttons.add(ThermometerBtn);
			}
			if (!Model.hasOximeter) {
				buttons.add(OximeterBtn);
			}
			if (!Model.hasToothbrush) {
				buttons.add(ToothbrushBtn);
			}
			return buttons;
		}
		
		/**
		 * All enum values in declaration order, minus the unavailable ones.
		 */
		public static List<ChartTypeButton> getAvailableButtons() {
			List<ChartTypeButton> buttons = new ArrayList<>(Arrays.asList(ChartTypeButton.values()));
			buttons.removeAll(ChartTypeButton.getUnavailableButtons());
			return buttons;
		}
	}
    
    /**
     * Only called because onCreate enables the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.email, menu);
    }
    
    /**
     * Opens the email screen with the selected measurement types and a date range as arguments.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        
        if (item.getItemId() == R.id.menu_email) {
            Fragment f = null;
			try {  
				f = ClassExtensionUtil.instantiate(EmailFragment.class, null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            Bundle bundle = new Bundle();
            ArrayList<Integer> types = new ArrayList<Integer>();
            for (ChartTypeButton button : mStatus.selectedButtons.keySet()) {
				
                // Both weight buttons send TYPE_WEIGHT. Every other button sends its index minus
                // one, for example PulseBtn (index 2) sends 1.
                if (button.equals(ChartTypeButton.WeightMiscBtn) || button.equals(ChartTypeButton.WeightBtn)) {
                    types.add(DataPoint.TYPE_WEIGHT);
                } else {
                    types.add(button.index - 1);
                }
            }

            long fromDate, toDate;
            // When the chart has data, the visible x bounds (epoch milliseconds) are the range.
            // Otherwise the range is the three months ending now.
            if (chart.getDataMap().size() > 0) {
                fromDate = (long) mRenderer.getXAxisMin();
                toDate = (long) mRenderer.getXAxisMax();
            } else {
                Calendar cal = Calendar.getInstance();
                toDate = cal.getTimeInMillis();
                cal.add(Calendar.MONTH, -3);
                fromDate = cal.getTimeInMillis();
            }
            
            bundle.putSerializable("types", types);
            bundle.putSerializable("fromDate", new Date(fromDate));
            bundle.putSerializable("toDate", new Date(toDate));
            
            f.setArguments(bundle);
            ((MainBaseActivity) getActivity()).switchFragment(f, "email");
            
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Without this the email menu item is never created.
    	this.setHasOptionsMenu(true);
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The info view holder is built before initChart because initChart's refreshGraph calls
    	// updateInfoView, which writes into the holder and reads mRenderer.
    	super.onCreateView(inflater, container, savedInstanceState);
    	
        View rootView = inflater.inflate(R.layout.frag_chart, container, false);
        
        infoView = rootView.findViewById(R.id.ChartInfo);
        
        
        infoView.setVisibility(View.VISIBLE);
        initInfoView(infoView);
        chart = (SamicoChart2) rootView.findViewById(R.id.samicoChart);
        mDataSet = new XYMultipleSeriesDataset();
        // Two scales: index 0 drawn on the left and index 1 on the right, as set in setupRenderer.
        mRenderer = new XYMultipleSeriesRenderer(2);
        setupButtons(rootView);
        // Starts in the normal (non-toothbrush) panel mode. refreshChartTypIfNeeded switches modes
        // later.
        infoViewHolder.showInfo();
        initChart();
        
        
        
        chart.setBackgroundColor(Color.WHITE);
       
        // On the first view weight is selected by a simulated click. Otherwise the kept selection
        // is re-applied, including the chart type.
        if (this.mStatus.selectedButtons.size() == 0) {
            this.onChartButtonClicked(ChartTypeButton.WeightBtn);
        } else {
            this.refreshChartTypIfNeeded();
            this.refreshWithSelectedBtns();
        }
        
        return rootView;
    }

    /**
     * The renderer is configured before it is handed to the chart, and the listeners are attached
     * before the first refresh.
     */
    public void initChart() {
        this.setupRenderer();
        chart.setup(mRenderer, mDataSet);
        chart.setLineViewGestureListener(lineViewGestureListener);

        chart.setTouchListener(touchListener);
        this.refreshGraph();
    }

    private void setupRenderer() {
        mRenderer.setPanEnabled(true, false);
        mRenderer.setShowLegend(false);
        mRenderer.setApplyBackgroundColor(true);
        // x values are epoch milliseconds, so the zoom stops at a visible width of 172,800,000 ms,
        // which is 48 hours.
        mRenderer.setZoomInLimitX(1.728E08);

        // AChartEngine reads margins as top, left, bottom, right, so only the bottom gets 10.
        int[] margins = { 0, 0, 10, 0 };
        
        
        // Label size grows faster than the density: at scaledDensity 2 it is 11 × 2^1.4 ≈ 11 ×
        // 2.64 ≈ 29.
        float labelSize = (float) (11 * Math.pow(getActivity().getResources().getDisplayMetrics().scaledDensity, 1.4));
        
        mRenderer.setLabelsTextSize(labelSize);
        mRenderer.setMarginsColor(Color.GRAY);
        mRenderer.setMargins(margins);
        mRenderer.setAxesColor(Color.BLACK);
        mRenderer.setAxisTitleTextSize(24);
        mRenderer.setLabelsColor(Color.BLACK);

        mRenderer.setYLabelsColor(0, Color.BLACK);
        mRenderer.setYLabelsColor(1, Color.BLACK);
        // Shifts y labels by half their text size, about -14.5 for a 29 px label.
        mRenderer.setYLabelsVerticalPadding(-labelSize / 2);

        // These run after the black settings above, so axes end up white and the white x labels
        // override the general black label color.
        mRenderer.setXLabelsColor(Color.WHITE);
        mRenderer.setAxesColor(Color.WHITE);
        mRenderer.setAntialiasing(true);
        mRenderer.setClickEnabled(false);
        mRenderer.setInScroll(true);
        // Scale 0 is drawn on the left, scale 1 on the right, with labels on the matching side.
        mRenderer.setYAxisAlign(Align.LEFT, 0);
        mRenderer.setYAxisAlign(Align.RIGHT, 1);

        mRenderer.setYLabelsAlign(Align.LEFT, 0);
        mRenderer.setYLabelsAlign(Align.RIGHT, 1);

        mRenderer.setYLabelsPadding(-10);
    }

   

    /**
     * Shows and wires the available buttons, storing each view in mStatus.buttons, and hides the
     * unavailable ones. The loop variable is final so each listener reports its own type.
     */
    private void setupButtons(View v) {
        for (final ChartTypeButton button : mStatus.buttonData) {
            ImageButton imgBtn = (ImageButton) v.findViewById(button.resId);
            imgBtn.setVisibility(View.VISIBLE);
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChartFragment2.this.onChartButtonClicked(button);
                }
            };
            imgBtn.setOnClickListener(clickListener);
            mStatus.buttons.put(button, imgBtn);
            
           
        }
        for (ChartTypeButton button : mStatus.unwantedButtons) {
            ImageButton imgBtn = (ImageButton) v.findViewById(button.resId);
            imgBtn.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume() {
        // Rebuilds the plots from the chart's data each time the fragment resumes.
        refreshGraph();
        super.onResume();
    }
    
    /**
     * Finds five star views and five title/value pairs by the resource names star1..star5,
     * ChartValueType1..5 and ChartValue1..5. Five is the number of normal slots addValue can fill,
     * which WeightMiscBtn uses up.
     */
    private void initInfoView(View infoView) {
        infoViewHolder = new InfoViewHolder();
        
        infoViewHolder.infoLabelContainer = (ViewGroup) infoView.findViewById(R.id.infoLabelsContainer);
        infoViewHolder.toothbrushLabelContainer = (ViewGroup) infoView.findViewById(R.id.toothbrushInfoContainer);
        infoViewHolder.toothbrushView = (ViewGroup) infoView.findViewById(R.id.toothbrushView);

        infoViewHolder.yearTv = (TextView) infoView.findViewById(R.id.ChartDateYear);
        infoViewHolder.dateTv = (TextView) infoView.findViewById(R.id.ChartDate);
        for (int i = 0; i < 5; i++) {
            Resources res = this.getResources();
            int starId = res.getIdentifier("star" + (i + 1), "id", getActivity().getPackageName());
            int titleId = res.getIdentifier("ChartValueType" + (i + 1), "id", getActivity().getPackageName());
            int valId = res.getIdentifier("ChartValue" + (i + 1), "id", getActivity().getPackageName());
            
            TextView titleTv = (TextView) infoView.findViewById(titleId);
            TextView valTv = (TextView) infoView.findViewById(valId);
            ImageView starView = (ImageView) infoView.findViewById(starId);
            
            infoViewHolder.starViews.add(starView);
            infoViewHolder.addTitleValueTextViewPair(titleTv, valTv);
        }
    }
    
    /**
     * Resets the write cursor, then fills values in button index order. setAppearanceForDataType
     * adds titles in that same order, so each value lands beside its title.
     */
    private void updateInfoView() {
        infoViewHolder.clearValues();
        this.updateInfoViewDate(chart.getLinePosition());
        ArrayList<ChartTypeButton> btnTypes = ChartFragment2.sortedSelectedBtn(this.mStatus.selectedButtons); 

        for (ChartTypeButton btn : btnTypes) {
            DataPoint dp;
            ChartButtonState state = mStatus.selectedButtons.get(btn);
            // Glucose in AlternateState fills two slots, fasting then postprandial, each searched
            // within 259,200,000 ms (72 hours) of the line.
            if (btn == ChartTypeButton.GlucoseBtn && state != ChartButtonState.Selected) {
                dp = this.findNearestGlucoseDatapoint(259200000L, DataPoint.GLUCOSE_TYPE_FASTING);
                infoViewHolder.setDpValues(dp, ChartTypeButton.getNumOfLabels(btn, state), state);
                dp = this.findNearestGlucoseDatapoint(259200000L, DataPoint.GLUCOSE_TYPE_POSTPRANDIAL);
                infoViewHolder.setDpValues(dp, ChartTypeButton.getNumOfLabels(btn, state), state);
            } else {
                if (btn == ChartTypeButton.ToothbrushBtn) {
                    // Toothbrush readings are searched within 10 hours. A hit shows the stars and
                    // one row per session (start time as title, duration as value). A miss hides
                    // the toothbrush view. setDpValues then adds nothing, because the toothbrush
                    // type has no case there and gets 0 labels.
                    dp = this.findNearestDatapoint(1000l * 60 * 60 * 10, btn); //check for 10 hrs
                    if (dp != null) {
                        updateScoreStars(dp);
                        infoViewHolder.toothbrushView.setVisibility(View.VISIBLE);
                        
                        List<ToothbrushSession> sessions = dp.getToothbrushSessions();
                        infoViewHolder.setupToothbrushInfoBlock(this.getActivity().getLayoutInflater(), sessions.size());
                        for (int i = 0; i < sessions.size(); i++) {
                            infoViewHolder.setTitleAndColorsForViewAtIndex(i, Utils.timeString(sessions.get(i).getDateCreated()), Color.BLACK);
                            infoViewHolder.addValue(Utils.durationString(sessions.get(i).getDuration()));
                        }
                    } else {
                        infoViewHolder.toothbrushView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    dp = this.findNearestDatapoint(259200000L, btn);
                }
                infoViewHolder.setDpValues(dp, ChartTypeButton.getNumOfLabels(btn, state), state);
            }
        }
    }
    
    /**
     * Copies the keys and sorts them by index, so the plot and panel order ignores the order of
     * the clicks. Indexes are 0 to 7, so the subtraction cannot overflow.
     */
    public static ArrayList<ChartTypeButton> sortedSelectedBtn(Map<ChartTypeButton, ChartButtonState> buttons) {
        ArrayList<ChartTypeButton> btnTypes = new ArrayList<ChartTypeButton>(buttons.keySet());
        Collections.sort(btnTypes, new Comparator<ChartTypeButton>() {
            @Override
            public int compare(ChartTypeButton t1, ChartTypeButton t2) {
                return t1.index - t2.index;
            }
        });
        return btnTypes;
    }
    
    /**
     * Whole points give full stars and any fraction gives one half star. Example: score 3.5 gives
     * intPart 3 and decimalPart 5, so stars 1 to 3 get star01, star 4 gets star02 and star 5 gets
     * star03.
     */
    private void updateScoreStars(DataPoint dp) {
        int intPart = (int) (dp.getToothbrushScore() / 1.0f);
        float decimalPart = (dp.getToothbrushScore() % 1.0f) * 10;
        
        int i;
        for (i = 0; i < intPart; i++) {
            infoViewHolder.starViews.get(i).setImageResource(R.drawable.star01);
        }
        
        for (i = intPart; i < 5; i++) {
            if (i == intPart && decimalPart != 0) {
                infoViewHolder.starViews.get(i).setImageResource(R.drawable.star02);
            } else {
                infoViewHolder.starViews.get(i).setImageResource(R.drawable.star03);
            }
        }
    }
    
    /**
     * Treats linePosition as a fraction of the visible x range. Example: min 1,000,000, max
     * 2,000,000, position 0.25 gives 1,250,000 ms. The year and the dd/MM day are shown in
     * separate views.
     */
    private void updateInfoViewDate(double linePosition) {
        final double diff = this.mRenderer.getXAxisMax() - this.mRenderer.getXAxisMin();
        double position = this.mRenderer.getXAxisMin() + linePosition * diff;
        Date d = new Date((long) position);
        SimpleDateFormat format = new SimpleDateFormat("yyyy"); 
        infoViewHolder.yearTv.setText(format.format(d));
        SimpleDateFormat format1 = new SimpleDateFormat("dd/MM"); 
        infoViewHolder.dateTv.setText(format1.format(d));
    }
    
    /**
     * Rebuilds all series from the current selection. When the chart's data map ends up empty,
     * both the chart and the info panel are hidden instead of drawn.
     */
    public void refreshGraph() {
        mDataSet.clear();
        mRenderer.removeAllRenderers();
        this.configuratePlots();
        
        if (chart.getDataMap().size() > 0) {
            chart.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.VISIBLE);
            this.updateInfoView();
            chart.repaint();
        } else {
            chart.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
        }
        
        // Removes the y text label at value 0 on scale 0 after the rebuild.
        mRenderer.removeYTextLabel(0, 0);
    }
    
    /**
     * Clears pan limits, y titles, renderers and the chart's data map so the setup*Plots calls
     * start empty. Scale entries of deselected buttons are dropped first so that resolveScale
     * keeps the scales of buttons still selected.
     */
    private void configuratePlots() {
        mRenderer.setPanLimits(null);
        mRenderer.removeAllRenderers();
        mDataSet.clear();
        chart.setYTitle("", 0);
        chart.setYTitle("", 1);
        
        //decide which scale a plot is associate with
        boolean isToothbrushPlot = false;
        
        
        // Keys are collected first and removed after the loop, because removing while iterating by
        // position would shift keyAt.
        List<Integer> keyList = new ArrayList<Integer>();
        int key;
        ChartTypeButton btn;
        for (int i = 0; i < scaleArray.size(); i++) {
            
            key = scaleArray.keyAt(i);
            btn = scaleArray.get(key);
            if (!mStatus.selectedButtons.containsKey(btn)) {
                keyList.add(key);
            }
        }
        for (Integer k : keyList) {
            scaleArray.remove(k);
        }
        
       
        
        chart.getDataMap().clear();
        // Sorted order matters: WeightBtn (index 0) claims scale 0 before the others are resolved.
        for (ChartTypeButton buttonType : ChartFragment2.sortedSelectedBtn(mStatus.selectedButtons)) {
            if (buttonType == ChartTypeButton.ToothbrushBtn) {
                isToothbrushPlot = true;
            }
            int scale = this.resolveScale(buttonType);
            setupPlotsForButton(buttonType, mStatus.selectedButtons.get(buttonType), scale);
        }
        
        
        // The left labels go transparent when nothing is on scale 0. Example: weight on 0 and
        // glucose on 1, then weight deselected; glucose keeps scale 1 and the left axis has
        // nothing to label.
        if (scaleArray.get(0) == null) {
            mRenderer.setYLabelsColor(0, Color.TRANSPARENT);
        } else {
            mRenderer.setYLabelsColor(0, Color.BLACK);
        }
        
        this.updateInfoView();
        
        // Line width follows density, for example 6 px at scaledDensity 3.
        final float density = this.getActivity().getResources().getDisplayMetrics().scaledDensity;
        for (int i = 0; i < mRenderer.getSeriesRendererCount(); i++) {
            XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(i);
            renderer.setLineWidth(2f*density);
        }
        
        // Passes false whenever the toothbrush series is among the plots.
        chart.regulateBounds(!isToothbrushPlot);
    
    }
    
    /**
     * ToothbrushBtn, WeightMiscBtn and OximeterBtn clear the map and fall through to the WeightBtn
     * case, so all four take scale 0, replacing any entry there. Other types keep their existing
     * scale. A new one gets 0 when the map is empty, 1 when the only entry is on 0, 0 when the
     * only entry is elsewhere, and 2 when two entries exist. Example: pulse on 0, then weight is
     * added; weight replaces pulse at 0, and pulse, now not found, gets 1.
     */
    private int resolveScale(ChartTypeButton button) {
        int scale = 0;
        switch (button) {
        case ToothbrushBtn:
        case WeightMiscBtn:
        case OximeterBtn:
            scaleArray.clear();
        case WeightBtn:
            scaleArray.put(scale, button);
            break;
        default:
            if (scaleArray.indexOfValue(button) != -1) {
                scale = scaleArray.keyAt(scaleArray.indexOfValue(button));
            } else {
                scale = 0;
                if (scaleArray.size() != 0) {
                    if (scaleArray.size() == 1) {
                        if (scaleArray.keyAt(0) == 0) {
                            scale = 1;
                        } else {
                            scale = 0;
                        }
                    } else {
                        scale = 2;
                    }
                }
                scaleArray.put(scale, button);
            } 
        }
        return scale;
    }
    
    
    private void setupPlotsForButton(ChartTypeButton buttonType, ChartButtonState state, int scale) {
        // The formatter is reset on every call so only the toothbrush plot keeps its minute/second
        // labels.
        mRenderer.setYLabelFormatter(null);
        switch (buttonType) {
        case ToothbrushBtn:
            mRenderer.setYLabelFormatter(new LabelFormatter() {
                @Override
                public String getLabelText(double value) {
                    // Treats the y value as seconds: 125 becomes "2m5s".
                    int m = (int) (value / 60);
                    int s = (int) (value % 60);
                    return String.format("%dm%ds", m ,s);
                }
            });
            chart.setupToothbrushPlots();
            break;
            
        case WeightBtn:
            // Weight and glucose pass true when in AlternateState, meaning BMI and the
            // fasting/postprandial pair.
            chart.setupWeightPlots(state == ChartButtonState.Selected ? false : true, scale);
            break;
            
        case WeightMiscBtn:
            chart.setupWeightMiscPlots();
            break;
            
        case PulseBtn:
            chart.setupPulsePlots(scale);
            break;
            
        case GlucoseBtn:
            chart.setupGlucosePlots(state == ChartButtonState.Selected ? false : true, scale);
            break;
            
        case CholestrolBtn:
            chart.setupCholestrolPlots(scale);
            break;
            
        case ThermometerBtn:
            chart.setupTemperaturePlots(scale);
            break;
            
        case OximeterBtn:
            chart.setupOximeterPlots();
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Both weight buttons fall to the default and map to TYPE_WEIGHT.
     */
    private static int getDataPointTypeFromButtonType(ChartTypeButton typeButton) {
        
        switch (typeButton) {
        case PulseBtn:
            return DataPoint.TYPE_PULSE;
        case GlucoseBtn:
            return DataPoint.TYPE_GLUCOSE;
        case CholestrolBtn:
            return DataPoint.TYPE_CHOLESTEROL;
        case ToothbrushBtn:
            return DataPoint.TYPE_TOOTHBRUSH;
        case ThermometerBtn:
            return DataPoint.TYPE_TEMPERATURE;
        case OximeterBtn:
            return DataPoint.TYPE_OXIMETER;
        default:
            return DataPoint.TYPE_WEIGHT;
        }
    }
    
    /**
     * With one type selected, clicking it toggles weight or glucose between states and otherwise
     * does nothing, so the last selection can't be removed. With two selected, clicking a selected
     * weight or glucose steps Selected, AlternateState, removed; any other selected type is
     * removed. Toothbrush, weight-misc and oximeter always replace the whole selection, so they
     * are never shown with another type. The chart type is rechecked only when a type was added.
     */
    private void onChartButtonClicked(ChartTypeButton buttonType) {
        boolean refreshTypeIfNeeded = false;
        if (mStatus.selectedButtons.size() == 1) {
            if (mStatus.selectedButtons.containsKey(buttonType)) {
                if (buttonType == ChartTypeButton.WeightBtn || buttonType == ChartTypeButton.GlucoseBtn) {
                    ChartButtonState state = mStatus.selectedButtons.get(buttonType);
                    if (state == ChartButtonState.Selected) {
                        // put on a key already in a LinkedHashMap keeps its position, so toggling
                        // the state does not make it the last-inserted key.
                        mStatus.selectedButtons.put(buttonType, ChartButtonState.AlternateState);
                    } else {
                        mStatus.selectedButtons.put(buttonType, ChartButtonState.Selected);
                    }
                }
            } else {
                if (mStatus.selectedButtons.containsKey(ChartTypeButton.ToothbrushBtn) || mStatus.selectedButtons.containsKey(ChartTypeButton.WeightMiscBtn) || mStatus.selectedButtons.containsKey(ChartTypeButton.OximeterBtn) 
                        || buttonType == ChartTypeButton.ToothbrushBtn || buttonType == ChartTypeButton.WeightMiscBtn || buttonType == ChartTypeButton.OximeterBtn) {
                    mStatus.selectedButtons.clear();
                }
                mStatus.selectedButtons.put(buttonType, ChartButtonState.Selected);
                refreshTypeIfNeeded = true;
            }
        } else if (mStatus.selectedButtons.size() == 2) {
            if (mStatus.selectedButtons.containsKey(buttonType)) {
                if (buttonType == ChartTypeButton.WeightBtn || buttonType == ChartTypeButton.GlucoseBtn) {
                    ChartButtonState state = mStatus.selectedButtons.get(buttonType);
                    if (state == ChartButtonState.Selected) {
                        mStatus.selectedButtons.put(buttonType, ChartButtonState.AlternateState);
                    } else if (state == ChartButtonState.AlternateState) {
                        mStatus.selectedButtons.remove(buttonType);
                    }
                } else {
                    mStatus.selectedButtons.remove(buttonType);
                }
            } else {
                if (buttonType == ChartTypeButton.ToothbrushBtn || buttonType == ChartTypeButton.WeightMiscBtn || buttonType == ChartTypeButton.OximeterBtn) {
                    mStatus.selectedButtons.clear();
                }
                else {
                    // two already selected: drop the last one
                    List<ChartTypeButton> keys = new ArrayList<ChartTypeButton>(mStatus.selectedButtons.keySet());
                    // keySet follows insertion order, so the most recently added type is the one
                    // replaced.
                    mStatus.selectedButtons.remove(keys.get(keys.size() - 1));
                }
                refreshTypeIfNeeded = true;
                mStatus.selectedButtons.put(buttonType, ChartButtonState.Selected);
            }
        } else {
            // Only the empty case reaches here, since the map never holds more than two entries.
            mStatus.selectedButtons.put(buttonType, ChartButtonState.Selected);
        }
        if (refreshTypeIfNeeded) {
            this.refreshChartTypIfNeeded();
        }
        this.refreshWithSelectedBtns();
    }
    
    /**
     * Toothbrush data uses a bar chart with the session panel, and all other data uses a time
     * chart with the normal panel. The view is reset only when the type actually changes.
     */
    private void refreshChartTypIfNeeded() {
        boolean toothbrushSelected = mStatus.selectedButtons.containsKey(ChartTypeButton.ToothbrushBtn);
        boolean isTimeChart = (chart.chartType == SamicoChart2.ChartType.TimeChart);
        boolean resetGraphicalView = false;
        if (toothbrushSelected && isTimeChart) {
            resetGraphicalView = true;
            chart.changeChartType(SamicoChart2.ChartType.BarChart);
            infoViewHolder.showToothbrushInfo();
        } else if (!toothbrushSelected && !isTimeChart) {
            resetGraphicalView = true;
            chart.changeChartType(SamicoChart2.ChartType.TimeChart);
            infoViewHolder.showInfo();
        }
        if (resetGraphicalView) {
            chart.resetGraphicalView();
        }
    }
    
    /**
     * Redraws the button images, then the plots and values, then the titles and colors for the
     * selected types.
     */
    private void refreshWithSelectedBtns() {
        this.updateButtonState();
        this.refreshGraph();
        infoViewHolder.setAppearanceForDataType(mStatus.selectedButtons, this.getActivity());
    }
    
    /**
     * First resets every available button to the off background and its default icon, then marks
     * the selected ones as on. Weight and glucose show a different icon in AlternateState.
     */
    private void updateButtonState() {
        //set the buttons image to off states
        for (Entry<ChartTypeButton, View> entry: this.mStatus.buttons.entrySet()) {
            entry.getValue().setBackgroundResource(R.drawable.btn_off_2x);
            ImageButton btn = (ImageButton) this.mStatus.buttons.get(entry.getKey());
            ChartTypeButton type = entry.getKey();
            if (type.equals(ChartTypeButton.WeightBtn)) {
                btn.setImageResource(R.drawable.weight_2x);
            } else if (type.equals(ChartTypeButton.GlucoseBtn)) {
                btn.setImageResource(R.drawable.glu_2x);
            }
        }
        
        // set the buttons image to on states
        for (Entry<ChartTypeButton, ChartButtonState> entry: this.mStatus.selectedButtons.entrySet()) {
            ImageButton selectedBtn = (ImageButton) this.mStatus.buttons.get(entry.getKey());
            selectedBtn.setBackgroundResource(R.drawable.btn_on_2x);
            ChartTypeButton type = entry.getKey();
            if (type.equals(ChartTypeButton.WeightBtn)) {
                if (entry.getValue().equals(ChartButtonState.Selected)) {
                    selectedBtn.setImageResource(R.drawable.weight_2x);
                } else {
                    selectedBtn.setImageResource(R.drawable.weight_bmi_2x);
                }
            } else if (type.equals(ChartTypeButton.GlucoseBtn)) {
                if (entry.getValue().equals(ChartButtonState.Selected)) {
                    selectedBtn.setImageResource(R.drawable.glu_2x);
                } else {
                    selectedBtn.setImageResource(R.drawable.glu_2lines_2x);
                }
            }
        }
    }
    
    // finds the glucose data point of the given glucose type nearest to the line position
    public DataPoint findNearestGlucoseDatapoint(long tolerance, int glucoseType) {
        // Only keys inside the open window (position − tolerance, position + tolerance) in
        // milliseconds count. Among those, the reading closest to the line is kept, and on a tie
        // the first one found stays.
        DataPoint nearest = null;
        final double diff = this.mRenderer.getXAxisMax() - this.mRenderer.getXAxisMin();
        double position = this.mRenderer.getXAxisMin() + chart.getLinePosition() * diff;
                
        ArrayListMultimap<Long, DataPoint> dataPointMap = chart.getDataMap();
        for (Long timeVal : dataPointMap.keySet()) {
            for (DataPoint dp :  dataPointMap.get(timeVal)) {
                if (dp.getType() == DataPoint.TYPE_GLUCOSE && dp.getGlucoseType() == glucoseType) {
                    if (timeVal > position - tolerance && timeVal < tolerance + position) {
                        if (nearest == null) {
                            nearest = dp;
                        } else { // else we check which is close
                            if (Math.abs(nearest.getDateCreate().getTime() - position) > Math.abs(timeVal - position)) {
                                nearest = dp;
                            }
                        }
                    }
                }
            }
        }
        
        return nearest;
    }
    
    public DataPoint findNearestDatapoint(long tolerance, ChartTypeButton buttonType) {
        // Same search as the glucose version, but it matches on the type mapped from the button,
        // with no glucose subtype filter. Example: with tolerance 259,200,000 ms, readings more
        // than 72 hours from the line are ignored.
        DataPoint nearest = null;
        int type = ChartFragment2.getDataPointTypeFromButtonType(buttonType);
        final double diff = this.mRenderer.getXAxisMax() - this.mRenderer.getXAxisMin();
        double position = this.mRenderer.getXAxisMin() + chart.getLinePosition() * diff;
                
        ArrayListMultimap<Long, DataPoint> dataPointMap = chart.getDataMap();
        for (Long timeVal : dataPointMap.keySet()) {
            for (DataPoint dp :  dataPointMap.get(timeVal)) {
                if (dp.getType() == type) {
                    if (timeVal > position - tolerance && timeVal < tolerance + position) {
                        if (nearest == null) {
                            nearest = dp;
                        } else { // else we check which is close
                            if (Math.abs(nearest.getDateCreate().getTime() - position) > Math.abs(timeVal - position)) {
                                nearest = dp;
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }
    
    /**
     * Example: getMax(3, 7, 5) returns 7.
     */
    public static double getMax(double... values) {
        return ChartFragment2.getLimit(true, values);
    }
    
    public static double getMin(double... values) {
        return ChartFragment2.getLimit(false, values);
    }
    
    /**
     * Starts from the first value and folds the rest in with max or min. A single value is
     * returned as is. An empty array fails on values[0] with an index exception.
     */
    private static double getLimit(boolean isMax, double... values) {
        double compVal;
        if (values.length == 1) {
            compVal = values[0];
        } else {
            compVal = values[0];
            for (int i = 1; i < values.length; i++) {
                if (isMax) {
                    compVal = Math.max(compVal, values[i]);
                } else {
                    compVal = Math.min(compVal, values[i]);
                } 
            }
        }
       return compVal;
    }
    
    
    /**
     * Keeps the info panel views in two modes: five fixed title/value pairs, or toothbrush rows
     * inflated per session. titleValuePosition is the write cursor addValue advances, and
     * clearValues must reset it before each fill.
     */
    private static class InfoViewHolder {
        private List<TextView> titleViews = new ArrayList<TextView>();
        private List<TextView> valueViews = new ArrayList<TextView>();
        
        private List<ImageView> starViews = new ArrayList<ImageView>();
        private List<TextView> toothbrushTitleViews = new ArrayList<TextView>();
        private List<TextView> toothbrushValueViews = new ArrayList<TextView>();
        private ViewGroup infoLabelContainer;
        private ViewGroup toothbrushLabelContainer;
        private ViewGroup toothbrushView;
        public TextView yearTv;
        public TextView dateTv;
        
        private int titleValuePosition = 0;
        boolean isShowingToothbrushInfo = false;
        
        /**
         * Makes the row count equal the session count, inflating missing rows or removing extras
         * from the end. Example: 3 rows and 1 session give diff 2, so indexes 2 and then 1 are
         * removed. Container children line up with the lists because rows are only added here and
         * showInfo removes them all.
         */
        public void setupToothbrushInfoBlock(LayoutInflater inflater, int numOfSessions) {
            this.clearValues();
            
            if (this.toothbrushTitleViews.size() < numOfSessions) {
                for (int i = this.toothbrushTitleViews.size(); i < numOfSessions; i++) {
                    View v = inflater.inflate(R.layout.block_toothbrush_info, toothbrushLabelContainer, false);
                    TextView titleView = (TextView) v.findViewById(R.id.toothbrushTitle);
                    TextView valueView = (TextView) v.findViewById(R.id.toothbrushValue);
                    toothbrushLabelContainer.addView(v);
                    toothbrushTitleViews.add(titleView);
                    toothbrushValueViews.add(valueView);
                }
            } else {
                // remove the surplus session views from the end
                int diff = toothbrushTitleViews.size() - numOfSessions;
                int size = toothbrushTitleViews.size();
                for (int i = 0; i < diff; i++) {
                    int index = size - i - 1;
                    toothbrushLabelContainer.removeViewAt(index);
                    toothbrushTitleViews.remove(index);
                    toothbrushValueViews.remove(index);
                }
            } 
        }
        
        public void showToothbrushInfo() {
            this.infoLabelContainer.setVisibility(View.GONE);
            this.toothbrushView.setVisibility(View.VISIBLE);
            isShowingToothbrushInfo = true;
        }
        
        /**
         * Drops every toothbrush row so the next switch to toothbrush mode inflates them again.
         */
        public void showInfo() {
            toothbrushTitleViews.clear();
            toothbrushValueViews.clear();
            this.infoLabelContainer.setVisibility(View.VISIBLE);
            this.toothbrushView.setVisibility(View.GONE);
            toothbrushLabelContainer.removeAllViews();
            isShowingToothbrushInfo = false;
        }
        
        public void addTitleValueTextViewPair(TextView titleTv, TextView valueTv) {
            titleViews.add(titleTv);
            valueViews.add(valueTv);
        }
        
        /**
         * Only moves the cursor back. Old text stays until it is overwritten.
         */
        public void clearValues() {
            titleValuePosition = 0;
        }
        
        /**
         * Writes into the toothbrush rows or the normal pairs depending on the mode. The value
         * gets the title's color.
         */
        private void setTitleAndColorsForViewAtIndex(int index, String title, int color) {
            List<TextView> titleList = isShowingToothbrushInfo ? toothbrushTitleViews : titleViews;
            List<TextView> valueList =  isShowingToothbrushInfo ? toothbrushValueViews : valueViews;
            
            TextView title1Tv = titleList.get(index);
            TextView value1Tv = valueList.get(index);
            title1Tv.setText(title);
            title1Tv.setTextColor(color);
            value1Tv.setTextColor(color);
        }
        
        /**
         * Only the five normal pairs are shown or hidden here; toothbrush rows are not affected.
         */
        private void setVisibilityForViews(int visibleViewNum) {
            for (int i = 0; i < titleViews.size(); i++) {
                TextView titleTv = titleViews.get(i);
                TextView valueTv = valueViews.get(i);
                int visibility = i < visibleViewNum ? View.VISIBLE : View.GONE;
                titleTv.setVisibility(visibility);
                valueTv.setVisibility(visibility);
            }
        }
        
        /**
         * The checks run in button index order, the same order updateInfoView writes values. When
         * toothbrush is selected it is alone, so no title is set and index 0 hides all five normal
         * pairs.
         */
        public void setAppearanceForDataType(Map<ChartTypeButton, ChartButtonState> buttons, Context context) {
            int index = 0;
            Resources resources = context.getResources();
            if (buttons.containsKey(ChartTypeButton.WeightBtn)) {
                if (buttons.get(ChartTypeButton.WeightBtn) == ChartButtonState.Selected) {
                    this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.weight), SamicoChart2.ChartConstants.COLOR_WEIGHT);
                } else {
                    this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.bmi), SamicoChart2.ChartConstants.COLOR_BMI);
                }
            }
            if (buttons.containsKey(ChartTypeButton.WeightMiscBtn)) {
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.weight), SamicoChart2.ChartConstants.COLOR_WEIGHT);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.bone), SamicoChart2.ChartConstants.COLOR_BONE);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.fat), SamicoChart2.ChartConstants.COLOR_FAT);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.muscle), SamicoChart2.ChartConstants.COLOR_MUSCLE);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.water), SamicoChart2.ChartConstants.COLOR_WATER);
            }
            if (buttons.containsKey(ChartTypeButton.PulseBtn)) {
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.sys), SamicoChart2.ChartConstants.COLOR_SYS);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.dia), SamicoChart2.ChartConstants.COLOR_DIA);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.pulse), SamicoChart2.ChartConstants.COLOR_PULSE);
            }
            if (buttons.containsKey(ChartTypeButton.GlucoseBtn)) {
                
                if (buttons.get(ChartTypeButton.GlucoseBtn) == ChartButtonState.Selected) {
                    this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.glucose_abbr), SamicoChart2.ChartConstants.COLOR_GLUCOSE);
                } else {
                    this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.fasting_abbr), SamicoChart2.ChartConstants.COLOR_FASTING);
                    this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.postprandial_abbr), SamicoChart2.ChartConstants.COLOR_POST);
                }
            }
            if (buttons.containsKey(ChartTypeButton.CholestrolBtn)) {
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.cholesterol_abbr), SamicoChart2.ChartConstants.COLOR_CHOLESTEROL);
            }
            if (buttons.containsKey(ChartTypeButton.ThermometerBtn)) {
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.temp_abbr), SamicoChart2.ChartConstants.COLOR_TEMPERATURE);
            }
            if (buttons.containsKey(ChartTypeButton.OximeterBtn)) {
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.pr_bpm), SamicoChart2.ChartConstants.COLOR_BPM);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.spo2), SamicoChart2.ChartConstants.COLOR_SPO2);
                this.setTitleAndColorsForViewAtIndex(index++, resources.getString(R.string.pi), SamicoChart2.ChartConstants.COLOR_PI);
            }
            if (buttons.containsKey(ChartTypeButton.ToothbrushBtn)) {
                
            }
            //hide the unused views
            this.setVisibilityForViews(index);
        }
        
        
        /**
         * A missing reading still writes "--" into each of its slots so the readings after it stay
         * beside their titles. For weight, one label means WeightBtn (weight or BMI by state),
         * otherwise the five WeightMiscBtn values are written.
         */
        public void setDpValues(DataPoint dp, int numOfLabels, ChartButtonState state) {
            if (dp == null) { // clear labels
                for (int i = 0; i < numOfLabels; i++) {
                    this.addValue("--");
                }
            } else { 
                switch (dp.getType()) {
                case DataPoint.TYPE_GLUCOSE:
                    this.addValue(Utils.convertedGlucoseString(dp.getGlucose()));
                    break;
                case DataPoint.TYPE_PULSE:
                    this.addValue( "" + Utils.formatDouble(dp.getSys(), 1));
                    this.addValue( "" + Utils.formatDouble(dp.getDia(), 1));
                    this.addValue( "" + Utils.formatDouble(dp.getPulse(), 1));
                    break;
                case DataPoint.TYPE_WEIGHT:
                    if (numOfLabels == 1) {
                        if (state == ChartButtonState.Selected) {
                            this.addValue(Utils.convertedMassString(dp.getWeight()));
                        } else {
                            this.addValue( Utils.formatDouble(dp.getBmi(),1));
                        }
                    } else {
                        this.addValue( Utils.convertedMassString(dp.getWeight()));
                        this.addValue( Utils.formatDouble(dp.getBone(),1));
                        this.addValue( Utils.formatDouble(dp.getFat(),1));
                        this.addValue( Utils.formatDouble(dp.getMuscle(),1));
                        this.addValue( Utils.formatDouble(dp.getWater(),1));
                    }
                    break;
                case DataPoint.TYPE_CHOLESTEROL:
                    this.addValue( "" + Utils.formatDouble(dp.getCholesterol(),1));
                    break;
                case DataPoint.TYPE_TEMPERATURE:
                    this.addValue( "" + Utils.formatDouble(dp.getTemperature(),1));
                    break;
                case DataPoint.TYPE_OXIMETER:
                    this.addValue( Utils.formatDouble(dp.getBpmAvg(), 1));
                    this.addValue( Utils.formatDouble(dp.getSpo2Avg(), 1));
                    this.addValue( Utils.formatDouble(dp.getPiAvg(), 1));
                    break;
                default:
                    break;
                }
            }   
        }
        
        /**
         * Throws once the cursor passes the views in the current mode, for example a sixth value
         * in the normal panel.
         */
        private void addValue(String value) {
            List<TextView> valueList =  isShowingToothbrushInfo ? toothbrushValueViews : valueViews;
            if (titleValuePosition >= valueList.size()) {
                throw new IllegalStateException("Info view only has " + valueList.size() + " textviews, please add more in code");
            }
            TextView valueTv = valueList.get(titleValuePosition);
            titleValuePosition++;
            valueTv.setText(value);
        }
    
    }
}
