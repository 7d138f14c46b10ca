/*
 * Shows the current user's body-part measurements in a paged view with a circle indicator, a goal
 * button, a two-arc progress view and a Bluetooth status light. initPager builds a new adapter
 * from the user's body parts and wires up the pager and the indicator. Page changes then flow
 * through pageChangeLis, which advances the arc angles, refreshes the goal button and background
 * image, and stores the page in previousItem. onResume and a returning goal screen use
 * previousItem to restore the page, and tapping the unit label toggles the displayed length unit.
 */
package hk.teldato.samico.fragment.measure;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import hk.teldato.samico.activity.BodyPartGoalActivity;
import hk.teldato.samico.activity.BodyPartWrapperActivity;
import hk.teldato.samico.adapter.BodyPartPagerAdapter;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;
import hk.teldato.view.DoubleArcView;

public class MeasureTapeFragment extends MeasureBaseFragment implements
		View.OnClickListener {

	private String TAG = "BodyPartFragment";

	private Button goalBtn, clearButton, clearAllButton;
	private ViewPager pager;
	private ImageView backgroundUserBodyPart;
	private CirclePageIndicator mIndicator;

	/**
	 * Read from the model when the fragment object is created; setUnitText then switches it
	 * between 0 and 1.
	 */
	private int displayUnit = Model.getInstance().getHeightUnit();
	private BodyPartPagerAdapter mPagerAdapter;
	private boolean isFavourite;

	private TextView name, value, unit;
	private DoubleArcView doubleArcView;
	/**
	 * Fed to doubleArcView and also used for the goal button's text and colour; initPager does not
	 * reset them, so they keep their values across pager rebuilds.
	 */
	private int targetAngle1, targetAngle2;
	private ImageView backgroundCircle;
	/**
	 * Page index stored on each selection and restored after the pager is rebuilt.
	 */
	private int previousItem;
	// BLE
	private ImageView ivBluetoothStatus;
	/**
	 * Address of the most recently connected device; it is set on connect and left as it is on
	 * other states.
	 */
	private String currMacAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.frag_measure_bodypart,
				container, false);

		isFavourite = ((BodyPartWrapperActivity) getActivity())
				.checkIsFavourite();

		mIndicator = (CirclePageIndicator) rootView
				.findViewById(R.id.indicator_body_part);

		pager = (ViewPager) rootView.findViewById(R.id.bodypart_pager);
		backgroundUserBodyPart = (ImageView) rootView
				.findViewById(R.id.user_bodypart);
		clearAllButton = (Button) rootView.findViewById(R.id.clear_all);
		clearButton = (Button) rootView.findViewById(R.id.clear);
		goalBtn = (Button) rootView.findViewById(R.id.set_goal);
		clearAllButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		goalBtn.setOnClickListener(this);

		name = (TextView) rootView.findViewById(R.id.bodypart_name);
		value = (TextView) rootView.findViewById(R.id.bodypart_value);
		unit = (TextView) rootView.findViewById(R.id.bodypart_unit);
		unit.setOnClickListener(this);
		doubleArcView = (DoubleArcView) rootView
				.findViewById(R.id.double_arc_view);
		backgroundCircle = (ImageView) rootView
				.findViewById(R.id.background_circle);
		ivBluetoothStatus = (ImageView) rootView.findViewById(R.id.measure_tape_light);

		return rootView;
	}

	/**
	 * Rebuilds the pager before restoring the stored page, then fills the name and value labels
	 * from the adapter's current entry.
	 */
	@Override
	public void onResume() {
		initPager();
		pager.setCurrentItem(previousItem);
		mPagerAdapter.notifyDataSetChanged();
		mPagerAdapter.getCurrentInfo(name, value);
		super.onResume();
	}

	/**
	 * Each call adds 36 to targetAngle1 (10% of 360; the compound assignment truncates the float
	 * sum back to an int) and 40 to targetAngle2. After the first call they are 36 and 40, so the
	 * big circle is used instead of the orange one, which shows only while both are 0.
	 */
	public void updateArcView() {

		targetAngle1 += 10 / 100f * 360f;
		targetAngle2 += 40;

		if (targetAngle1 == 0 && targetAngle2 == 0) {
			backgroundCircle.setBackgroundResource(R.drawable.orangle_circle);
		} else
			backgroundCircle.setBackgroundResource(R.drawable.big_circle);

		doubleArcView.setAngle(targetAngle1, targetAngle2);
		doubleArcView.invalidate();

	}

	protected BodyPartPagerAdapter newBodyPartPagerAdapter() {
		return new BodyPartPagerAdapter(this);
	}

	/**
	 * Creates a fresh adapter each time, so a returning goal screen shows updated data. The goal
	 * button and background are set from the pager's current item before the new adapter is
	 * attached.
	 */
	private void initPager() {
		mPagerAdapter = newBodyPartPagerAdapter();
		if (!isFavourite) {

			mPagerAdapter.addBodyParts(Model.getInstance().getCurrentUser()
					.bodyParts());
		} else {

			mPagerAdapter.addBodyParts(Model.getInstance().getCurrentUser()
					.bodyParts());
		}
		updateGoalButton();
		backgroundUserBodyPart.setBackgroundDrawable(getResources().getDrawable(
				getUserBodyPartBackground(pager.getCurrentItem())));
		pager.setAdapter(mPagerAdapter);

		// Keeps every page alive, so no page is destroyed and recreated while the user swipes.
		pager.setOffscreenPageLimit(mPagerAdapter.getCount());

		pager.setPageMargin(0);

		pager.setClipChildren(false);
		// The indicator is bound to the pager before the listener is set on it; with this library,
		// the indicator takes the pager's page-change callback and forwards it to pageChangeLis.
		mIndicator.setViewPager(pager);
		mIndicator.setFillColor(Color.WHITE);
		mIndicator.setStrokeColor(Color.WHITE);
		mIndicator.setRadius(getResources().getDimension(
				R.dimen.indicator_radius));
		mIndicator.setOnPageChangeListener(getOnPageChangeListener());
	}

	@Override
	protected String getServiceType() {

		return "toothbrush";
	}

	@Override
	protected void setupUnit() {

	}

	@Override
	protected void setupUnitUi() {

	}

	private void stopUpdate() {

		return;
	}

	@Override
	public void save() {
	}

	@Override
	protected void onDataReceived(Bundle b) {

		super.onDataReceived(b);
	}

	@Override
	protected void onConnectionStateChange(String address, int newState,
			int status) {
		super.onConnectionStateChange(address, newState, status);
		ivBluetoothStatus.setSelected(newState == BluetoothProfile.STATE_CONNECTED);
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			currMacAddress = address;
		}
	}

	@Override
	protected void onServiceDiscovered() {
		super.onServiceDiscovered();
	}

	@Override
	protected void onBroadcastReceived(Intent data) {
		super.onBroadcastReceived(data);

		data.getAction();

	}

	/**
	 * On each selection it advances the arcs, moves the adapter to the new page, updates the goal
	 * button and background, stores the page in previousItem and refreshes the name and value
	 * labels.
	 */
	ViewPager.OnPageChangeListener pageChangeLis = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int pos) {

			updateArcView();
			mPagerAdapter.setCurrent(pager.getCurrentItem());

			updateGoalButton();
			backgroundUserBodyPart.setBackgroundResource(
					getUserBodyPartBackground(pager.getCurrentItem()));
			previousItem = pager.getCurrentItem();
			mPagerAdapter.notifyDataSetChanged();

			mPagerAdapter.getCurrentInfo(name, value);
		};

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	protected ViewPager.OnPageChangeListener getOnPageChangeListener() {

		return pageChangeLis;
	}

	/**
	 * Green when both angles are 0 or both are at least 360. The average colour is used when they
	 * are within 18 of each other, and red otherwise. For example, 36 and 40 differ by 4, which
	 * gives the average colour.
	 */
	private int setGoalColor(int target1, int target2) {
		if ((target1 == 0 && target2 == 0) || (target1 >= 360 && target2 >= 360)) {
			// set green
			return Color.GREEN;
		} else if (target1 - target2 <= 18 && target2 - target1 <= 18) {
			return getResources().getColor(R.color.measure_oxim_avg_text);
		} else {
			// set red
			return Color.RED;
		}
	}

	/**
	 * Returns the set-goal label at 0 and "100%" at 360 or more; otherwise the percentage of a
	 * full turn, truncated. For example, 36 gives "10%" and 180 gives "50%".
	 */
	private String setGoalText(int angle) {

		if (angle == 0)
			return getResources().getString(R.string.set_goal);
		else if (angle >= 360)
			return "100%";
		else
			return (int) ((angle / 360f) * 100f) + "%";

	}

	/**
	 * The text depends only on targetAngle1, while the colour compares both angles.
	 */
	private void updateGoalButton() {
		goalBtn.setText(setGoalText(targetAngle1));
		goalBtn.setTextColor(setGoalColor(targetAngle1, targetAngle2));
	}

	/**
	 * Flips displayUnit between 0 and 1 before drawing, so each tap switches units. It then shows
	 * the unit name and a 50 cm length converted to that unit with one decimal, and asks the
	 * adapter to refresh its own unit text.
	 */
	private void setUnitText() {

		if (displayUnit == 0) {
			displayUnit = 1;
		} else
			displayUnit = 0;

		unit.setText(Utils.heightUnitString(displayUnit));
		float cm = 50;
		if (cm > 0)
			value.setText(String.format("%.1f",
					Utils.convertedHeight(cm, displayUnit)));

		mPagerAdapter.setUnitText();
	}

	private int changeDateTOAngle() {
		int days = 0;
		return days;
	}

	/**
	 * Gender values 0, 1 and 9 choose the man images, and any other value chooses the woman
	 * images. Outside favourite mode, pages 0, 1 and 2 map to chest, waist and hip, and any other
	 * index maps to the whole body; in favourite mode the whole body is always used.
	 */
	private int getUserBodyPartBackground(int bodypart_id) {

		int imgid;
		if (!isFavourite) {
			if (Model.getInstance().getCurrentUser().getGender() == 1
					|| Model.getInstance().getCurrentUser().getGender() == 0
					|| Model.getInstance().getCurrentUser().getGender() == 9)
			{
				switch (bodypart_id) {
				case 0:
					imgid = R.drawable.man_chest;
					break;
				case 1:
					imgid = R.drawable.man_waist;
					break;
				case 2:
					imgid = R.drawable.man_hip;
					break;
				default:
					imgid = R.drawable.man_whole_body;
					break;
				}

			} else {
				switch (bodypart_id) {
				case 0:
					imgid = R.drawable.woman_chest;
					break;
				case 1:
					imgid = R.drawable.woman_waist;
					break;
				case 2:
					imgid = R.drawable.woman_hip;
					break;
				default:
					imgid = R.drawable.woman_whole_body;
					break;
				}
			}
		} else {

			if (Model.getInstance().getCurrentUser().getGender() == 1
					|| Model.getInstance().getCurrentUser().getGender() == 0
					|| Model.getInstance().getCurrentUser().getGender() == 9)
				imgid = R.drawable.man_whole_body;
			else
				imgid = R.drawable.woman_whole_body;
		}
		return imgid;
	}

	/**
	 * The goal button opens the goal screen for the current page with request code 2; the unit
	 * label toggles units. The two clear buttons do nothing.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.clear_all || viewId == R.id.clear) {
			// nothing to do
		} else if (viewId == R.id.set_goal) {
			Intent i = new Intent(getActivity(), BodyPartGoalActivity.class);
			i.putExtra("BODY_PART", pager.getCurrentItem());
			startActivityForResult(i, 2);
		} else if (viewId == R.id.bodypart_unit) {
			setUnitText();
		}
	}

	/**
	 * Only an OK result for request code 2 rebuilds the pager and returns to the stored page.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			initPager();
			pager.setCurrentItem(previousItem);
			mPagerAdapter.notifyDataSetChanged();
		}
	}

}
