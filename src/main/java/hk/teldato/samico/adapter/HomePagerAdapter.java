/*
 * Supplies the pages of a ViewPager: one page per User in datasource, followed by one extra page
 * for adding a user. instantiateItem builds each page as one of three kinds: an add page, a locked
 * page showing only the name, or a full profile page filled from the user's latest data points.
 * destroyItem keeps each removed view in a cache with one slot per kind, so the next page of that
 * kind reuses it instead of inflating. Because getItemPosition always answers POSITION_NONE, every
 * notifyDataSetChanged makes the pager destroy and rebuild all live pages through that cache.
 * Click handling comes from listeners held by the HomeFragment, except the health-standard
 * listener defined here.
 */
package hk.teldato.samico.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnelio.imageloader.ImageLoader;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.HomeFragment;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;
import hk.teldato.view.ProfileScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Subclasses can override the four setInfo hooks and getHealthStandardListener to change the full
 * profile page of the older layouts.
 */
public class HomePagerAdapter extends PagerAdapter {
    /**
     * Index i of this list is page i, and the page at index size() is the add page.
     */
    public ArrayList<User> datasource = new ArrayList<User>();
    /**
     * Holds at most one recycled page view per kind, indexed by TYPE_ADD, TYPE_USER and
     * TYPE_LOCKED. instantiateItem clears a slot as it takes the view out, so one view is never
     * handed to two pages at once.
     */
    View[] convertViews = new View[3];
    /**
     * When false, destroyItem drops removed views instead of caching them.
     */
    public boolean shouldSaveConvertViews = true;
    private HomeFragment frag;
    private Context mContext;

    public HomePagerAdapter(HomeFragment frag) {
        this.frag = frag;
        mContext = frag.getActivity().getApplicationContext();
    }

    /**
     * Appends in order with no duplicate check. It does not notify the pager, so the caller must
     * call notifyDataSetChanged before the pager sees the new count.
     */
    public void addUsers(List<User> users){
        for(int i=0;i<users.size();i++){
            datasource.add(users.get(i));
        }
    }

    private int mActiveItem;

    /**
     * These are indexes into convertViews, so they must stay within 0 to 2 to fit its length of
     * three.
     */
    int TYPE_ADD = 0;
    int TYPE_USER = 1;
    int TYPE_LOCKED = 2;

    private boolean scrolling = false;

    /**
     * Left empty, so no work is prepared before the pager starts an update.
     */
    @Override
    public void startUpdate(View container) {

    }

    /**
     * Each branch first tries the cached view of its kind, falls back to inflating, and tags the
     * view with its position. It then fills the view, attaches it to the container and returns it
     * as the page's key object.
     */
    @Override
    public View instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) frag.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView;

        // user new
        if(position >= datasource.size()){
            if(convertViews[TYPE_ADD] != null) {
                contentView = convertViews[TYPE_ADD];
                convertViews[TYPE_ADD] = null;
            } else {
                contentView = inflater.inflate(R.layout.home_user_new, null);
            }

            contentView.setTag(position);

            ImageView ivAdd = (ImageView) contentView.findViewById(R.id.home_add);
            ivAdd.setOnClickListener(frag.addUserLis);

            // The pager expects instantiateItem to attach the view itself. The returned view is
            // also the object that isViewFromObject compares by identity.
            container.addView(contentView);

            return contentView;
        }

        User user = datasource.get(position);

        // A locked user shows only the name and an enter button, so none of the measurement data
        // is read.
        if(user.isSessionLocked()) {
            if(convertViews[TYPE_LOCKED] != null) {
                contentView = convertViews[TYPE_LOCKED];
                convertViews[TYPE_LOCKED] = null;
            } else {
                contentView = inflater.inflate(R.layout.home_user_locked, null);
            }
            contentView.setTag(position);

            TextView tvName = (TextView) contentView.findViewById(R.id.home_name);
            tvName.setText(user.getName());

            Button btnEnter = (Button) contentView.findViewById(R.id.lock_enter);
            btnEnter.setOnClickListener(frag.lockEnterLis);
            container.addView(contentView);

            return contentView;
        }

        if(convertViews[TYPE_USER] != null) {
            contentView = convertViews[TYPE_USER];
            convertViews[TYPE_USER] = null;
        } else {
            // useNewLayout takes priority. Only when it is off does useEverLastLayout choose
            // between the EverLast layout and the layout without oximeter.
            contentView = inflater.inflate(
                    Model.useNewLayout
                    ? R.layout.home_user_view
                    : (Model.useEverLastLayout ? R.layout.home_user_view_everlast : R.layout.home_user_view_no_oximeter),
                    null);
        }

        contentView.setTag(position);

        ImageView ivLock = (ImageView) contentView.findViewById(R.id.home_lock);
        ivLock.setOnClickListener(frag.lockLis);
        TextView tvName = (TextView) contentView.findViewById(R.id.home_name);
        tvName.setText(user.getName());
        TextView tvAge = (TextView) contentView.findViewById(R.id.home_age);
        tvAge.setText(Integer.toString(user.getAge()));
        TextView tvHeight = (TextView) contentView.findViewById(R.id.home_userheight);
        tvHeight.setText(Utils.convertedHeightWithUnitString(user.getHeight()));
        TextView tvSex = (TextView) contentView.findViewById(R.id.home_gender);
        tvSex.setText(Utils.genderShortString(user.getGender()));

        ImageView ivAvatar = (ImageView) contentView.findViewById(R.id.home_avatar);
        // With no thumbnail path, the anonymous picture is shown. An exception while decoding the
        // file is only printed.
        if(user.getThumbnailPath() != null){
            try {
                ivAvatar.setImageBitmap(ImageLoader.getImageLoader().decodeFile(user.getThumbnailFile(), ivAvatar.getWidth(), ivAvatar.getHeight()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ivAvatar.setImageResource(R.drawable.home_anonymous);
        }

        // The new layout builds its cells from the measure_types array resource rather than from
        // fixed views.
        if(Model.useNewLayout) {
            ProfileScrollView scrollView = (ProfileScrollView) contentView.findViewById(R.id.sv_profile_data);

            // A TreeSet keeps the types in ascending order and drops repeats. For example, a list
            // holding weight, glucose and cholesterol adds glucose and cholesterol twice, yet the
            // set holds each of the three once.
            TreeSet<Integer> dataTypes = new TreeSet<Integer>();

            TypedArray typesStr = frag.getResources().obtainTypedArray(R.array.measure_types);

            for(int i=0;i<typesStr.length();i++) {
                String s = typesStr.getString(i);
                int dataType = Utils.MeasureDataTypeFromString(s);
                // the tape screen has no home cell; the Measure grid keeps it
                if(dataType==DataPoint.TYPE_TAPE_MEASUREMENT) continue;
                // both glucose types are always shown together
                if((dataType!=DataPoint.TYPE_CHOLESTEROL)&&(dataType!=DataPoint.TYPE_GLUCOSE)){
                    dataTypes.add(dataType);
                } else {
                    dataTypes.add(DataPoint.TYPE_GLUCOSE);
                    dataTypes.add(DataPoint.TYPE_CHOLESTEROL);
                }
            }
            // The TypedArray is released only after the loop has read every entry; it must not be
            // read after recycle.
            typesStr.recycle();

            // configLayout must run before any configCell call so that a cell exists for each
            // type. Types whose user has no last data point get an empty cell through
            // configCellWithNullDp.
            scrollView.configLayout(frag,inflater,dataTypes);
            for (int dt:dataTypes){
                DataPoint dp = user.getLastDataPoint(dt);
                if(dp!=null){
                    scrollView.configCell(dp,user);
                } else {
                    scrollView.configCellWithNullDp(dt);
                }

            }


        } else {

            // The older layouts use fixed views looked up by id instead of generated cells.
            TextView tvWeight = (TextView) contentView.findViewById(R.id.home_weight);

            ImageView ivLightBmi = (ImageView) contentView.findViewById(R.id.home_bmi_light);
            TextView tvBmi = (TextView) contentView.findViewById(R.id.home_bmi);
            tvBmi.setOnClickListener(getHealthStandardListener());
            ivLightBmi.setOnClickListener(getHealthStandardListener());
            // When this integer resource is 0, the gender field is reused to show the weight text,
            // and it is blanked when there is no weight reading.
            int status = frag.getResources().getInteger(R.integer.should_show_gender);

            // The latest weight point also carries the BMI. With no such point, the texts are
            // blanked and the light is hidden but keeps its space, since it is set INVISIBLE
            // rather than GONE.
            DataPoint dp = user.getLastDataPoint(DataPoint.TYPE_WEIGHT);
            if (dp != null) {
                tvWeight.setText(Utils.convertedMassWithUnitString(dp.getWeight()));
                tvBmi.setText(String.format("%.1f", dp.getBmi()));
                ivLightBmi.setVisibility(View.VISIBLE);
                ivLightBmi.setImageResource(HealthStandard.indicatorForBmi(dp.getBmi()));
                if (status == 0)
                    tvSex.setText(Utils.convertedMassWithUnitString(dp.getWeight()));

            } else {
                tvWeight.setText("");
                tvBmi.setText("");
                ivLightBmi.setVisibility(View.INVISIBLE);
                if (status == 0)
                    tvSex.setText("");
            }


            TextView tvSys = (TextView) contentView.findViewById(R.id.home_sys);
            TextView tvDia = (TextView) contentView.findViewById(R.id.home_dia);
            TextView tvPulse = (TextView) contentView.findViewById(R.id.home_pulse);

            ImageView ivLightSys = (ImageView) contentView.findViewById(R.id.home_sys_light);
            ImageView ivLightDia = (ImageView) contentView.findViewById(R.id.home_dia_light);

            ivLightSys.setOnClickListener(getHealthStandardListener());
            ivLightDia.setOnClickListener(getHealthStandardListener());
            tvSys.setOnClickListener(getHealthStandardListener());
            tvDia.setOnClickListener(getHealthStandardListener());

            // Blood pressure comes from the latest TYPE_PULSE point, which holds systolic,
            // diastolic and pulse. Each value is rounded to a whole number for display, so 119.6
            // shows as 120.
            dp = user.getLastDataPoint(DataPoint.TYPE_PULSE);
            if (dp != null) {
                ivLightSys.setVisibility(View.VISIBLE);
                ivLightDia.setVisibility(View.VISIBLE);
                ivLightSys.setImageResource(HealthStandard.indicatorForBloodPressureWithSys(dp.getSys()));
                ivLightDia.setImageResource(HealthStandard.indicatorForBloodPressureWithSys(dp.getSys()));
                tvSys.setText(Long.toString(Math.round(dp.getSys())));
                tvDia.setText(Long.toString(Math.round(dp.getDia())));
                tvPulse.setText(Long.toString(Math.round(dp.getPulse())));
            } else {
                tvSys.setText("");
                tvDia.setText("");
                tvPulse.setText("");
                ivLightSys.setVisibility(View.INVISIBLE);
                ivLightDia.setVisibility(View.INVISIBLE);
            }

            // Glucose, cholesterol and the info hooks exist only on the non-EverLast layouts.
            if(!Model.useEverLastLayout) {
                TextView tvGlucose = (TextView) contentView.findViewById(R.id.home_glucose);
                ImageView ivLightGlu = (ImageView) contentView.findViewById(R.id.home_glu_light);

                ivLightGlu.setOnClickListener(getHealthStandardListener());
                tvGlucose.setOnClickListener(getHealthStandardListener());

                dp = user.getLastDataPoint(DataPoint.TYPE_GLUCOSE);
                if (dp != null) {
                    tvGlucose.setText(Utils.convertedGlucoseWithUnitString(dp.getGlucose()));
                    ivLightGlu.setVisibility(View.VISIBLE);
                    // Only GLUCOSE_TYPE_FASTING uses the fasting indicator; every other glucose
                    // type is rated as postprandial.
                    int gluType = dp.getGlucoseType();
                    if (gluType == DataPoint.GLUCOSE_TYPE_FASTING)
                        ivLightGlu.setImageResource(HealthStandard.indicatorForFastingGlucose(dp.getGlucose()));
                    else
                        ivLightGlu.setImageResource(HealthStandard.indicatorForPostprandialGlucose(dp.getGlucose()));
                } else {
                    tvGlucose.setText("");
                    ivLightGlu.setVisibility(View.INVISIBLE);
                }


                TextView tvCholesterol = (TextView) contentView.findViewById(R.id.home_cholesterol);
                ImageView ivLightChol = (ImageView) contentView.findViewById(R.id.home_chol_light);

                ivLightChol.setOnClickListener(getHealthStandardListener());
                tvCholesterol.setOnClickListener(getHealthStandardListener());

                dp = user.getLastDataPoint(DataPoint.TYPE_CHOLESTEROL);
                if (dp != null) {
                    tvCholesterol.setText(Utils.convertedCholesterolWithUnitString(dp.getCholesterol()));
                    ivLightChol.setVisibility(View.VISIBLE);
                    ivLightChol.setImageResource(HealthStandard.indicatorForCholesterol(dp.getCholesterol()));
                } else {
                    tvCholesterol.setText("");
                    ivLightChol.setVisibility(View.INVISIBLE);
                }

                // Info icons
                View c = contentView;
                // The hooks are empty here. A subclass receives the views after this method has
                // already filled them, so the subclass's changes win.
                setInfoIcon(iv(c, R.id.Info_Icon_Col1), iv(c, R.id.Info_Icon_Col2), iv(c, R.id.Info_Icon_Col3));
                // Info title
                setInfoTitle(tv(c, R.id.Info_Title_Col1_Row1),
                        tv(c, R.id.Info_Title_Col1_Row2),
                        tv(c, R.id.Info_Title_Col2_Row1),
                        tv(c, R.id.Info_Title_Col2_Row2),
                        tv(c, R.id.Info_Title_Col2_Row3),
                        tv(c, R.id.Info_Title_Col3_Row1),
                        tv(c, R.id.Info_Title_Col3_Row2));
                // Info content
                setInfoContent(user, tv(c, R.id.home_weight),
                        tv(c, R.id.home_bmi),
                        tv(c, R.id.home_sys),
                        tv(c, R.id.home_dia),
                        tv(c, R.id.home_pulse),
                        tv(c, R.id.home_glucose),
                        tv(c, R.id.home_cholesterol));
                // Info image lights
                setInfoLight(user, iv(c, R.id.home_bmi_light),
                        iv(c, R.id.home_sys_light),
                        iv(c, R.id.home_dia_light),
                        iv(c, R.id.home_glu_light),
                        iv(c, R.id.home_chol_light));
            }
        }
        container.addView(contentView);

        return contentView;
    }


    private ImageView iv(View c, int id) {

        return (ImageView) c.findViewById(id);
    }

    private TextView tv(View c, int id) {
        return (TextView) c.findViewById(id);
    }

    /**
     * Hook for subclasses. It is called only for the older non-EverLast layouts, and only at the
     * end of filling a user page.
     */
    protected void setInfoIcon(ImageView... infoIcons) {
    }

    protected void setInfoTitle(TextView... infoTitles) {
    }

    protected void setInfoContent(User user, TextView... infoContents)

    {
    }

    protected void setInfoLight(User user, ImageView... infoLights)

    {
    }

    /**
     * Empties every cache slot, so the next page of each kind is freshly inflated rather than
     * reused.
     */
    public void removeConvertViews() {
        convertViews[TYPE_ADD] = null;
        convertViews[TYPE_LOCKED] = null;
        convertViews[TYPE_USER] = null;
    }

    @Override
    public int getCount() {
        // The extra page is the add page, so an empty datasource still yields one page.
        return datasource.size() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    /**
     * Nothing is restored, matching saveState, which saves nothing.
     */
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * The page type is read from the view's own layout, as the datasource may have changed since
     * the page was built. The view is then kept in the one cache slot for that type, overwriting
     * any earlier view in that slot.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        int i = ((View) view).findViewById(R.id.home_add) != null ? TYPE_ADD : ((View) view).findViewById(R.id.lock_enter) != null ? TYPE_LOCKED : TYPE_USER;
        if (shouldSaveConvertViews) {
            convertViews[i] = (View) view;
        }
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Answering POSITION_NONE for every page makes notifyDataSetChanged rebuild all live pages
        // from the current datasource. This re-runs instantiateItem for each of them, with the
        // recycled views coming from convertViews.
        return POSITION_NONE;
    }

    /**
     * Maps the clicked view's id to the data type whose health standard is shown. Both the value
     * text and its indicator light of a measurement lead to the same type.
     */
    public View.OnClickListener healthStdLis = new View.OnClickListener()

    {
        @Override
        public void onClick(View v) {
            // It stays -1 when the id matches none of the branches, and -1 is still passed to
            // showHealthStandard.
            int resultType = -1;
            if (v.getId() == R.id.home_bmi || v.getId() == R.id.home_bmi_light)
                // weight
                resultType = DataPoint.TYPE_WEIGHT;
            else if (v.getId() == R.id.home_sys ||
                    v.getId() == R.id.home_dia
                    || v.getId() == R.id.home_sys_light
                    || v.getId() == R.id.home_dia_light)
                // blood pressure
                resultType = DataPoint.TYPE_PULSE;
            else if (v.getId() == R.id.home_glucose
                    || v.getId() == R.id.home_glu_light)
                // blood glucose
                resultType = DataPoint.TYPE_GLUCOSE;
            else if (v.getId() == R.id.home_cholesterol
                    || v.getId() == R.id.home_chol_light)
                // blood cholesterol
                resultType = DataPoint.TYPE_CHOLESTEROL;
            else if (v.getId() == R.id.home_temp || v.getId() == R.id.cell_temp_light)
                // body temperature
                resultType = DataPoint.TYPE_TEMPERATURE;

            // The standard is shown against the fragment's current activity, so this runs only
            // while the fragment is attached.
            HealthStandard.showHealthStandard(frag.getActivity(), resultType);
        }
    };

    /**
     * The support library's base implementation forwards this overload to the View-based
     * destroyItem above, which does the caching and removal.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)

    {
        super.destroyItem(container, position, object);
    }

    /**
     * Every health-standard click target on the older layouts gets this one shared listener.
     * Overriding this method swaps it for all of them at once.
     */
    protected View.OnClickListener getHealthStandardListener()

    {
        return healthStdLis;
    }
}
