/*
 * Pages through a list of body parts, one inflated page each, showing the part's name with a value
 * converted into the current height unit. instantiateItem builds each page, remembers the name and
 * value of the current page for getCurrentInfo, and keeps the views of the last page it built.
 * setUnitText flips the unit and then asks for a refresh. Because getItemPosition always answers
 * POSITION_NONE, that refresh makes the pager rebuild every page.
 */
package hk.teldato.samico.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.fragment.measure.MeasureTapeFragment;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.ArrayList;
import java.util.List;

public class BodyPartPagerAdapter extends PagerAdapter {
    private MeasureTapeFragment frag;
    private Context mContext;
    public ArrayList<BodyPart> datasource = new ArrayList<BodyPart>();
    /**
     * Index of the page whose name and value getCurrentInfo reports; set it before that page is
     * instantiated, because the values are captured only at that moment.
     */
    private int current;
    private String currentName;
    private String currentValue;
    /**
     * These three point at the views of the most recently instantiated page, which is not
     * necessarily the visible one.
     */
    private TextView name;
    private TextView value;
    private TextView unit;
    private int color;
    private String s;
    private int displayUnit = Model.getInstance().getHeightUnit();
    /**
     * Every page shows this same value; at zero or below a page shows "--" instead.
     */
    private float measureValue = 50.0f;

    public BodyPartPagerAdapter(MeasureTapeFragment frag) {
        this.frag = frag;
        this.mContext = frag.getActivity().getApplicationContext();
    }

    public void addBodyParts(List<BodyPart> bodyparts){
        datasource.addAll(bodyparts);
    }

    protected MeasureTapeFragment newMeasureTapeFragment(){
        return new MeasureTapeFragment();
    }

    public void setCurrent(int current){
        this.current = current;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position){
        LayoutInflater inflater = (LayoutInflater) frag.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BodyPart bodyPart = datasource.get(position);

        if (position == current){
            currentName = bodyPart.getName();
            currentValue = String.format("%.1f",Utils.convertedHeight(measureValue,displayUnit));
        }

        View convertView = inflater.inflate(R.layout.pager_body_part2, null);

        name = (TextView)convertView.findViewById(R.id.bodypart_name);
        name.setText(bodyPart.getName());

        value = (TextView)convertView.findViewById(R.id.bodypart_value);

        if (measureValue > 0) {
            value.setText(String.format("%.1f",Utils.convertedHeight(measureValue,displayUnit)));
        } else {
            value.setText("--");
        }

        unit = (TextView)convertView.findViewById(R.id.bodypart_unit);
        unit.setText(Utils.heightUnitString(displayUnit));

        container.addView(convertView);
        return convertView;
    }

    public int getCount(){
        return datasource.size();
    }

    /**
     * instantiateItem returns the page view itself as its key, so an identity check is enough.
     */
    public boolean isViewFromObject(View view, Object object){
        return view==object;
    }

    public void restoreState(Parcelable p, ClassLoader c){

    }

    public Parcelable saveState(){
        return null;
    }

    public void startUpdate(View container){

    }

    public void destroyItem(View collection,int position, Object view){
        ((ViewPager)collection).removeView((View)view);
    }

    public int getItemPosition(Object object){
        return POSITION_NONE;
    }

    /**
     * The base class forwards this call to the View overload above, which removes the page from
     * the ViewPager.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * Toggles between unit 0 and 1, and any other value becomes 0; a page must have been
     * instantiated first, because unit and value stay null until then.
     */
    public void setUnitText(){
        boolean isUnitCm = (displayUnit==0);
        if (isUnitCm){
            displayUnit = 1;
        } else {
            displayUnit = 0;
        }
        unit.setText(Utils.heightUnitString(displayUnit));
        if (measureValue > 0) {
            value.setText(String.format("%.1f",Utils.convertedHeight(measureValue,displayUnit)));
        }
        // Rebuilds every page in the new unit, since getItemPosition marks each page as changed.
        notifyDataSetChanged();
    }

    public void getCurrentInfo(TextView name, TextView value){
        name.setText(currentName);
        value.setText(currentValue);
    }

}
