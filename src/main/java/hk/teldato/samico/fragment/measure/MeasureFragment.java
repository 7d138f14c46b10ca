/*
 * Builds the measurement menu by reading the measure_types resource array into DataPoint type ids
 * and showing them two per row through SensorAdapter. Each icon carries its type as a tag, and the
 * shared click listener uses it to swap in a measure fragment or start an activity. Oximeter and
 * toothbrush activities are started for a result, and a RESULT_OK return pops the whole back stack
 * without animations and switches to tab 2.
 */
package hk.teldato.samico.fragment.measure;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.samico.activity.BodyPartFrontActivity;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.OximeterWrapperActivity;
import hk.teldato.samico.activity.ToothBrushWrapperActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.fragment.BaseFragment;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.util.ArrayList;

/**
 * @class MeasureFragment
 * 
 * @abstract <b>List of measurement options</b>
 * 
 * <br>
 * 
 * @discussion The fragment contains a list of measurement options. <br>
 *             When one of the option is selected, will go further to see sensor samples.
 *             <br>
 * 
 */
public class MeasureFragment extends BaseFragment {

	/** Class variable **/
	protected ListView lvSensors;
	/**
	 * Type ids in the order of the resource array; the adapter reads it two entries per row.
	 */
	private ArrayList<Integer> types;
	/**
	 * Assigned from getAdapter with a cast, so an override of getAdapter has to return a
	 * SensorAdapter or the cast fails.
	 */
	SensorAdapter adapter;
	
	/** Class constant **/
	public static final int REQUEST_OXIMETER = 93;
	/**
	 * The two request codes are the only ones onActivityResult responds to.
	 */
	public static final int REQUEST_TOOTHBRUSH = 99;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mRoot = inflater.inflate(R.layout.frag_measure, container, false);

		types = new ArrayList<Integer>();
		TypedArray typesStr = getResources()
				.obtainTypedArray(R.array.measure_types);
		for (int i = 0; i < typesStr.length(); i++) {
			String typeName = typesStr.getString(i);
			types.add(Utils.MeasureDataTypeFromString(typeName));
		}
		// Released once all names are converted, since the TypedArray is not used after the loop.
		typesStr.recycle();

		lvSensors = (ListView) mRoot.findViewById(R.id.list_devices);
		adapter = (SensorAdapter) getAdapter(getActivity().getLayoutInflater());
		lvSensors.setAdapter(adapter);

		return mRoot;
	}

	protected BaseAdapter getAdapter(LayoutInflater inflater) {
		return new SensorAdapter(inflater);
	}

	/**
	 * @brief Clears the back stack and switches tab after a successful oximeter or toothbrush result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == REQUEST_OXIMETER || requestCode == REQUEST_TOOTHBRUSH)
				&& Activity.RESULT_OK == resultCode) {
			MainActivity activity = (MainActivity) getActivity();

			// Set only around the pop so the cleared fragments leave without animations, then
			// reset right away.
			FragmentUtils.sDisableFragmentAnimations = true;
			activity.getSupportFragmentManager().popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentUtils.sDisableFragmentAnimations = false;

			activity.mTabHost.setCurrentTab(2);
		}
	}

	/**
	 * @brief Display different icons on list
	 */
	protected class SensorAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SensorAdapter(LayoutInflater inflater) {
			super();
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			// Rows are half the type count rounded up: 7 types give 4 rows, and the last row has
			// one item.
			return (int) Math.ceil(types.size() / 2f);
		}

		@Override
		public Object getItem(int pos) {
			// Returns only the first type of the row.
			return types.get(pos * 2);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {
			// A recycled row is reused, so every label, icon, tag, visibility and padding is set
			// again below.
			if (view == null)
				view = mInflater.inflate(R.layout.device_list_row, null);

			// Row pos covers a pair of types: pos 3 uses indices 6 and 7.
			final int index1 = pos * 2;
			final int index2 = pos * 2 + 1;

			LinearLayout rowContainer = (LinearLayout) view
					.findViewById(R.id.measure_row_conatiner);
			TextView tvItem1 = (TextView) view.findViewById(R.id.measure_item_1);
			TextView tvItem2 = (TextView) view.findViewById(R.id.measure_item_2);
			ImageView ivItem1 = (ImageView) view
					.findViewById(R.id.iv_measure_item_1);
			ImageView ivItem2 = (ImageView) view
					.findViewById(R.id.iv_measure_item_2);
			RelativeLayout rlItem2Container = (RelativeLayout) view
					.findViewById(R.id.measure_item_2_container);

			{
				int type1 = types.get(index1);
				tvItem1.setText(Utils.dataTypeString(type1));
				ivItem1.setImageResource(imageForType(type1));
				// The click listener reads this tag to pick where to go.
				ivItem1.setTag(type1);
				ivItem1.setOnClickListener(mListener);

				// Glucose / cholesterol label uses its own font size
				if (type1 == DataPoint.TYPE_GLUCOSE_CHOLESTEROL) {
					tvItem1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
							.getDimensionPixelSize(R.dimen.measure_gc_fontsize));
				} else {
					tvItem1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
							.getDimensionPixelSize(R.dimen.measure_fontsize));
				}
			}

			// Second item is processed if it is less than size of data
			if (index2 < types.size()) {
				rlItem2Container.setVisibility(View.VISIBLE);
				int type2 = types.get(index2);
				tvItem2.setText(Utils.dataTypeString(type2));
				ivItem2.setImageResource(imageForType(type2));
				ivItem2.setTag(type2);
				ivItem2.setOnClickListener(mListener);

				// Glucose / cholesterol label uses its own font size
				if (type2 == DataPoint.TYPE_GLUCOSE_CHOLESTEROL) {
					tvItem2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
							.getDimensionPixelSize(R.dimen.measure_gc_fontsize));
				} else {
					tvItem2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
							.getDimensionPixelSize(R.dimen.measure_fontsize));
				}
			} else {
				// Hides the second slot on a row with an odd type out; subclasses can override
				// this hook.
				cleanupWhenItem2NotAvailable(rlItem2Container);
			}

			// Check position to add padding for view; a recycled row drops its earlier padding
			rowContainer.setPadding(0, 0, 0, 0);
			// Only the first row gets top padding.
			if (index1 == 0) {
				rowContainer.setPadding(
						0,
						getResources().getDimensionPixelSize(
								R.dimen.measure_start_end_padding), 0, 0);
			}

			// True when this row holds the last type: with 7 types, row 3 has index1 6 and 6 + 1
			// == 7; with 6 types, row 2 has index2 5 and 5 + 1 == 6.
			if (index1 + 1 == types.size() || index2 + 1 == types.size()) {
				rowContainer
						.setPadding(
								0,
								rowContainer.getPaddingTop(),
								0,
								getResources()
										.getDimensionPixelSize(
												R.dimen.measure_start_end_padding));
			}
			return view;
		}

		protected void cleanupWhenItem2NotAvailable(View container) {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * @brief Launch different activity
	 */
	protected View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View mView) {
			// Clicks that arrive after the fragment has left its activity are ignored.
			if (getActivity() == null)
				return;

			Fragment newFragment = null;
			int dataType = (Integer) mView.getTag();
			switch (dataType) {
			case DataPoint.TYPE_BLOOD_PRESSURE:
				newFragment = new MeasureBloodPressFragment();
				break;
			case DataPoint.TYPE_WEIGHT_BMI:
				// Model.useBT2 chooses between the two weight fragments.
				if(Model.useBT2){
					newFragment = new MeasureWeightBT2Fragment();
				} else {
					newFragment = new MeasureWeightFragment();
				}
				break;
			case DataPoint.TYPE_GLUCOSE_CHOLESTEROL:
				newFragment = new MeasureGCFragment();
				break;
			case DataPoint.TYPE_THERMOMETER:
				newFragment = new MeasureThermoFragment();
				break;
			case DataPoint.TYPE_OXIMETER:
				// Oximeter and toothbrush open as activities for a result; the neck option below
				// uses startActivity, so its return does not switch tabs.
				Intent i = new Intent(getActivity(),
						OximeterWrapperActivity.class);
				startActivityForResult(i, REQUEST_OXIMETER);
				break;
			case DataPoint.TYPE_TOOTHBRUSH:
				Intent iTb = new Intent(getActivity(),
						ToothBrushWrapperActivity.class);
				startActivityForResult(iTb, REQUEST_TOOTHBRUSH);
				break;
			case DataPoint.TYPE_NECK_INVERSE:
				Intent intent = new Intent(getActivity(),
						BodyPartFrontActivity.class);
				startActivity(intent);
				break;
			}

			// Only the fragment cases get here with a value; any type not in the switch does
			// nothing.
			if (newFragment != null) {
				((MainActivity) getActivity()).switchFragment(newFragment,
						"measure");
			}
		}
	};

	/**
	 * Ketone shares the glucose/cholesterol icon, and neck and any unmatched type fall back to the
	 * weight drawable.
	 */
	private static int imageForType(int type) {
		switch (type) {
		case DataPoint.TYPE_BLOOD_PRESSURE:
			return R.drawable.measure_bloodpressure;

		case DataPoint.TYPE_GLUCOSE_CHOLESTEROL:
		case DataPoint.TYPE_KETONE:
			return R.drawable.measure_gc;
			
		case DataPoint.TYPE_WEIGHT_BMI:
			return R.drawable.measure_weight;

		case DataPoint.TYPE_THERMOMETER:
			return R.drawable.measure_thermometer;
			
		case DataPoint.TYPE_OXIMETER:
			return R.drawable.measure_oximeter;

		case DataPoint.TYPE_TOOTHBRUSH:
			return R.drawable.measure_tooth;
			
		// Neck pain component
		case DataPoint.TYPE_NECK_INVERSE:
			return R.drawable.measure_weight;
		}
		return R.drawable.measure_weight;
	}

}
