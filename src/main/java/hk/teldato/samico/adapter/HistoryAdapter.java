/*
 * Fills the rows of a history list from DataPoint records: weight, blood pressure, glucose,
 * cholesterol, temperature, oximeter, toothbrush or tape measurement readings. getView uses the
 * record's type to pick one of seven value sections in the shared row layout, makes that section
 * visible and tags the row with its TAG_LINES code. When a row is recycled, hidePrevView reads
 * that tag to hide the section left over from the row's earlier use. Weight, blood pressure,
 * glucose, cholesterol and temperature values link to a health standard page, while the oximeter
 * graph opens a session screen. The list is filled through addDataPoints and emptied with
 * clearDataPoints.
 */
package hk.teldato.samico.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.teldato.samico.activity.CalendarActivity;
import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samico.activity.OximeterSessionActivity;
import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.fragment.HistoryFragment;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated
public class HistoryAdapter extends BaseAdapter {
  @SuppressWarnings("unused")
  private HistoryFragment frag;

  private Context context;

  /**
   * Rows are drawn straight from this list by position, and the oximeter listener also hands the
   * whole list to the session screen.
   */
  public ArrayList<DataPoint> datasource = new ArrayList<DataPoint>();

  /**
   * Uses the fragment's activity as context, which the cell click listener needs because it casts
   * the context to Activity.
   */
  public HistoryAdapter(HistoryFragment frag){
    this.frag = frag;
    this.context = frag.getActivity();
  }

  public HistoryAdapter(Context context) {
    this.context = context;
  }

  public int getCount(){
    return datasource.size();
  }

  public Object getItem(int pos){
    return datasource.get(pos);
  }

  /**
   * Every row reports id 0, so rows cannot be told apart by id.
   */
  public long getItemId(int pos) {
    return 0;
  }

  /**
   * Row tags naming the value section a row currently shows; glucose, cholesterol and temperature
   * share TAG_LINES_1, and hidePrevView compares these codes to decide what to hide.
   */
  protected static final int TAG_LINES_1 = 0;
  protected static final int TAG_LINES_2 = 1;
  protected static final int TAG_LINES_3 = 2;
  protected static final int TAG_LINES_4 = 3;
  protected static final int TAG_LINES_5 = 4;
  protected static final int TAG_LINES_6 = 6;
  protected static final int TAG_LINES_7 = 7;

  /**
   * Reuses convertView when one is given; a recycled row may still show another type's section, so
   * hidePrevView runs before the new section is turned on.
   */
  public View getView(int pos, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    if (convertView == null)
      convertView = inflater.inflate(R.layout.history_list_item, null);

    DataPoint dp = datasource.get(pos);
    int dpType = dp.getType();

    ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
    TextView tvTime = (TextView)convertView.findViewById(R.id.time);
    Date dateCreate = dp.getDateCreate();
    // format must return at least two strings: toothbrush rows show only the first, and other rows
    // show the first and second on two lines.
    String[] dateString = DateFormatUtil.getInstance().format(dateCreate);
    // toothbrush rows show the date only
    if (dpType == DataPoint.TYPE_TOOTHBRUSH){
      tvTime.setText(dateString[0]);
    } else {
      tvTime.setText(dateString[0]+'\n'+dateString[1]);
    }

    LinearLayout layoutValues = (LinearLayout)convertView.findViewById(R.id.history_list_values);

    //	hide the previous cell style
    hidePrevView(convertView,dp);

    //	show the right view by data type
    if (dpType == DataPoint.TYPE_WEIGHT){
      // weight
      layoutValues.setOnClickListener(historyCellOnClickListener);
      // The tag carries the DataPoint type, which historyCellOnClickListener passes on to choose
      // the health standard page.
      layoutValues.setTag(DataPoint.TYPE_WEIGHT);
      icon.setImageResource(R.drawable.history_icon2_2x);
      View weightView = null;

      int weightType = dp.getWeightType();
      // Body fat readings use the larger section with fat, bone, muscle and water, and other
      // weights use the short section; both then get the shared weight, BMI and BMI light fields
      // below.
      if (weightType == DataPoint.WEIGHT_TYPE_BODY_FAT){
        weightView = convertView.findViewById(R.id.his_value_4);
        weightView.setVisibility(View.VISIBLE);
        convertView.setTag(TAG_LINES_4);

        TextView tvFat = (TextView)weightView.findViewById(R.id.list_fat_value);
        tvFat.setText(String.format("%.1f",dp.getFat())+"%");
        TextView tvBone = (TextView)weightView.findViewById(R.id.list_bone_value);
        tvBone.setText(Utils.convertedMassWithUnitString(dp.getBone()));
        TextView tvMuscle = (TextView)weightView.findViewById(R.id.list_muscle_value);
        tvMuscle.setText(String.format("%.1f",dp.getMuscle())+"%");
        TextView tvWater = (TextView)weightView.findViewById(R.id.list_water_value);
        tvWater.setText(String.format("%.1f",dp.getWater())+"%");
      } else {
        weightView = convertView.findViewById(R.id.his_value_2);
        weightView.setVisibility(View.VISIBLE);
        convertView.setTag(TAG_LINES_2);
      }

      // These ids exist in both weight sections, so looking them up inside weightView fills
      // whichever section was chosen.
      ImageView ivLight = (ImageView)weightView.findViewById(R.id.list_weight_light);
      ivLight.setImageResource(HealthStandard.indicatorForBmi(dp.getBmi()));
      TextView tvWeight = (TextView)weightView.findViewById(R.id.list_weight_value);
      tvWeight.setText(Utils.convertedMassWithUnitString(dp));
      TextView tvBmi = (TextView)weightView.findViewById(R.id.list_bmi_value);
      tvBmi.setText(String.format("%.1f",dp.getBmi()));
    }
    else if (dpType == DataPoint.TYPE_PULSE){
      // blood pressure
      layoutValues.setOnClickListener(historyCellOnClickListener);
      layoutValues.setTag(DataPoint.TYPE_PULSE);
      icon.setImageResource(R.drawable.history_icon1_2x);
      View bloodView = convertView.findViewById(R.id.his_value_3);
      bloodView.setVisibility(View.VISIBLE);
      convertView.setTag(TAG_LINES_3);

      ImageView ivLight = (ImageView)bloodView.findViewById(R.id.list_sys_light);
      // The light reflects systolic pressure only, and all three values are rounded to whole
      // numbers, e.g. 119.6 shows as 120.
      ivLight.setImageResource(HealthStandard.indicatorForBloodPressureWithSys(dp.getSys()));
      TextView tvSys = (TextView)bloodView.findViewById(R.id.list_sys_value);
      tvSys.setText(Long.toString(Math.round(dp.getSys())));
      TextView tvDia = (TextView)bloodView.findViewById(R.id.list_dia_value);
      tvDia.setText(Long.toString(Math.round(dp.getDia())));
      TextView tvPulse = (TextView)bloodView.findViewById(R.id.list_pulse_value);
      tvPulse.setText(Long.toString(Math.round(dp.getPulse())));
    }
    else if (dpType == DataPoint.TYPE_GLUCOSE){
      // glucose
      layoutValues.setOnClickListener(historyCellOnClickListener);
      layoutValues.setTag(DataPoint.TYPE_GLUCOSE);
      icon.setImageResource(R.drawable.history_icon_glu_2x);
      View gluView = convertView.findViewById(R.id.his_value_1);
      gluView.setVisibility(View.VISIBLE);
      convertView.setTag(TAG_LINES_1);

      TextView tvTag = (TextView)gluView.findViewById(R.id.hislist_type1_tag);
      ImageView ivLight = (ImageView)gluView.findViewById(R.id.hislist_type1_light);
      ivLight.setVisibility(View.VISIBLE);
      // The tag text and the threshold set behind the light both depend on this check; any glucose
      // type other than fasting is treated as postprandial.
      if (dp.getGlucoseType() == DataPoint.GLUCOSE_TYPE_FASTING){
        tvTag.setText(R.string.fasting);
        ivLight.setImageResource(HealthStandard.indicatorForFastingGlucose(dp.getGlucose()));
      } else {
        tvTag.setText(R.string.postprandial);
        ivLight.setImageResource(HealthStandard.indicatorForPostprandialGlucose(dp.getGlucose()));
      }
      TextView tvValue = (TextView)gluView.findViewById(R.id.hislist_type1_value);
      tvValue.setText(Utils.convertedGlucoseWithUnitString(dp.getGlucose()));
    }
    else if (dpType == DataPoint.TYPE_CHOLESTEROL){
      // cholesterol
      layoutValues.setOnClickListener(historyCellOnClickListener);
      layoutValues.setTag(DataPoint.TYPE_CHOLESTEROL);
      icon.setImageResource(R.drawable.history_icon_chol_2x);
      View cholView = convertView.findViewById(R.id.his_value_1);
      cholView.setVisibility(View.VISIBLE);
      convertView.setTag(TAG_LINES_1);

      TextView tvTag = (TextView)cholView.findViewById(R.id.hislist_type1_tag);
      tvTag.setText(R.string.cholesterol);
      ImageView ivLight = (ImageView)cholView.findViewById(R.id.hislist_type1_light);
      ivLight.setVisibility(View.VISIBLE);
      ivLight.setImageResource(HealthStandard.indicatorForCholesterol(dp.getCholesterol()));
      TextView tvValue = (TextView)cholView.findViewById(R.id.hislist_type1_value);
      tvValue.setText(Utils.convertedCholesterolWithUnitString(dp.getCholesterol()));
    }
    else if (dpType == DataPoint.TYPE_TEMPERATURE){
      // temperature
      layoutValues.setOnClickListener(historyCellOnClickListener);
      layoutValues.setTag(DataPoint.TYPE_TEMPERATURE);
      icon.setImageResource(R.drawable.history_icon_temp_2x);
      View tempView = convertView.findViewById(R.id.his_value_1);
      tempView.setVisibility(View.VISIBLE);
      convertView.setTag(TAG_LINES_1);

      TextView tvTag = (TextView)tempView.findViewById(R.id.hislist_type1_tag);
      tvTag.setText(R.string.temp);
      ImageView ivLight = (ImageView)tempView.findViewById(R.id.hislist_type1_light);
      // Temperature has no health light, so the light is made invisible but keeps its space in the
      // layout.
      ivLight.setVisibility(View.INVISIBLE);
      TextView tvValue = (TextView)tempView.findViewById(R.id.hislist_type1_value);
      tvValue.setText(Utils.convertedTemperatureWithUnitString(dp.getTemperature()));
    }
    else if (dpType == DataPoint.TYPE_OXIMETER){
      // oximeter
      layoutValues.setClickable(false);
      icon.setImageResource(R.drawable.o2);
      View oximeterView  = convertView.findViewById(R.id.his_value_5);
      oximeterView.setVisibility(View.VISIBLE);
      convertView.setTag(TAG_LINES_5);

      String s = context.getResources().getString(R.string.spo2);
      SpannableString ss1=  new SpannableString(s);
      // Shrinks and lowers the single character at index 4 of the spo2 string, so that string must
      // be at least five characters long.
      ss1.setSpan(new RelativeSizeSpan(0.5f), 4, 5, 0); // set size
      ss1.setSpan(new SubscriptSpan(),4, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

      TextView tvTag = (TextView)oximeterView.findViewById(R.id.list_oximeter1_tag);
      tvTag.setText(ss1);
      TextView tvValue1 = (TextView)oximeterView.findViewById(R.id.list_oximeter1_value);
      tvValue1.setText(Utils.spo2AvgString(dp.getSpo2Avg()));
      TextView tvValue2 = (TextView)oximeterView.findViewById(R.id.list_oximeter2_value);
      tvValue2.setText(Utils.bpmAvgString(dp.getBpmAvg()));
      TextView tvValue3 = (TextView)oximeterView.findViewById(R.id.list_oximeter3_value);
      tvValue3.setText(Utils.piAvgString(dp.getPiAvg()));

      ImageView tvGraph = (ImageView)oximeterView.findViewById(R.id.oximeter_graph);
      // The row position is stored on the graph icon so oximChartListener can find this record and
      // its neighbours.
      tvGraph.setTag(pos);
      tvGraph.setOnClickListener(oximChartListener);


    } else if (dpType == DataPoint.TYPE_TOOTHBRUSH){
      // toothbrush
      layoutValues.setClickable(false);

      icon.setImageResource(R.drawable.toothicon);

      View toothbrushView  = convertView.findViewById(R.id.his_value_6);
      toothbrushView.setVisibility(View.VISIBLE);

      convertView.setTag(TAG_LINES_6);

      TextView tvValue1 = (TextView)toothbrushView.findViewById(R.id.list_toothbrush1_value);
      tvValue1.setText("" + dp.getToothbrushSessions().size());

      TextView tvValue2 = (TextView)toothbrushView.findViewById(R.id.list_toothbrush2_value);
      tvValue2.setText(Utils.toothbrushDurationString(dp.getToothbrushDuration()));

      ImageView imgValue3 = (ImageView)toothbrushView.findViewById(R.id.list_toothbrush3_value);

      ImageView star1 = (ImageView)toothbrushView.findViewById(R.id.star1);
      ImageView star2 = (ImageView)toothbrushView.findViewById(R.id.star2);
      ImageView star3 = (ImageView)toothbrushView.findViewById(R.id.star3);
      ImageView star4 = (ImageView)toothbrushView.findViewById(R.id.star4);
      ImageView star5 = (ImageView)toothbrushView.findViewById(R.id.star5);

      // The score splits into whole stars plus a half star when the fraction is at least 0.5. For
      // example, 3.7 gives star01 for the first three stars, star02 for the fourth, star03 for the
      // fifth, and face02.
      float score = dp.getToothbrushScore();
      int scoreInteger = (int) score;

      boolean hasDecimal = false;
      if (score-scoreInteger >= 0.5){
        hasDecimal = true;
      }
      // Scores from 0 up to just under 6 map to cases 0 to 5, with faces face03 for 0 and 1,
      // face02 for 2 and 3, and face01 for 4 and 5. Anything else, e.g. 6.0 or -1.5, falls to
      // default and shows all empty stars with face03.
      switch (scoreInteger) {

        case 0:
          star1.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
          star2.setBackgroundResource(R.drawable.star03);
          star3.setBackgroundResource(R.drawable.star03);
          star4.setBackgroundResource(R.drawable.star03);
          star5.setBackgroundResource(R.drawable.star03);
          imgValue3.setBackgroundResource(R.drawable.face03);
          break;

        case 1:
          star1.setBackgroundResource(R.drawable.star01);
          star2.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
          star3.setBackgroundResource(R.drawable.star03);
          star4.setBackgroundResource(R.drawable.star03);
          star5.setBackgroundResource(R.drawable.star03);
          imgValue3.setBackgroundResource(R.drawable.face03);
          break;

        case 2:
          star1.setBackgroundResource(R.drawable.star01);
          star2.setBackgroundResource(R.drawable.star01);
          star3.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
          star4.setBackgroundResource(R.drawable.star03);
          star5.setBackgroundResource(R.drawable.star03);
          imgValue3.setBackgroundResource(R.drawable.face02);
          break;

        case 3:
          star1.setBackgroundResource(R.drawable.star01);
          star2.setBackgroundResource(R.drawable.star01);
          star3.setBackgroundResource(R.drawable.star01);
          star4.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
          star5.setBackgroundResource(R.drawable.star03);
          imgValue3.setBackgroundResource(R.drawable.face02);
          break;

        case 4:
          star1.setBackgroundResource(R.drawable.star01);
          star2.setBackgroundResource(R.drawable.star01);
          star3.setBackgroundResource(R.drawable.star01);
          star4.setBackgroundResource(R.drawable.star01);
          star5.setBackgroundResource(hasDecimal?R.drawable.star02:R.drawable.star03);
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
    }
    else if(dpType == DataPoint.TYPE_TAPE_MEASUREMENT){
      // tape measurement
      layoutValues.setClickable(false);

      dp.getMeasurements();

      icon.setImageResource(R.drawable.ic_launcher);

      View tapeMeasurementView  = convertView.findViewById(R.id.his_value_7);
      tapeMeasurementView.setVisibility(View.VISIBLE);

      convertView.setTag(TAG_LINES_7);

      LinearLayout list = (LinearLayout)tapeMeasurementView.findViewById(R.id.measurement_list);
      // The list is cleared first, because a recycled row still holds the items added for its
      // earlier record.
      list.removeAllViews();

      // Measurements are matched to the current user's body parts by index, so that list must hold
      // at least as many parts as the record has measurements.
      List<BodyPart> parts = Model.getInstance().getCurrentUser().bodyParts();

      for(int i=0;i<dp.getMeasurements().size();i++){
        BodyPart part = parts.get(i);

        LayoutInflater tapeInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View tapeItemView = tapeInflater.inflate(R.layout.history_value_1, null);

        TextView titleText = (TextView)tapeItemView.findViewById(R.id.hislist_type1_tag);
        titleText.setText(part.getName());

        TextView valueText = (TextView)tapeItemView.findViewById(R.id.hislist_type1_value);

        // A value of zero or below shows "undefined" instead of a converted length.
        if(dp.getMeasurements().get(i).getValue()<=0) {
          valueText.setText("undefined");
        }
        else{
          valueText.setText(Utils.convertedTapeMeasurementWithUnitString(dp.getMeasurements().get(i).getValue()));
        }
        ImageView light = (ImageView)tapeItemView.findViewById(R.id.hislist_type1_light);
        light.setVisibility(View.INVISIBLE);

        list.addView(tapeItemView,i);
      }
    }
    return convertView;
  }

  /**
   * Walks backwards from id, skipping id itself, and returns the nearest earlier record with a
   * positive PI average, or null once the walk passes index 0. For example, with PI averages [2,
   * 0, 0] and id 2, it checks index 1, then index 0, and returns the record at 0.
   */
  private DataPoint getOximDataPrev(int id)
  {
    for (int i=id; i<=id; i--)
    {
      if (i != id)
      {
        if (i < 0)
          return null;

        DataPoint dp = datasource.get(i);
        if (dp != null && dp.getPiAvg() > 0)
        {
          return datasource.get(i);
        }
      }
    }

    return null;
  }

  /**
   * Mirror of getOximDataPrev walking forward: returns the nearest later record with a positive PI
   * average, or null after the last index.
   */
  private DataPoint getOximDataNext(int id)
  {
    for (int i=id; i<=datasource.size(); i++)
    {
      if (i != id)
      {
        if (i > datasource.size() - 1)
          return null;

        DataPoint dp = datasource.get(i);
        if (dp != null && dp.getPiAvg() > 0)
        {
          return datasource.get(i);
        }
      }
    }

    return null;
  }

  /**
   * Passes the tapped record, its nearest earlier and later records with a positive PI average
   * (either may be null), the whole list and the tapped position to the session screen as extras.
   */
  private View.OnClickListener oximChartListener = new View.OnClickListener() {
    public void onClick(View v) {
      DataPoint dp = datasource.get((Integer) v.getTag());
      DataPoint prev_dp = getOximDataPrev((Integer) v.getTag());
      DataPoint next_dp = getOximDataNext((Integer) v.getTag());

      // The hosting context must be a MainBaseActivity or a CalendarActivity, because the launch
      // below casts it to one of them.
      Intent intent = new Intent(context, OximeterSessionActivity.class);

      intent.putExtra("datasource", datasource);
      intent.putExtra("currentId", (Integer) v.getTag());
      intent.putExtra("dp", dp);
      intent.putExtra("prev_dp", prev_dp);
      intent.putExtra("next_dp", next_dp);

      // start the session screen from whichever activity hosts this list
      if (context instanceof MainBaseActivity) {
        ((MainBaseActivity)context).startActivity(intent);
        ((MainBaseActivity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        // otherwise the context is expected to be a CalendarActivity
      } else {
        ((CalendarActivity)context).startActivity(intent);
        ((CalendarActivity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
      }
    }
  };

  //	Click one cell of a list row, link to detail healthstandard page
  @SuppressWarnings("deprecation")
  protected View.OnClickListener historyCellOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // The view tag is the DataPoint type set in getView, and the context must be an Activity.
      HealthStandard.showHealthStandard((Activity) context, (Integer) v.getTag());
    }
  };

  /**
   * Works out the section code the new record needs and hides the previous section only when that
   * code differs; glucose, cholesterol, temperature and any unknown type give 0, which is
   * TAG_LINES_1. A fresh row has no tag and returns at once. For example, a row last used for
   * blood pressure and now reused for glucose hides his_value_3.
   */
  protected void hidePrevView(View convertView, DataPoint dp) {
    int dpType = dp.getType();
    int currStyle = 0;
    if (dpType == DataPoint.TYPE_WEIGHT){
      if (dp.getWeightType() == DataPoint.WEIGHT_TYPE_BODY_FAT){
        currStyle = TAG_LINES_4;
      } else {
        currStyle = TAG_LINES_2;
      }
    }
    else if (dpType == DataPoint.TYPE_PULSE){
      currStyle = TAG_LINES_3;
    } else if (dpType == DataPoint.TYPE_OXIMETER) {
      currStyle = TAG_LINES_5;
    } else if (dpType == DataPoint.TYPE_TOOTHBRUSH) {
      currStyle = TAG_LINES_6;
    } else if (dpType == DataPoint.TYPE_TAPE_MEASUREMENT) {
      currStyle = TAG_LINES_7;
    }

    // getView sets the row tag only after this call, so this still reads the code of the earlier
    // record.
    Integer prevStyle = (Integer)convertView.getTag();
    if (prevStyle == null || prevStyle == currStyle)
      return;

    switch(prevStyle){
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
      // falls through: his_value_6 is hidden as well
    case TAG_LINES_6:
      convertView.findViewById(R.id.his_value_6).setVisibility(View.GONE);
      break;
    case TAG_LINES_7:
      convertView.findViewById(R.id.his_value_7).setVisibility(View.GONE);
      break;
    }
  }

  /**
   * Appends in the given order after any records already held; call clearDataPoints first to
   * replace the list.
   */
  public void addDataPoints(List<DataPoint> dps) {
    for(int i=0; i<dps.size(); i++)
      datasource.add(dps.get(i));
  }

  public void clearDataPoints(){
    datasource.clear();
  }

}
