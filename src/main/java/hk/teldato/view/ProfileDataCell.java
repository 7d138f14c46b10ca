/*
 * A cell that shows the latest values for one measurement type, with titles and indicator lights
 * that appear only while it is highlighted. createInstanceByType inflates the layout for a type.
 * The caller then sets dataType and calls configReference, which looks up that layout's views and
 * fills the values, titles and lights lists. updateValuesByDp writes a DataPoint into those views,
 * and highlight and unHighlight change the lists' visibility and value margins. configReference
 * must run first, because until then the lists and view fields are null.
 */
package hk.teldato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.ArrayList;

public class ProfileDataCell extends RelativeLayout {
	/**
	 * These three lists hold the views that change on highlight. configReference rebuilds all of
	 * them for the current dataType.
	 */
	public ArrayList<TextView> values;
	public ArrayList<View> titles;
	public ArrayList<View> lights;
	public View visibleBg;
	
	public RelativeLayout container;
	/**
	 * Selects which views configReference looks up. Set it before that call, and keep it equal to
	 * the DataPoint types later passed to updateValuesByDp, because each case uses only its own
	 * fields.
	 */
	public int dataType;
	public ImageView ivIcon;
	
	// weight view
	private TextView tvBmi;
	private TextView tvWeight;
	private ImageView bmiLight;
	
	// pulse view
	private TextView tvSys;
	private TextView tvDia;
	private TextView tvPulse;
	private ImageView sysLight;
	private ImageView diaLight;
	
	// glucose, cholestrol
	private TextView tvGc;
	private ImageView gcLight;
	
	// temperature
	private TextView tvTemp;
	private ImageView tempLight;
	
	// oximeter
	private TextView tvSpo2;
	private TextView tvBpm;
	private TextView tvPi;
	
	// Toothbrush
	private TextView tvDuration;
	private TextView tvScore;
	
	private static final String TAG = "ProfileDataCell";
	
	public ProfileDataCell(Context context) {
		super(context);
	}
	
	public ProfileDataCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProfileDataCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void unHighlight() {
		setClickable(false);
		
		// Titles become GONE and give up their space, while lights become INVISIBLE and keep
		// theirs. Each value keeps its left margin, and its top, right and bottom margins reset to
		// 0.
		for (View v : titles) {
			v.setVisibility(View.GONE);
		}
		for (View v : lights) {
			v.setVisibility(View.INVISIBLE);
		}
		for (View v : values) {			
			LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin, 0, 0, 0);
			v.setLayoutParams(layoutParams);
		}
	}
	
	public void highlight() {
		setClickable(true);
		// bringToFront raises the cell above its siblings in the parent's drawing order.
		bringToFront();
		for (View v : titles) {
			v.setVisibility(View.VISIBLE);
		}
		for (View v : lights) {
			v.setVisibility(View.VISIBLE);
		} 
		for (View v : values) {
			// Values move down by this dimension. unHighlight undoes it by setting the top margin
			// to zero.
			int marginTop = (int) getResources().getDimension(R.dimen.cell_highlight_value_margin);
			LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
			Log.d(TAG, "marginstart: " + layoutParams.getMarginStart() + ", leftMargin: " + layoutParams.leftMargin);
			layoutParams.setMargins(layoutParams.leftMargin, marginTop, 0, 0);
			v.setLayoutParams(layoutParams);
		}
	}
	
	public void configReference() {
		// These three ids are looked up for every type. The glucose case relies on ivIcon being
		// set here first.
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		container = (RelativeLayout) findViewById(R.id.content_container);
		visibleBg = findViewById(R.id.visible_bg);
		
		// New lists are made on each call, so calling again replaces the entries rather than
		// duplicating them.
		values = new ArrayList<TextView>();
		titles = new ArrayList<View>();
		lights = new ArrayList<View>();
		
		switch (dataType) {
		case DataPoint.TYPE_WEIGHT:
			tvBmi = (TextView) findViewById(R.id.home_bmi);
			tvWeight = (TextView) findViewById(R.id.home_weight);
			values.add(tvBmi);
			values.add(tvWeight);
			
			bmiLight = (ImageView) findViewById(R.id.cell_bmi_light);
			lights.add(bmiLight);
			break;
			
		case DataPoint.TYPE_PULSE:
			tvSys = (TextView) findViewById(R.id.home_sys);
			tvDia = (TextView) findViewById(R.id.home_dia);
			tvPulse = (TextView) findViewById(R.id.home_pulse);
			values.add(tvSys);
			values.add(tvDia);
			values.add(tvPulse);
			
			sysLight = (ImageView) findViewById(R.id.cell_sys_light);
			diaLight = (ImageView) findViewById(R.id.cell_dia_light);
			lights.add(sysLight);
			lights.add(diaLight);
			break;
			
		// Falls through into the cholesterol case so glucose reuses the cholesterol views after changing icon
		// and title.
		case DataPoint.TYPE_GLUCOSE: // shares the cholesterol layout
			ivIcon.setImageResource(R.drawable.home_glu);
			TextView tvTitle = (TextView) findViewById(R.id.cell_title_1);
			tvTitle.setText(R.string.glucose);
			
		case DataPoint.TYPE_CHOLESTEROL:
			tvGc = (TextView) findViewById(R.id.home_gc);
			values.add(tvGc);
			gcLight = (ImageView) findViewById(R.id.cell_gc_light);
			lights.add(gcLight);
			break;
		
		case DataPoint.TYPE_TEMPERATURE:
			tvTemp = (TextView) findViewById(R.id.home_temp);
			values.add(tvTemp);
			tempLight = (ImageView) findViewById(R.id.cell_temp_light);
			lights.add(tempLight);
			break;
			
		// Oximeter and toothbrush add values only, so highlight has no lights to show for them. An
		// unknown type adds nothing.
		case DataPoint.TYPE_OXIMETER:
			tvSpo2 = (TextView) findViewById(R.id.home_spo2);
			tvBpm = (TextView) findViewById(R.id.home_bpm);
			tvPi = (TextView) findViewById(R.id.home_pi);
			values.add(tvSpo2);
			values.add(tvBpm);
			values.add(tvPi);
			break;
			
		case DataPoint.TYPE_TOOTHBRUSH:
			tvDuration = (TextView) findViewById(R.id.home_duration);
			tvScore = (TextView) findViewById(R.id.home_score);
			values.add(tvDuration);
			values.add(tvScore);
			break;
			
	    default:
	    	break;
		}
		
		// Layouts have different numbers of titles, so missing ids are skipped. The list order is
		// cell_title_1, cell_title_3, cell_title_2.
		View title1 = findViewById(R.id.cell_title_1);
		View title2 = findViewById(R.id.cell_title_3);
		View title3 = findViewById(R.id.cell_title_2);
		
		if (title1 != null) titles.add(title1);
		if (title2 != null) titles.add(title2);
		if (title3 != null) titles.add(title3);
	}
	
	/**
	 * Glucose and cholesterol share one layout; unknown types fall back to the weight layout. Inflated
	 * without a parent, so layout params come from the caller.
	 */
	public static ProfileDataCell createInstanceByType(int type, LayoutInflater li) {
		int res = R.layout.profile_data_cell_weight;
		switch(type) {
	    case DataPoint.TYPE_WEIGHT:
	    	res = R.layout.profile_data_cell_weight;
	    	break;
	    case DataPoint.TYPE_PULSE:
	    	res = R.layout.profile_data_cell_pulse;
	    	break;
	    case DataPoint.TYPE_GLUCOSE:
	    case DataPoint.TYPE_CHOLESTEROL:
	    	res = R.layout.profile_data_cell_gc;
	    	break;
	    case DataPoint.TYPE_TEMPERATURE:
	    	res = R.layout.profile_data_cell_temp;
	    	break;
	    case DataPoint.TYPE_OXIMETER:
	    	res = R.layout.profile_data_cell_oximeter;
	    	break;
        case DataPoint.TYPE_TOOTHBRUSH:
            res = R.layout.profile_data_cell_toothbrush;
            break;
	    default:
	    	break;	
	    }
		  // The inflated root must be a ProfileDataCell or the cast throws. dataType is not set
		  // here.
		  return (ProfileDataCell) li.inflate(res, null);
	}
	
	public void updateValuesByDp(DataPoint dp, User u) {
	    // Switches on the DataPoint's own type. If that type differs from the dataType given to
	    // configReference, the needed view fields are null and the calls on them throw.
	    switch(dp.getType()) {
	    case DataPoint.TYPE_WEIGHT:
	      tvWeight.setText(Utils.convertedMassWithUnitString(dp));
	      // "%.1f" uses the default locale, so a BMI of 22.46 shows as 22.5, with that locale's
	      // decimal separator.
	      tvBmi.setText(String.format("%.1f", dp.getBmi()));
	      bmiLight.setImageResource(HealthStandard.indicatorForBmi(dp.getBmi()));
	      break;
	    
	    case DataPoint.TYPE_PULSE:
	      sysLight.setImageResource(HealthStandard.indicatorForBloodPressureWithSys(dp.getSys()));
	      diaLight.setImageResource(HealthStandard.indicatorForBloodPressureWithSys(dp.getSys()));
	      // Math.round returns a long, so a reading of 119.6 shows as 120 with no decimals.
	      tvSys.setText(Long.toString(Math.round(dp.getSys())));
	      tvDia.setText(Long.toString(Math.round(dp.getDia())));
	      tvPulse.setText(Long.toString(Math.round(dp.getPulse())));
	      break;
	    	
	    case DataPoint.TYPE_GLUCOSE:
	        // Fasting glucose uses the fasting range; any other value uses the postprandial range.
	        tvGc.setText(Utils.convertedGlucoseWithUnitString(dp.getGlucose()));
	        if (dp.getGlucoseType() == DataPoint.GLUCOSE_TYPE_FASTING)
	        gcLight.setImageResource(HealthStandard.indicatorForFastingGlucose(dp.getGlucose()));
	        else 
	        gcLight.setImageResource(HealthStandard.indicatorForPostprandialGlucose(dp.getGlucose()));
	        break;
	        
	    case DataPoint.TYPE_CHOLESTEROL:
	    	tvGc.setText(Utils.convertedCholesterolWithUnitString(dp.getCholesterol()));
	    	gcLight.setImageResource(HealthStandard.indicatorForCholesterol(dp.getCholesterol()));
	    	break;
	    	
	    case DataPoint.TYPE_TEMPERATURE:
	    	tvTemp.setText(Utils.convertedTemperatureWithUnitString(dp.getTemperature()));
	    	break;
	    	
	    case DataPoint.TYPE_OXIMETER:
	    	tvSpo2.setText(Utils.spo2AvgString(dp.getSpo2Avg()));
	    	tvBpm.setText(Utils.bpmAvgString(dp.getBpmAvg()));
	    	tvPi.setText(Utils.piAvgString(dp.getPiAvg()));
	    	break;
            
        case DataPoint.TYPE_TOOTHBRUSH:
            tvDuration.setText(Utils.toothbrushDurationString(dp.getToothbrushDuration()));
            // The score is formatted like the BMI, with one decimal in the default locale.
            tvScore.setText(String.format("%.1f", dp.getToothbrushScore()));
            break;
	     
	    default:
	    	break;
	   }
	}
}
