/*
 * Turns a list of health data points into rows of an animated expandable list. Each group row is
 * one data point, and only toothbrush points have child rows, one per brushing session.
 * setDatasource copies the list and files each toothbrush point's sessions under its id in a
 * multimap, which getRealChildrenCount and getRealChildView read. getGroupView picks one of three
 * layouts by data point type and tags each row view with a style constant, so a later reuse can
 * tell whether the view fits and hidePrevView can hide the value block the previous row showed.
 * Clicks on values open a health standard screen, and clicks on an oximeter graph start the
 * session activity with neighbouring oximeter points.
 */
package hk.teldato.samico.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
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

public class HistoryExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * Row style tags stored on each row view. Each TAG_LINES_n value pairs with the his_value_n
     * block that hidePrevView hides, TAG_TOOTHBRUSH pairs with his_value_6 and TAG_TAPE pairs with
     * his_value_7.
     */
    protected static final int TAG_LINES_1 = 0;
    protected static final int TAG_LINES_2 = 1;
    protected static final int TAG_LINES_3 = 2;
    protected static final int TAG_LINES_4 = 3;
    protected static final int TAG_LINES_5 = 4;
    protected static final int TAG_TOOTHBRUSH = 6;
    protected static final int TAG_TAPE = 7;

    private Context context;
    /**
     * Group rows in display order. The group position is the index into this list, and the
     * oximeter listener reads that position back from the graph view's tag.
     */
    private ArrayList<DataPoint> datasource = new ArrayList<>();
    /**
     * Toothbrush sessions keyed by the owning data point's id and rebuilt on every setDatasource
     * call. Points of other types have no entries.
     */
    private ArrayListMultimap<Long,ToothbrushSession> sessions = ArrayListMultimap.create();

    private View.OnClickListener oximChartListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the group position set in getNormalCell, so it indexes datasource
            // directly.
            DataPoint dp = datasource.get((int)v.getTag());
            // Neighbours are found by scanning for points with a positive PI average, so the
            // session screen can step to the previous or next oximeter point while other types are
            // skipped.
            DataPoint prev_dp = getOximDataPrev((int)v.getTag());
            DataPoint next_dp = getOximDataNext((int)v.getTag());
            Intent intent = new Intent(context, OximeterSessionActivity.class);
            // The whole list travels with the index, so the session screen can move past the
            // immediate neighbours.
            intent.putExtra("datasource", datasource);
            intent.putExtra("currentId", (int)v.getTag());
            intent.putExtra("dp",dp);
            intent.putExtra("prev_dp",prev_dp);
            intent.putExtra("next_dp",next_dp);

            // The context must be a MainBaseActivity or a CalendarActivity; any other context
            // fails the cast in the else branch.
            if(context instanceof MainBaseActivity) {

                ((MainBaseActivity) context).startActivity(intent);
                ((MainBaseActivity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            }
            else {

                ((CalendarActivity) context).startActivity(intent);
                ((CalendarActivity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            }

        }
    };

    /**
     * The clicked values layout carries the DataPoint type constant as its tag, set in
     * getNormalCell, and the context must be an Activity for the cast.
     */
    protected View.OnClickListener historyCellOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HealthStandard.showHealthStandard((Activity)context, (Integer) v.getTag());
        }
    };

    /**
     * The context is used for inflating, resources and starting activities, so both listeners
     * above depend on its concrete type.
     */
    public HistoryExpandableAdapter(Context context) {

        this.context = context;

    }

    @Override
    public int getGroupCount() {
        return datasource.size();
    }

    /**
     * Items and ids are not exposed; rows are built straight from datasource by position, and
     * returning ids of 0 with no stable ids keeps the list from relying on them.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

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

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {

        DataPoint dp = datasource.get(groupPosition);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v;

        // Toothbrush and tape points get their own layouts, and every other type shares the
        // generic history layout. The tag set after each builder returns lets the next call judge
        // whether a recycled view can be reused.
        switch (dp.getType()) {

            case DataPoint.TYPE_TOOTHBRUSH:
                v = getToothbrushCell(dp, convertView, inflater);
                v.setTag(TAG_TOOTHBRUSH);
                break;

            case DataPoint.TYPE_TAPE_MEASUREMENT:
                v = getTapeCell(dp, convertView, inflater);
                v.setTag(TAG_TAPE);
                break;

            default:
                v = getNormalCell(groupPosition, dp, convertView, inflater);
                break;
        }

        return v;
    }

    /**
     * Builds the generic row: reuse or inflate the view, set the time, hide the value block left
     * by a previous row, then show and fill the one block for this type and record its style tag.
     * Order matters, because hidePrevView must read the old tag before a type branch overwrites
     * it.
     */
    private View getNormalCell(int pos, DataPoint dp, View convertView, LayoutInflater inflater) {
        int dpType = dp.getType();

        // Toothbrush and tape rows come from other layouts that lack the generic blocks, so such
        // views are replaced. The int casts assume every recycled view carries a tag.
        if (convertView == null || (int)convertView.getTag()==TAG_TOOTHBRUSH
                || (int)convertView.getTag()==TAG_TAPE) {
            convertView = inflater.inflate(R.layout.history_list_item, null);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView tvTime = (TextView) convertView.findViewById(R.id.time);
        Date dateCreate = dp.getDateCreate();
        String[] dateString = DateFormatUtil.getInstance().format(dateCreate);

        // Toothbrush points show only the first formatted string; other types put the second
        // string on a new line.
        if(dpType==DataPoint.TYPE_TOOTHBRUSH) {
            tvTime.setText(dateString[0]);
        }
        else {
            tvTime.setText(dateString[0] + "\n" + dateString[1]);
        }

        LinearLayout layoutValues = (LinearLayout) convertView.findViewById(R.id.history_list_values);
        hidePrevView(convertView, dp);

        if (dpType == DataPoint.TYPE_WEIGHT) {

            layoutValues.setOnClickListener(historyCellOnClickListener);
            layoutValues.setTag(DataPoint.TYPE_WEIGHT);
            icon.setImageResource(R.drawable.history_icon2_2x);
            View weightView;

            int weightType = dp.getWeightType();
            // Body-fat weighings need the four-line block for fat, bone, muscle and water. Plain
            // weighings use the two-line block, and both then get weight, BMI and a BMI light.
            if (weightType == DataPoint.WEIGHT_TYPE_BODY_FAT) {
                weightView = convertView.findViewById(R.id.his_value_4);
                weightView.setVisibility(View.VISIBLE);
                convertView.setTag(TAG_LINES_4);

                TextView tvFat = (TextView) weightView.findViewById(R.id.list_fat_value);
                // One decimal place in the default locale's format, e.g. a fat value of 23.46
                // shows as 23.5%.
                tvFat.setText(String.format("%.1f", dp.getFat()) + "%");

                TextView tvBone = (TextView) weightView.findViewById(R.id.list_bone_value);
                tvBone.setText(Utils.convertedMassWithUnitString(dp.getBone()));

                TextView tvMuscle = (TextView) weightView.findViewById(R.id.list_muscle_value);
                tvMuscle.setText(String.format("%.1f", dp.getMuscle()) + "%");

                TextView tvWater = (TextView) weightView.findViewById(R.id.list_water_value);
                tvWater.setText(String.format("%.1f", dp.getWater()) + "%");
            } else {
                weightView = convertView.findViewById(R.id.his_value_2);
                weightView.setVisibility(View.VISIBLE);
                convertView.setTag(TAG_LINES_2);
            }
            ImageView ivLight = (ImageView) weightView.findViewById(R.id.list_weight_light);
            ivLight.setImageResource(HealthStandard.indicatorForBmi(dp.getBmi()));
            TextView tvWeight = (TextView) weightView.findViewById(R.id.list_weight_value);
            tvWeight.setText(Utils.convertedMassWithUnitString(dp));
            TextView tvBmi = (TextView) weightView.findViewById(R.id.list_bmi_value);
            tvBmi.setText(String.format("%.1f", dp.getBmi()));
        } else if (dpType == DataPoint.TYPE_PULSE) {
            layoutValues.setOnClickListener(historyCellOnClickListener);
            layoutValues.setTag(DataPoint.TYPE_PULSE);
            icon.setImageResource(R.drawable.history_icon1_2x);

            View bloodView = convertView.findViewById(R.id.his_value_3);
            bloodView.setVisibility(View.VISIBLE);
            convertView.setTag(TAG_LINES_3);

            ImageView ivLight = (ImageView) bloodView.findViewById(R.id.list_sys_light);
            ivLight.setImageResource(HealthStandard.indicatorForBloodPressureWithSys(dp.getSys()));
            TextView tvSys= (TextView) bloodView.findViewById(R.id.list_sys_value);
            // Pressures and pulse are rounded to whole numbers, e.g. 119.6 shows as 120.
            tvSys.setText(Long.toString(Math.round(dp.getSys())));
            TextView tvDia= (TextView) bloodView.findViewById(R.id.list_dia_value);
            tvDia.setText(Long.toString(Math.round(dp.getDia())));
            TextView tvPulse= (TextView) bloodView.findViewById(R.id.list_pulse_value);
            tvPulse.setText(Long.toString(Math.round(dp.getPulse())));
        } else if (dpType == DataPoint.TYPE_GLUCOSE) {
            layoutValues.setOnClickListener(historyCellOnClickListener);
            layoutValues.setTag(DataPoint.TYPE_GLUCOSE);
            icon.setImageResource(R.drawable.history_icon_glu_2x);

            View gluView = convertView.findViewById(R.id.his_value_1);
            gluView.setVisibility(View.VISIBLE);
            convertView.setTag(TAG_LINES_1);
            TextView tvTag = (TextView) gluView.findViewById(R.id.hislist_type1_tag);
            ImageView ivLight = (ImageView) gluView.findViewById(R.id.hislist_type1_light);
            ivLight.setVisibility(View.VISIBLE);
            // Any glucose type other than fasting is labelled and rated as postprandial.
            if(dp.getGlucoseType()==DataPoint.GLUCOSE_TYPE_FASTING) {
                tvTag.setText(R.string.fasting);
                ivLight.setImageResource(HealthStandard.indicatorForFastingGlucose(dp.getGlucose()));
            } else {
                tvTag.setText(R.string.postprandial);
                ivLight.setImageResource(HealthStandard.indicatorForPostprandialGlucose(dp.getGlucose()));
            }
            TextView tvValue= (TextView) gluView.findViewById(R.id.hislist_type1_value);
            tvValue.setText(Utils.convertedGlucoseWithUnitString(dp.getGlucose()));
        } else if (dpType == DataPoint.TYPE_CHOLESTEROL) {
            layoutValues.setOnClickListener(historyCellOnClickListener);
            layoutValues.setTag(DataPoint.TYPE_CHOLESTEROL);
            icon.setImageResource(R.drawable.history_icon_chol_2x);

            View cholView = convertView.findViewById(R.id.his_value_1);
            cholView.setVisibility(View.VISIBLE);
            convertView.setTag(TAG_LINES_1);
            TextView tvTag = (TextView) cholView.findViewById(R.id.hislist_type1_tag);
            tvTag.setText(R.string.cholesterol);
            ImageView ivLight = (ImageView) cholView.findViewById(R.id.hislist_type1_light);
            ivLight.setVisibility(View.VISIBLE);
            ivLight.setImageResource(HealthStandard.indicatorForCholesterol(dp.getCholesterol()));
            TextView tvValue= (TextView) cholView.findViewById(R.id.hislist_type1_value);
            tvValue.setText(Utils.convertedCholesterolWithUnitString(dp.getCholesterol()));
        } else if (dpType == DataPoint.TYPE_TEMPERATURE) {
            layoutValues.setOnClickListener(historyCellOnClickListener);
            layoutValues.setTag(DataPoint.TYPE_TEMPERATURE);
            icon.setImageResource(R.drawable.history_icon_temp_2x);

            View tempView = convertView.findViewById(R.id.his_value_1);
            tempView.setVisibility(View.VISIBLE);
            convertView.setTag(TAG_LINES_1);
            TextView tvTag = (TextView) tempView.findViewById(R.id.hislist_type1_tag);
            tvTag.setText(R.string.temp);
            ImageView ivLight = (ImageView) tempView.findViewById(R.id.hislist_type1_light);
            // Temperature has no health light; INVISIBLE keeps the light's space in the layout,
            // unlike GONE.
            ivLight.setVisibility(View.INVISIBLE);
            TextView tvValue= (TextView) tempView.findViewById(R.id.hislist_type1_value);
            tvValue.setText(Utils.convertedTemperatureWithUnitString(dp.getTemperature()));
        }
        else if (dpType==DataPoint.TYPE_OXIMETER) {

            // The values area is not clickable for oximeter rows; only the graph icon reacts,
            // through oximChartListener.
            layoutValues.setClickable(false);
            icon.setImageResource(R.drawable.history_icon_o2);
            View oximeterView = convertView.findViewById(R.id.his_value_5);
            oximeterView.setVisibility(View.VISIBLE);
            convertView.setTag(TAG_LINES_5);

            Resources r = context.getResources();
            String s = r.getString(R.string.spo2);
            SpannableString ss1 = new SpannableString(s);
            // Shrinks the fifth character of the spo2 string to half size and lowers it as a
            // subscript. The string must be at least five characters long, or setSpan throws.
            ss1.setSpan(new RelativeSizeSpan(0.5f), 4,5, 0);
            ss1.setSpan(new SubscriptSpan(), 4,5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            TextView tvTag = (TextView) oximeterView.findViewById(R.id.list_oximeter1_tag);
            tvTag.setText(ss1);
            TextView tvValue1= (TextView) oximeterView.findViewById(R.id.list_oximeter1_value);
            tvValue1.setText(Utils.spo2AvgString(dp.getSpo2Avg()));
            TextView tvValue2= (TextView) oximeterView.findViewById(R.id.list_oximeter2_value);
            tvValue2.setText(Utils.bpmAvgString(dp.getBpmAvg()));
            TextView tvValue3= (TextView) oximeterView.findViewById(R.id.list_oximeter3_value);
            tvValue3.setText(Utils.piAvgString(dp.getPiAvg()));
            ImageView tvGraph= (ImageView) oximeterView.findViewById(R.id.oximeter_graph);
            // The group position is stored so the listener can find this point and its neighbours.
            tvGraph.setTag(pos);
            tvGraph.setOnClickListener(oximChartListener);

        }

        else if(dpType==DataPoint.TYPE_TAPE_MEASUREMENT) {
            layoutValues.setClickable(false);
            dp.getMeasurements();

            icon.setImageResource(R.drawable.history_tape_icon);
            View tapeMeasurementView = convertView.findViewById(R.id.his_value_7);
            tapeMeasurementView.setVisibility(View.VISIBLE);
            convertView.setTag(TAG_TAPE);

            LinearLayout list = (LinearLayout) tapeMeasurementView.findViewById(R.id.measurement_list);
            // Items added during an earlier use of this view are cleared first; otherwise recycled
            // cells would pile up rows.
            list.removeAllViews();

            BodyPart part;
            List<BodyPart> parts = Model.getInstance().getCurrentUser().bodyParts();

            // Measurement i is labelled with the current user's body part i. The user must have at
            // least as many body parts as the point has measurements, or parts.get throws.
            for (int i = 0; i < dp.getMeasurements().size(); i++) {
                part = parts.get(i);

                LayoutInflater tapeInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                View tapeItemView = tapeInflater.inflate(R.layout.history_value_1, null);

                TextView titleText = (TextView)tapeItemView.findViewById(R.id.hislist_type1_tag);
                titleText.setText(part.getName());

                TextView valueText = (TextView) tapeItemView.findViewById(R.id.hislist_type1_value);

                // Zero or negative values count as no reading and show the literal text undefined.
                if(dp.getMeasurements().get(i).getValue()<=0.0f) {
                    valueText.setText("undefined");
                }

                else {
                    valueText.setText(Utils.convertedTapeMeasurementWithUnitString(dp.getMeasurements().get(i).getValue()));
                }

                ImageView light = (ImageView) tapeItemView.findViewById(R.id.hislist_type1_light);
                light.setVisibility(View.INVISIBLE);

                list.addView(tapeItemView,i);
            }
        }
        return convertView;
    }

    /**
     * Maps the point's type to the style tag its row will use and compares it with the tag left on
     * the recycled view. It hides the previous block only when the two differ. Types not listed
     * map to 0, which is the same value as TAG_LINES_1.
     */
    protected void hidePrevView(View convertView, DataPoint dp) {
        int currStyle;
        int dpType = dp.getType();
        switch (dpType) {
            case DataPoint.TYPE_WEIGHT:
                currStyle = dp.getWeightType()==DataPoint.WEIGHT_TYPE_BODY_FAT?TAG_LINES_4:TAG_LINES_2;
                break;
            case DataPoint.TYPE_PULSE:
                currStyle = TAG_LINES_3;
                break;
            case DataPoint.TYPE_GLUCOSE:
            case DataPoint.TYPE_CHOLESTEROL:
            case DataPoint.TYPE_TEMPERATURE:
                currStyle = TAG_LINES_1;
                break;
            case DataPoint.TYPE_OXIMETER:
                currStyle = TAG_LINES_5;
                break;
            case DataPoint.TYPE_TOOTHBRUSH:
                currStyle = TAG_TOOTHBRUSH;
                break;
            case DataPoint.TYPE_TAPE_MEASUREMENT:
                currStyle = TAG_TAPE;
                break;
            default:
                currStyle = 0;
                break;
        }
        Integer prevStyle = (Integer) convertView.getTag();
        // No tag means a freshly inflated view, and an equal tag means the same block is about to
        // be refilled, so nothing needs hiding.
        if (prevStyle == null || prevStyle==currStyle) {
            return;
        }

        switch (prevStyle) {
            case TAG_LINES_4:
                convertView.findViewById(R.id.his_value_4).setVisibility(View.GONE);
                break;

            case TAG_LINES_3:
                convertView.findViewById(R.id.his_value_3).setVisibility(View.GONE);
                break;

            case TAG_LINES_2:
                convertView.findViewById(R.id.his_value_2).setVisibility(View.GONE);
                break;

            case TAG_LINES_1:
                convertView.findViewById(R.id.his_value_1).setVisibility(View.GONE);
                break;

            case TAG_LINES_5:
               // The oximeter style hides the toothbrush block his_value_6 as well as its own
               // block.
               convertView.findViewById(R.id.his_value_5).setVisibility(View.GONE);
               convertView.findViewById(R.id.his_value_6).setVisibility(View.GONE);
                break;

            case TAG_TOOTHBRUSH:
                convertView.findViewById(R.id.his_value_6).setVisibility(View.GONE);
                break;

            case TAG_TAPE:
                convertView.findViewById(R.id.his_value_7).setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Builds a tape measurement row from its own layout and reuses a view only when it was already
     * tagged as a tape row; getGroupView sets that tag after this returns. Each call rebuilds the
     * measurement list with one inflated item per measurement, paired by index with the user's
     * body parts and shown without a health light.
     */
    private View getTapeCell(DataPoint dp, View convertView, LayoutInflater inflater) {
        if (convertView == null || (int)convertView.getTag()!=TAG_TAPE) {
            convertView = inflater.inflate(R.layout.history_list_item_tape, null);
        }

        View tapeMeasurementView = convertView.findViewById(R.id.his_value_7);
        tapeMeasurementView.setVisibility(View.VISIBLE);

        LinearLayout list = (LinearLayout) tapeMeasurementView.findViewById(R.id.measurement_list);
        list.removeAllViews();

        BodyPart part;
        List<BodyPart> parts = Model.getInstance().getCurrentUser().bodyParts();
        for (int i = 0; i < dp.getMeasurements().size(); i++) {
            part = parts.get(i);

            LayoutInflater tapeInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View tapeItemView = tapeInflater.inflate(R.layout.history_value_1, null);

            TextView titleText = (TextView)tapeItemView.findViewById(R.id.hislist_type1_tag);
            titleText.setText(part.getName());

            TextView valueText = (TextView) tapeItemView.findViewById(R.id.hislist_type1_value);
            if(dp.getMeasurements().get(i).getValue()<=0.0f) {
                valueText.setText("undefined");
            }
            else {
                valueText.setText(Utils.convertedTapeMeasurementWithUnitString(dp.getMeasurements().get(i).getValue()));
            }

            ImageView light = (ImageView) tapeItemView.findViewById(R.id.hislist_type1_light);
            light.setVisibility(View.INVISIBLE);

            list.addView(tapeItemView,i);
        }
        return convertView;
    }

    /**
     * Builds a daily toothbrush row with the session count, the total duration, a face picked by
     * score and a five-star rating. A recycled view is reused only if it was tagged as a
     * toothbrush row.
     */
    private View getToothbrushCell(DataPoint dp, View convertView, LayoutInflater inflater) {
        if(convertView==null || (int)convertView.getTag()!=TAG_TOOTHBRUSH) {
            convertView = inflater.inflate(R.layout.history_list_toothbrush_item, null);
        }

        TextView tvTime = (TextView) convertView.findViewById(R.id.time);
        Date dateCreate = dp.getDateCreate();
        String[] dateString = DateFormatUtil.getInstance().format(dateCreate);
        tvTime.setText(dateString[0]);

        View toothbrushView = convertView.findViewById(R.id.his_value_6);
        TextView tvValue1 = (TextView) toothbrushView.findViewById(R.id.list_toothbrush1_value);
        // The count comes from the point's own session list, not from the adapter's multimap.
        tvValue1.setText(dp.getToothbrushSessions().size() + "");

        TextView tvValue2 = (TextView) toothbrushView.findViewById(R.id.list_toothbrush2_value);
        tvValue2.setText(Utils.toothbrushDurationString(dp.getToothbrushDuration()));

        ImageView imgValue3 = (ImageView) toothbrushView.findViewById(R.id.list_toothbrush3_value);

        List<ImageView> starViews = new ArrayList<>();
        Resources res = context.getResources();
        ImageView star;
        int starId;
        for (int j = 0; j < 5; j++) {
            // Star views are looked up at run time by the id names star1 to star5, so the layout
            // must define all five.
            starId = res.getIdentifier("star" + (j+1), "id", context.getPackageName());
            star = (ImageView) toothbrushView.findViewById(starId);
            starViews.add(star);
        }

        // find score to display
        boolean hasDecimal = false;
        float score = dp.getToothbrushScore();
        // Above 3.5 gives the first face, above 1.5 the second, and anything else the third; e.g.
        // exactly 3.5 gives face02 and exactly 1.5 gives face03.
        if (score > 3.5) {
            imgValue3.setImageResource(R.drawable.face01);
        } else if (score > 1.5) {
            imgValue3.setImageResource(R.drawable.face02);
        } else {
            imgValue3.setImageResource(R.drawable.face03);
        }
        int scoreInteger = (int) score;
        // if xx.5 then display as half star
        if (score - scoreInteger >= 0.5){
            hasDecimal = true;
        }

        // render stars in maximum 5 stars
        ImageView starView;
        // Stars below scoreInteger are full, the star at scoreInteger is half when hasDecimal is
        // set, and the rest are empty. A score of 5 or more fills all five stars.
        for (int k = 0; k < 5; k++) {
            starView = starViews.get(k);
            if(k < scoreInteger) {
                starView.setImageResource(R.drawable.star01);
            }
            else if (k == scoreInteger && hasDecimal) {
                starView.setImageResource(R.drawable.star02);
            }
            else {
                starView.setImageResource(R.drawable.star03);
            }
        }
        return convertView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child is the session at childPosition in the list stored under the group point's id.
        // getRealChildrenCount gives every other type zero children.
        ToothbrushSession session = sessions.get(datasource.get(groupPosition).getId()).get(childPosition);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // All child rows share one layout, so any recycled view fits.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.history_list_toothbrush_session, null);
        }

        ImageView timeIcon = (ImageView) convertView.findViewById(R.id.timeIconIv);
        TextView timeTv = (TextView) convertView.findViewById(R.id.timeTv);
        TextView durationTv = (TextView) convertView.findViewById(R.id.durationTv);
        TextView programTv = (TextView) convertView.findViewById(R.id.programTv);

        // The icon follows the hour the session was created, and the time text is the second
        // formatted string.
        timeIcon.setImageResource(getTimeIconResource(session.getDateCreated()));
        timeTv.setText(DateFormatUtil.getInstance().format(session.getDateCreated())[1]);
        durationTv.setText(Utils.durationString(session.getDuration()));
        programTv.setText(session.getMode());

        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Only toothbrush points have children, one per session held in the multimap for their id;
        // other types report 0.
        return datasource.get(groupPosition).getType() == DataPoint.TYPE_TOOTHBRUSH ? sessions.get(datasource.get(groupPosition).getId()).size() : 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Copies the list so later edits to the caller's list do not change the rows. It then rebuilds
     * the session multimap so child lookups match the new groups. Points sharing an id would have
     * their sessions merged under one key.
     */
    public void setDatasource(List<DataPoint> list) {
        datasource = new ArrayList<DataPoint>(list);

        ArrayListMultimap<Long,ToothbrushSession> sessions = ArrayListMultimap.create();
        for (DataPoint dp: datasource) {
            if (dp.getType() == DataPoint.TYPE_TOOTHBRUSH) {
                sessions.putAll(dp.getId(), dp.getToothbrushSessions());
            }
        }
        setSessions(sessions);
    }

    private void setSessions(ArrayListMultimap<Long, ToothbrushSession> sessions) {
        this.sessions = sessions;
    }

    /**
     * Uses the default calendar's hour of day: 13 to 18 gives afternoon, 6 to 12 morning, and the
     * rest night. For example, 12:30 is morning, 18:45 is afternoon, and 19:00 and 05:59 are
     * night.
     */
    public int getTimeIconResource(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour > 12 && hour <= 18 ? R.drawable.afternoon : hour <= 18 && hour >= 6 ? R.drawable.morning : R.drawable.night;
    }

    /**
     * Walks backward from id, skipping id itself, to the nearest earlier point with a positive PI
     * average. It returns null once it passes index 0 without a match; e.g. id 0 returns null at
     * once.
     */
    private DataPoint getOximDataPrev(int id) {

        DataPoint dp;

        for(int start = id;start<=id;start--) {

            if(start!=id) {

                if(start<0) {
                    return null;
                }
                else {
                    dp = datasource.get(start);
                    if(dp!=null && dp.getPiAvg()>0.0f) {
                        return datasource.get(start);
                    }

                }
            }
        }
        return null;

    }

    /**
     * Walks forward from id, skipping id itself, to the nearest later point with a positive PI
     * average. It returns null after the last index, so the last position returns null.
     */
    private DataPoint getOximDataNext(int id) {

        DataPoint dp;

        for(int start = id;start<=datasource.size()-1;start++) {

            if(start!=id) {

                if(start> datasource.size() - 1) {
                    return null;
                }
                else {
                    dp = datasource.get(start);
                    if(dp!=null && dp.getPiAvg()>0.0f) {
                        return datasource.get(start);
                    }

                }
            }
        }
        return null;

    }

    /**
     * Returns the adapter's own list, not a copy, so changes made by the caller alter what the
     * rows show.
     */
    public ArrayList<DataPoint> getDatasource() {

        return datasource;

    }

    /**
     * A group can expand only when getChildrenCount reports at least one child.
     */
    public boolean isGroupExpandable(int groupPosition) {
        return getChildrenCount(groupPosition)>0;
    }

}
