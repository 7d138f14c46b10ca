/*
 * Binds a list of DataPoint measurements to an animated expandable list, with one group row per
 * data point and child rows only under toothbrush points, one for each of their sessions.
 * setDatasource copies the list and builds a multimap from data point id to that point's sessions,
 * which getRealChildrenCount and getRealChildView then read by group position. getGroupView sends
 * toothbrush points to their own layout and all other types to getNormalCell, which reuses one
 * layout holding several value blocks; hidePrevView uses the row's tag to hide the block a
 * recycled row showed before. Tapping an oximeter graph opens the session screen with the nearest
 * neighbouring points from getOximDataPrev and getOximDataNext, and tapping other value areas
 * opens the health standard screen for that type.
 */
package hk.teldato.samico.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ArrayListMultimap;
import com.idunnololz.widgets.AnimatedExpandableListView;

import hk.teldato.samico.activity.CalendarActivity;
import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samico.activity.OximeterSessionActivity;
import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.TapeMeasurement;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Group rows come from datasource by position; child rows come from sessions, keyed by the group's
 * DataPoint id. Both collections are replaced together only through setDatasource.
 */
@Deprecated
public class HistoryToothbrushAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * Row tag values, one for each value block his_value_1 to his_value_7 in history_list_item.
     * They must stay distinct because hidePrevView switches on them to find the block to hide.
     */
    protected static final int TAG_LINES_1 = 0;
    protected static final int TAG_LINES_2 = 1;
    protected static final int TAG_LINES_3 = 2;
    protected static final int TAG_LINES_4 = 3;
    protected static final int TAG_LINES_5 = 4;
    protected static final int TAG_LINES_6 = 6;
    protected static final int TAG_LINES_7 = 7;

	/**
	 * Used for inflation and resources, and cast in the click listeners. A graph tap needs a
	 * MainBaseActivity or a CalendarActivity, and a values tap needs an Activity.
	 */
	private Context context;
	/**
	 * Indexed by group position, and passed whole to the oximeter session screen as an intent
	 * extra.
	 */
	private ArrayList<DataPoint> datasource = new ArrayList<DataPoint>();
	/**
	 * Holds entries only for toothbrush data points. It is rebuilt from scratch on each
	 * setDatasource call.
	 */
	private ArrayListMultimap<Long, ToothbrushSession> sessions = ArrayListMultimap.create();
	
	/**
	 * Attached only to the oximeter graph image, whose tag getNormalCell sets to the row's group
	 * position.
	 */
	private View.OnClickListener oximChartListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the group position set in getNormalCell, so it indexes datasource
			// directly.
			DataPoint dp = datasource.get((Integer) v.getTag());
			// The neighbours are the nearest points before and after this position with a positive
			// PI average, or null at either end of the list.
			DataPoint prev_dp = getOximDataPrev((Integer) v.getTag());
			DataPoint next_dp = getOximDataNext((Integer) v.getTag());
			
			// The receiving activity gets the full list, the tapped position and the three points,
			// so it can step between sessions without this adapter.
			Intent intent = new Intent(context, OximeterSessionActivity.class);
			intent.putExtra("datasource", datasource);
			intent.putExtra("currentId", (Integer) v.getTag());
			intent.putExtra("dp", dp);
			intent.putExtra("prev_dp", prev_dp);
			intent.putExtra("next_dp", next_dp);
			// Any context that is not a MainBaseActivity is cast to CalendarActivity, so the
			// adapter must be built with one of these two for this tap to work.
			if (context instanceof MainBaseActivity) {
				((MainBaseActivity) context).startActivity(intent);
				((MainBaseActivity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else {
				((CalendarActivity) context).startActivity(intent);
				((CalendarActivity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	};

	/**
	 * Attached to the values area of the weight, pulse, glucose, cholesterol and temperature rows.
	 */
	protected View.OnClickListener historyCellOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The context must be an Activity, and the tag is the key set on layoutValues in
			// getNormalCell.
			HealthStandard.showHealthStandard((Activity) context, (Integer) v.getTag());
		}
	};
	
	/**
	 * Starts with an empty datasource and session map, so the list shows no rows until
	 * setDatasource is called.
	 */
	public HistoryToothbrushAdapter(Context context) {
		this.context = context;
	}

	
	/**
	 * One group for each data point, whatever its type.
	 */
	@Override
	public int getGroupCount() {
		return datasource.size();
	}

	/**
	 * No group object is exposed; row views read datasource directly.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * Every id is 0, which matches hasStableIds returning false; the list cannot track rows by id
	 * across data changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Must match the two values getGroupType returns (0 and 1). The list uses this count to keep
	 * separate recycle pools for the toothbrush and shared layouts.
	 */
	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// A recycled row is handed back only to a row of its own layout: toothbrush or shared.
		return datasource.get(groupPosition).getType() == DataPoint.TYPE_TOOTHBRUSH ? 1 : 0;
	}

	/**
	 * The view type keeps recycling sound: a toothbrush row only ever receives a
	 * history_list_toothbrush_item view, and every other type receives a history_list_item view.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		DataPoint dp = datasource.get(groupPosition);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (dp.getType()) {
		case DataPoint.TYPE_TOOTHBRUSH: // toothbrush
			convertView = getToothbrushCell(dp, convertView, inflater);
			break;
    	default:
    		convertView = getNormalCell(groupPosition, dp, convertView, inflater);
    		break;
		}
		return convertView;
	}

	/**
	 * Shared cell for every non-toothbrush type. One inflated layout holds all value blocks, and
	 * only the block for this point's type is made visible. pos is stored on the oximeter graph so
	 * its click listener can find the point again.
	 */
	private View getNormalCell(int pos, DataPoint dp, View convertView, LayoutInflater inflater) {
		if (convertView == null) {
        	convertView = inflater.inflate(R.layout.history_list_item, null);
        }

        int dpType = dp.getType();

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
	    TextView tvTime = (TextView) convertView.findViewById(R.id.time);
	    Date dateCreate = dp.getDateCreate();
        // Element 0 is shown alone for toothbrush points; other types show elements 0 and 1 on two
        // lines.
        String[] dateString = DateFormatUtil.getInstance().format(dateCreate);

		if (dpType == DataPoint.TYPE_TOOTHBRUSH) {
			tvTime.setText(dateString[0]);
		}
		else {
			tvTime.setText(dateString[0] + "\n" + dateString[1]);
		}
        LinearLayout layoutValues = (LinearLayout) convertView.findViewById(R.id.history_list_values);
        // Must run before a branch below sets its block visible and writes the new tag, because it
        // reads the tag left by the previous binding.
        hidePrevView(convertView, dp);

		View view;
		// The values tap passes TYPE_WEIGHT, and the indicator light follows the BMI.
		if (dpType == DataPoint.TYPE_WEIGHT) {
			// This tag is not a layout style. It is the DataPoint type, handed to
			// HealthStandard.showHealthStandard when the values area is tapped.
			layoutValues.setOnClickListener(historyCellOnClickListener);
			layoutValues.setTag(DataPoint.TYPE_WEIGHT);
			icon.setImageResource(R.drawable.history_icon2_2x);
	    	//-- weight
			int weightType = dp.getWeightType();
			// Body fat readings use the larger block his_value_4, which also shows fat, bone,
			// muscle and water. Other weight types use his_value_2.
			if (weightType != DataPoint.WEIGHT_TYPE_BODY_FAT) {
				view = convertView.findViewById(R.id.his_value_2);
				view.setVisibility(View.VISIBLE);
				convertView.setTag(TAG_LINES_2);
			}
			else {
				view = convertView.findViewById(R.id.his_value_4);
		        view.setVisibility(View.VISIBLE);
		        convertView.setTag(TAG_LINES_4);
		        //-- display body composition data
	    		TextView tvFat = (TextView) view.findViewById(R.id.list_fat_value);
	        	// %.1f rounds to one decimal in the default locale; for example, a fat value of
	        	// 23.46 shows as "23.5%".
	        	tvFat.setText(String.format("%.1f", dp.getFat()) + "%");
	        	TextView tvBone = (TextView) view.findViewById(R.id.list_bone_value);
	        	tvBone.setText(Utils.convertedMassWithUnitString(dp.getBone()));
	        	TextView tvMuscle = (TextView) view.findViewById(R.id.list_muscle_value);
	        	tvMuscle.setText(String.format("%.1f", dp.getMuscle()) + "%");
	        	TextView tvWater = (TextView) view.findViewById(R.id.list_water_value);
	        	tvWater.setText(String.format("%.1f", dp.getWater()) + "%");
			}
			// These lookups search whichever block was chosen above, so both his_value_2 and
			// his_value_4 must contain these view ids.
			ImageView ivLight = (ImageView) view.findViewById(R.id.list_weight_light);
        	ivLight.setImageResource(HealthStandard.indicatorForBmi(dp.getBmi()));
    		TextView tvWeight = (TextView) view.findViewById(R.id.list_weight_value);
        	tvWeight.setText(Utils.convertedMassWithUnitString(dp));
        	TextView tvBmi = (TextView) view.findViewById(R.id.list_bmi_value);
        	tvBmi.setText(String.format("%.1f", dp.getBmi()));
		}
		else if (dpType == DataPoint.TYPE_PULSE) {
	    	//-- blood-pressure
			layoutValues.setOnClickListener(historyCellOnClickListener);
			layoutValues.setTag(DataPoint.TYPE_PULSE);
			icon.setImageResource(R.drawable.history_icon1_2x);
			view = convertView.findViewById(R.id.his_value_3);
	        view.setVisibility(View.VISIBLE);
	        convertView.setTag(TAG_LINES_3);
	        ImageView ivLight = (ImageView) view.findViewById(R.id.list_sys_light);
        	ivLight.setImageResource(HealthStandard.indicatorForBloodPressureWithSys(dp.getSys()));
    		TextView tvSys = (TextView) view.findViewById(R.id.list_sys_value);
        	// Readings are rounded to whole numbers, so a systolic value of 119.5 shows as "120".
        	tvSys.setText(Long.toString(Math.round(dp.getSys())));
        	TextView tvDia = (TextView) view.findViewById(R.id.list_dia_value);
        	tvDia.setText(Long.toString(Math.round(dp.getDia())));
        	TextView tvPulse = (TextView) view.findViewById(R.id.list_pulse_value);
        	tvPulse.setText(Long.toString(Math.round(dp.getPulse())));
		}
		else if (dpType == DataPoint.TYPE_GLUCOSE) {
			//-- glucose
			layoutValues.setOnClickListener(historyCellOnClickListener);
			layoutValues.setTag(DataPoint.TYPE_GLUCOSE);
			icon.setImageResource(R.drawable.history_icon_glu_2x);
			// Glucose, cholesterol and temperature all share his_value_1 under TAG_LINES_1, so
			// hidePrevView never hides it when switching among these three types.
			view = convertView.findViewById(R.id.his_value_1);
	        view.setVisibility(View.VISIBLE);
	        convertView.setTag(TAG_LINES_1);
	        TextView tvTag = (TextView) view.findViewById(R.id.hislist_type1_tag);
            ImageView ivLight = (ImageView) view.findViewById(R.id.hislist_type1_light);
            ivLight.setVisibility(View.VISIBLE);
            // Fasting points use the fasting thresholds; every other glucose type is labelled and
            // graded as postprandial.
            if (dp.getGlucoseType() == DataPoint.GLUCOSE_TYPE_FASTING) {
            	tvTag.setText(R.string.fasting);
				ivLight.setImageResource(HealthStandard.indicatorForFastingGlucose(dp.getGlucose()));
            }
            else {
            	tvTag.setText(R.string.postprandial);
            	ivLight.setImageResource(HealthStandard.indicatorForPostprandialGlucose(dp.getGlucose()));
            }
            TextView tvValue = (TextView) view.findViewById(R.id.hislist_type1_value);
        	tvValue.setText(Utils.convertedGlucoseWithUnitString(dp.getGlucose()));
		}
		else if (dpType == DataPoint.TYPE_CHOLESTEROL) {
			//-- cholesterol
			layoutValues.setOnClickListener(historyCellOnClickListener);
			layoutValues.setTag(DataPoint.TYPE_CHOLESTEROL);
			icon.setImageResource(R.drawable.history_icon_chol_2x);
			view = convertView.findViewById(R.id.his_value_1);
	        view.setVisibility(View.VISIBLE);
	        convertView.setTag(TAG_LINES_1);
	        TextView tvTag = (TextView) view.findViewById(R.id.hislist_type1_tag);
        	tvTag.setText(R.string.cholesterol);
            ImageView ivLight = (ImageView) view.findViewById(R.id.hislist_type1_light);
            ivLight.setVisibility(View.VISIBLE);
            ivLight.setImageResource(HealthStandard.indicatorForCholesterol(dp.getCholesterol()));
            TextView tvValue = (TextView) view.findViewById(R.id.hislist_type1_value);
        	tvValue.setText(Utils.convertedCholesterolWithUnitString(dp.getCholesterol()));
		}
		else if (dpType == DataPoint.TYPE_TEMPERATURE) {
			//-- temperature
			layoutValues.setOnClickListener(historyCellOnClickListener);
			layoutValues.setTag(DataPoint.TYPE_TEMPERATURE);
			icon.setImageResource(R.drawable.history_icon_temp_2x);
			view = convertView.findViewById(R.id.his_value_1);
	        view.setVisibility(View.VISIBLE);
	        convertView.setTag(TAG_LINES_1);
	        TextView tvTag = (TextView) view.findViewById(R.id.hislist_type1_tag);
        	tvTag.setText(R.string.temp);
            ImageView ivLight = (ImageView) view.findViewById(R.id.hislist_type1_light);
            // The light is set explicitly in each of the three his_value_1 branches, because the
            // block is shared and a recycled row would otherwise keep the previous type's
            // visibility. INVISIBLE keeps the space the light takes up.
            ivLight.setVisibility(View.INVISIBLE);
            TextView tvValue = (TextView) view.findViewById(R.id.hislist_type1_value);
        	tvValue.setText(Utils.convertedTemperatureWithUnitString(dp.getTemperature()));
		}
        else if (dpType == DataPoint.TYPE_OXIMETER) {
        	//-- oximeter
        	layoutValues.setClickable(false);
        	icon.setImageResource(R.drawable.o2);
        	view = convertView.findViewById(R.id.his_value_5);
	        view.setVisibility(View.VISIBLE);
	        convertView.setTag(TAG_LINES_5);

	        String s = context.getResources().getString(R.string.spo2);
	        SpannableString ss1 =  new SpannableString(s);
	        // Shrinks the character at index 4 of the spo2 string to half size and lowers it as a
	        // subscript. The string must be at least five characters long, or setSpan throws
	        // IndexOutOfBoundsException.
	        ss1.setSpan(new RelativeSizeSpan(0.5f), 4, 5, 0); // set size
	        ss1.setSpan(new SubscriptSpan(), 4, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
	        
	        TextView tvTag = (TextView) view.findViewById(R.id.list_oximeter1_tag);
        	tvTag.setText(ss1);
        	
        	TextView tvValue1 = (TextView) view.findViewById(R.id.list_oximeter1_value);
        	tvValue1.setText(Utils.spo2AvgString(dp.getSpo2Avg()));
        	TextView tvValue2 = (TextView) view.findViewById(R.id.list_oximeter2_value);
        	tvValue2.setText(Utils.bpmAvgString(dp.getBpmAvg()));
        	TextView tvValue3 = (TextView) view.findViewById(R.id.list_oximeter3_value);
        	tvValue3.setText(Utils.piAvgString(dp.getPiAvg()));
        	
        	ImageView tvGraph = (ImageView) view.findViewById(R.id.oximeter_graph);
        	// Refreshed on every bind, so a recycled graph image always points at its current row.
        	tvGraph.setTag(pos);
        	tvGraph.setOnClickListener(oximChartListener);
        	
        }
        else if (dpType == DataPoint.TYPE_TOOTHBRUSH) {
        	//-- Toothbrush
        	layoutValues.setClickable(false);
        	icon.setImageResource(R.drawable.toothicon);
        	view = convertView.findViewById(R.id.his_value_6);
	        view.setVisibility(View.VISIBLE);
	        convertView.setTag(TAG_LINES_6);
	        
        	TextView tvValue1 = (TextView) view.findViewById(R.id.list_toothbrush1_value);
        	// The session count is shown as plain text.
        	tvValue1.setText(dp.getToothbrushSessions().size()+"");
        	TextView tvValue2 = (TextView) view.findViewById(R.id.list_toothbrush2_value);
        	tvValue2.setText(Utils.toothbrushDurationString(dp.getToothbrushDuration()));
        	ImageView imgValue3 = (ImageView) view.findViewById(R.id.list_toothbrush3_value);
        	
        	ImageView star1 = (ImageView) view.findViewById(R.id.star1);
        	ImageView star2 = (ImageView) view.findViewById(R.id.star2);
        	ImageView star3 = (ImageView) view.findViewById(R.id.star3);
        	ImageView star4 = (ImageView) view.findViewById(R.id.star4);
        	ImageView star5 = (ImageView) view.findViewById(R.id.star5);
        	
        	// A half star is shown when the fraction is 0.5 or more. For example, 3.7 gives
        	// scoreInteger 3 and hasDecimal true: stars 1 to 3 full, star 4 half, star 5 empty,
        	// with face02.
        	boolean hasDecimal = false;
        	float score = dp.getToothbrushScore();
        	int scoreInteger = (int) score;
        	if(score - scoreInteger >= 0.5f) {
        		hasDecimal = true;
        	}

            // Case n fills the first n stars and may halve star n+1. Scores of 0 and 1 show
            // face03, 2 and 3 show face02, and 4 and 5 show face01. Any other integer part empties
            // all five stars.
            switch (scoreInteger) {
                case 0:
                    star1.setBackgroundResource(hasDecimal ? R.drawable.star02 : R.drawable.star03);
                    star2.setBackgroundResource(R.drawable.star03);
                    star3.setBackgroundResource(R.drawable.star03);
                    star4.setBackgroundResource(R.drawable.star03);
                    star5.setBackgroundResource(R.drawable.star03);
                    imgValue3.setBackgroundResource(R.drawable.face03);
                    break;
                case 1:
                    star1.setBackgroundResource(R.drawable.star01);
                    star2.setBackgroundResource(hasDecimal ? R.drawable.star02 : R.drawable.star03);
                    star3.setBackgroundResource(R.drawable.star03);
                    star4.setBackgroundResource(R.drawable.star03);
                    star5.setBackgroundResource(R.drawable.star03);
                    imgValue3.setBackgroundResource(R.drawable.face03);
                    break;
                case 2:
                    star1.setBackgroundResource(R.drawable.star01);
                    star2.setBackgroundResource(R.drawable.star01);
                    star3.setBackgroundResource(hasDecimal ? R.drawable.star02 : R.drawable.star03);
                    star4.setBackgroundResource(R.drawable.star03);
                    star5.setBackgroundResource(R.drawable.star03);
                    imgValue3.setBackgroundResource(R.drawable.face02);
                    break;
                case 3:
                    star1.setBackgroundResource(R.drawable.star01);
                    star2.setBackgroundResource(R.drawable.star01);
                    star3.setBackgroundResource(R.drawable.star01);
                    star4.setBackgroundResource(hasDecimal ? R.drawable.star02 : R.drawable.star03);
                    star5.setBackgroundResource(R.drawable.star03);
                    imgValue3.setBackgroundResource(R.drawable.face02);
                    break;
                case 4:
                    star1.setBackgroundResource(R.drawable.star01);
                    star2.setBackgroundResource(R.drawable.star01);
                    star3.setBackgroundResource(R.drawable.star01);
                    star4.setBackgroundResource(R.drawable.star01);
                    star5.setBackgroundResource(hasDecimal ? R.drawable.star02 : R.drawable.star03);
                    imgValue3.setBackgroundResource(R.drawable.face01);
                    break;
                case 5:
                    star1.setBackgroundResource(R.drawable.star01);
                    star2.setBackgroundResource(R.drawable.star01);
                    star3.setBackgroundResource(R.drawable.star01);
                    star4.setBackgroundResource(R.drawable.star01);
                    star5.setBackgroundResource(R.drawable.star01);
                    imgValue3.setBackgroundResource(R.drawable.face01);
                    break;
                default:
                    star1.setBackgroundResource(R.drawable.star03);
                    star2.setBackgroundResource(R.drawable.star03);
                    star3.setBackgroundResource(R.drawable.star03);
                    star4.setBackgroundResource(R.drawable.star03);
                    star5.setBackgroundResource(R.drawable.star03);
                    imgValue3.setBackgroundResource(R.drawable.face03);
                    break;
            }
            
        } else if (dpType == DataPoint.TYPE_TAPE_MEASUREMENT) {
            //-- tape measurements
            layoutValues.setClickable(false);
            // Measurement i is paired with body part i of the current user, so the user's part
            // list must have at least as many entries as this point has measurements.
            List<TapeMeasurement> listMeasurements = dp.getMeasurements();
            icon.setImageResource(R.drawable.ic_launcher);
            view = convertView.findViewById(R.id.his_value_7);
            view.setVisibility(View.VISIBLE);
            convertView.setTag(TAG_LINES_7);
            LinearLayout list = (LinearLayout)view.findViewById(R.id.measurement_list);
            // A recycled row still holds the items from its last binding; without this, items
            // would pile up on every rebind.
            list.removeAllViews(); // Just in case
            List<BodyPart> parts = Model.getInstance().getCurrentUser().bodyParts();
            for (int i=0; i < dp.getMeasurements().size(); ++i) {
                BodyPart part = parts.get(i);
                LayoutInflater tapeInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tapeItemView = tapeInflater.inflate(R.layout.history_value_1, null);
                TextView titleText = (TextView) tapeItemView.findViewById(R.id.hislist_type1_tag);
                titleText.setText(part.getName());
                TextView valueText = (TextView) tapeItemView.findViewById(R.id.hislist_type1_value);
                // A zero or negative value shows the literal text "undefined" and is not converted
                // to a unit string.
                if(listMeasurements.get(i).getValue() <= 0) {
                	valueText.setText("undefined");
                } else {
                	valueText.setText(Utils.convertedTapeMeasurementWithUnitString(listMeasurements.get(i).getValue()));	
                }
                
                ImageView light = (ImageView)tapeItemView.findViewById(R.id.hislist_type1_light);
                light.setVisibility(View.INVISIBLE);
                // The index i places each item in the same order as the measurement list.
                list.addView(tapeItemView, i);
            }
        }
        return convertView;
	}
	
	/**
	 * Hides the value block a recycled row showed for its previous data point, but only when the
	 * new point needs a different block. The tag comparison relies on both methods mapping types
	 * to the same TAG_LINES values.
	 */
	protected void hidePrevView(View convertView, DataPoint dp) {
		int dpType = dp.getType();
		int currStyle;
		// Types 2, 3 and 4 fall to the default and share TAG_LINES_1, so they all reuse
		// his_value_1. Weight picks TAG_LINES_2 or TAG_LINES_4 by weight type, matching the block
		// getNormalCell shows.
		switch (dpType) {
        case DataPoint.TYPE_PULSE: // blood pressure
        	currStyle = TAG_LINES_3;
        	break;
        case DataPoint.TYPE_WEIGHT: // weight
        	int weightType = dp.getWeightType();
			if (weightType != DataPoint.WEIGHT_TYPE_BODY_FAT)
				currStyle = TAG_LINES_2;
			else
				currStyle = TAG_LINES_4;
       		break;
        case DataPoint.TYPE_OXIMETER: // oximeter
        	currStyle = TAG_LINES_5;
    		break;
        case DataPoint.TYPE_TOOTHBRUSH: // toothbrush
        	currStyle = TAG_LINES_6;
        	break;
        case DataPoint.TYPE_TAPE_MEASUREMENT: // tape measurement
            currStyle = TAG_LINES_7;
            break;
        default:
        	currStyle = TAG_LINES_1;
		}
		
		// The row's tag records which value block (his_value_1..7) was shown last time this
		// recycled row was bound. Only that block is hidden here, so every branch of getNormalCell
		// must set the same tag it uses when it makes a block visible, or stale blocks stay on
		// screen.
		Integer prevStyle = (Integer) convertView.getTag();
		// A freshly inflated row has no tag yet, so nothing is hidden; the layout's default
		// visibility applies.
		if (prevStyle != null) {
			// When the style is unchanged, the same block is reused and must stay visible.
			if (prevStyle != currStyle) {
				switch (prevStyle) {
				case TAG_LINES_1:
					convertView.findViewById(R.id.his_value_1).setVisibility(View.GONE);
					break;
				case TAG_LINES_2:
					convertView.findViewById(R.id.his_value_2).setVisibility(View.GONE);
					break;
				case TAG_LINES_3:
					convertView.findViewById(R.id.his_value_3).setVisibility(View.GONE);
					break;
				case TAG_LINES_4:
					convertView.findViewById(R.id.his_value_4).setVisibility(View.GONE);
					break;
				case TAG_LINES_5:
					convertView.findViewById(R.id.his_value_5).setVisibility(View.GONE);
					// falls through: the toothbrush row is hidden as well
				case TAG_LINES_6:
					convertView.findViewById(R.id.his_value_6).setVisibility(View.GONE);
					break;
                    case TAG_LINES_7:
                        convertView.findViewById(R.id.his_value_7).setVisibility(View.GONE);
                        break;
				}
			}
		}
	}
	
	/**
	 * Binds the dedicated toothbrush layout. No tag tracking is needed here because getGroupType
	 * gives this layout its own recycle pool.
	 */
	private View getToothbrushCell(DataPoint dp, View convertView, LayoutInflater inflater) {
		if (convertView == null) {
        	convertView = inflater.inflate(R.layout.history_list_toothbrush_item, null);
        }
		 TextView tvTime = (TextView) convertView.findViewById(R.id.time);
         Date dateCreate = dp.getDateCreate();
         // Only element 0 of the formatted date is shown, with no second line.
         tvTime.setText(DateFormatUtil.getInstance().format(dateCreate)[0]);
         
		//-- Toothbrush
         View view = convertView.findViewById(R.id.his_value_6);
        
        	TextView tvValue1 = (TextView) view.findViewById(R.id.list_toothbrush1_value);
        	tvValue1.setText(dp.getToothbrushSessions().size()+"");
        	TextView tvValue2 = (TextView) view.findViewById(R.id.list_toothbrush2_value);
        	tvValue2.setText(Utils.toothbrushDurationString(dp.getToothbrushDuration()));
        	ImageView imgValue3 = (ImageView) view.findViewById(R.id.list_toothbrush3_value);
        	List<ImageView> starViews = new ArrayList<>();
    		Resources res = context.getResources();
			// star views are looked up by their resource names star1..star5
			for(int j = 0; j < 5; j++) {
				// The star views are resolved by name in the app package each time the row is
				// bound.
				int starId = res.getIdentifier("star"+(j+1), "id", context.getPackageName());
				ImageView star = (ImageView) view.findViewById(starId);
	        	starViews.add(star);
			}

        	
        	boolean hasDecimal = false;
        	float score = dp.getToothbrushScore();
        	// The face uses different cutoffs from the switch in getNormalCell. Here 3.6 shows
        	// face01, but there it shows face02.
        	if(score > 3.5) {
        		// Cutoffs: above 3.5 shows face01, above 1.5 shows face02, and anything else shows
        		// face03. For example, 1.5 exactly shows face03.
        		imgValue3.setImageResource(R.drawable.face01);
        	} else if(score > 1.5) {
        		imgValue3.setImageResource(R.drawable.face02);
        	} else {
        		imgValue3.setImageResource(R.drawable.face03);
        	}
        	int scoreInteger = (int) score;
        	if(score - scoreInteger >= 0.5f) {
        		hasDecimal = true;
        	}

			// Star j is full when j is below the integer part, half when j equals it and the
			// fraction is 0.5 or more, and empty otherwise. For example, 2.5 gives full, full,
			// half, empty, empty.
			for(int j = 0; j < 5; j++) {
				ImageView star = starViews.get(j); 
				if(j < scoreInteger) {
		            star.setImageResource(R.drawable.star01);
				}else if(j == scoreInteger && hasDecimal) {
		            star.setImageResource(R.drawable.star02);
				}else {
		            star.setImageResource(R.drawable.star03);
				}
			}
            
		return convertView;
	}
	
	
	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// childPosition stays within the count from getRealChildrenCount, which reads the same
		// multimap entry for this group's id.
		ToothbrushSession session = sessions.get(datasource.get(groupPosition).getId()).get(childPosition);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.history_list_toothbrush_session, null);
         }
		
		ImageView timeIcon = (ImageView) convertView.findViewById(R.id.timeIconIv);
		TextView timeTv = (TextView) convertView.findViewById(R.id.timeTv);
		TextView durationTv = (TextView) convertView.findViewById(R.id.durationTv);
		TextView programTv = (TextView) convertView.findViewById(R.id.programTv);

		// The icon is chosen from the hour the session was created.
		timeIcon.setImageResource(getTimeIconResource(session.getDateCreated()));
		// Only element 1 of the formatted date is shown for a session row.
		timeTv.setText(DateFormatUtil.getInstance().format(session.getDateCreated())[1]);
		durationTv.setText(Utils.durationString(session.getDuration()));
		programTv.setText(session.getMode());
		
		return convertView;
	}


	@Override
	public int getRealChildrenCount(int groupPosition) {
		// Non-toothbrush groups report no children even if the multimap held an entry under their
		// id. The multimap returns an empty list for a missing key, so a toothbrush point without
		// sessions gives 0.
		return datasource.get(groupPosition).getType()==DataPoint.TYPE_TOOTHBRUSH ? sessions.get(datasource.get(groupPosition).getId()).size() : 0;
	}
	


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Session rows are display-only and do not respond to taps.
		return false;
	}
    
	/**
	 * Copies the caller's list, so later changes to it do not reach the adapter. This method does
	 * not notify observers, so the list shows the new data only after notifyDataSetChanged is
	 * called.
	 */
	public void setDatasource(List<DataPoint> list) {
    	datasource = new ArrayList<DataPoint>(list);
    	ArrayListMultimap<Long, ToothbrushSession> map = ArrayListMultimap.create();
    	for (DataPoint dp: datasource){
    		if (dp.getType() == DataPoint.TYPE_TOOTHBRUSH){
    			// Sessions are grouped by DataPoint id. Two toothbrush points sharing an id would
    			// both list the combined sessions of each.
    			map.putAll(dp.getId(), dp.getToothbrushSessions());
    		}
    	}
    	setSessions(map);
    }


	private void setSessions(ArrayListMultimap<Long, ToothbrushSession> sessions) {
		this.sessions = sessions;
	}
    
    /**
     * Hours 13 to 18 map to afternoon, 6 to 12 to morning, and the rest to night. For example,
     * hour 12 fails the first test (12 > 12 is false) and gives morning, while hours 5 and 19 give
     * night.
     */
    public int getTimeIconResource(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if(hour > 12 && hour <= 18) {
			return R.drawable.afternoon;		
		} else if (hour <= 18 && hour >= 6) {
			return R.drawable.morning;
		} else {
			return R.drawable.night;
		}
    }

	/**
	 * Walks backward from id - 1 and returns the first point with a positive PI average. The loop
	 * condition stays true as n decreases, so the only exits are a match, or n dropping below 0,
	 * which returns null. For example, with id 3, a zero at index 2 and 1.2 at index 1, it returns
	 * index 1.
	 */
	private DataPoint getOximDataPrev(final int id) {
		for(int n = id; n <= id; n--) {
			if(n == id) continue;
			if(n < 0) return null;
			DataPoint dp = datasource.get(n);
			if(dp != null && dp.getPiAvg() > 0) return datasource.get(n);
		}
		return null;
	}
	
	/**
	 * Mirror of getOximDataPrev walking forward from id + 1. Running past the last index returns
	 * null, so a tap on the last row gets no next point.
	 */
	private DataPoint getOximDataNext(final int id) {
		for(int n = id; n <= (datasource.size()); n++) {
			if(n == id) continue;
			if(n > (datasource.size()-1)) return null;
			DataPoint dp = datasource.get(n);
			if(dp != null && dp.getPiAvg() > 0) return datasource.get(n);
		}
        return null;
	}
	
}
