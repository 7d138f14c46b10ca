/*
 * Shows a month calendar of the current user's health readings, with an expandable list of the
 * selected day's readings below it. onCreate sets up the Caldroid fragment, the list of data point
 * types and their icons, then marks days that have readings through addMarks. Selecting a day, or
 * changing month while a day is selected, reloads the list through updateList and highlights that
 * day. onResume selects today if nothing is selected yet. mAllTypes drives both queries, and the
 * switch in addMarks picks icons from mMarks by position.
 */
package hk.teldato.samico.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belneza.CaldroidFragment;
import com.belneza.CaldroidListener;
import com.belneza.WeekdayArrayAdapter;
import com.idunnololz.widgets.AnimatedExpandableListView;

import hk.teldato.samico.adapter.HistoryExpandableAdapter;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CalendarActivity extends FragmentActivity {

	private FrameLayout mCalendarFramelayout;
	private CaldroidFragment mCaldroidFragment;

	protected HistoryExpandableAdapter expandableAdapter;
	private AnimatedExpandableListView expandableListView;

	private WeekdayArrayAdapter mWeekdayArrayAdapter;
	private ArrayList<Integer> mAllTypes;
	/**
	 * Icons read by position in addMarks: six drawables serve seven types, because glucose and
	 * cholesterol share index 2.
	 */
	private ArrayList<Drawable> mMarks;
	private User mCurrentUser;

	/**
	 * Stays null until a day is chosen or onResume sets today; onChangeMonth moves the selection
	 * only when this is set.
	 */
	private Date mSelectedDate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calendar);
		mCalendarFramelayout = (FrameLayout)findViewById(R.id.Calendar);
		expandableListView = (AnimatedExpandableListView) findViewById(R.id.calendar_expandable_listview);

		mWeekdayArrayAdapter = new SizedWeekdayArrayAdapter(this, android.R.layout.simple_list_item_1, getDaysOfWeek());

		mCurrentUser = Model.getInstance().getCurrentUser();

		mAllTypes = new ArrayList<Integer>();
		mAllTypes.add(DataPoint.TYPE_WEIGHT);
		mAllTypes.add(DataPoint.TYPE_PULSE);
		mAllTypes.add(DataPoint.TYPE_GLUCOSE);
		mAllTypes.add(DataPoint.TYPE_CHOLESTEROL);
		mAllTypes.add(DataPoint.TYPE_TEMPERATURE);
		mAllTypes.add(DataPoint.TYPE_OXIMETER);
		mAllTypes.add(DataPoint.TYPE_TOOTHBRUSH);

		mMarks = new ArrayList<Drawable>();
		mMarks.add(getResources().getDrawable(R.drawable.history_icon2_2x));
		mMarks.add(getResources().getDrawable(R.drawable.history_icon1_2x));
		mMarks.add(getResources().getDrawable(R.drawable.history_icon3_2x));
		mMarks.add(getResources().getDrawable(R.drawable.history_icon_temp_2x));
		mMarks.add(getResources().getDrawable(R.drawable.o2small));
		mMarks.add(getResources().getDrawable(R.drawable.toothicon));

		mCaldroidFragment = new CaldroidFragment();
		// Setup arguments
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based while Caldroid takes a one-based month, hence the +1;
		// onChangeMonth undoes it with month - 1.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		
		mCaldroidFragment.setArguments(args);

		final CaldroidListener listener = new CaldroidListener() {
			// Scratch calendar shared by the listener methods: getAppropriateDayForChangingMonth
			// resets it with setTime, then onChangeMonth overwrites its day, year and month.
			Calendar calendar = Calendar.getInstance();
			@Override
			public void onSelectDate(Date date, View view) {
				mSelectedDate = date;
				updateList(date);
				
				// Mark selected date and refresh views
				mCaldroidFragment.setSelectedDates(date, date);
				// The refresh redraws the grid so the new selection highlight appears.
				mCaldroidFragment.refreshView();
			}

			@Override
			public void onCaldroidViewCreated() {

				// Swaps in the sized weekday header adapter once the fragment's views exist.
				mCaldroidFragment.getWeekdayGridView().setAdapter(mWeekdayArrayAdapter);
				TextView textView = mCaldroidFragment.getMonthTitleTextView();
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.history_time_fontsize));
			}

			@Override
			public void onChangeMonth(int month, int year) {
				if (mSelectedDate != null) {
					// The day is clamped before year and month are set. For example, 31 January
					// moving to April becomes 30 April, whereas setting 31 would roll the lenient
					// Calendar over into May.
					calendar.set(Calendar.DAY_OF_MONTH, getAppropriateDayForChangingMonth(mSelectedDate, month, year));
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month-1);
					
					Date newDate = calendar.getTime();
					// Reuses the select path with a null view, so the list and the highlight
					// follow the month change.
					onSelectDate(newDate, null);
				}
			}
			
			private int getAppropriateDayForChangingMonth(Date previousDate, int nextMonth, int nextYear) {
				calendar.setTime(previousDate);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// February gets 29 days in years divisible by 4 and 28 in other years; e.g. day 31
				// with nextMonth 2 and nextYear 2023 returns 28. Months not listed here keep the
				// day unchanged.
				if (nextMonth == 2 && nextYear % 4 == 0 && day > 29) {
					day = 29;
				} else if (nextMonth == 2 && nextYear % 4 != 0 && day > 28) {
					day = 28;
				} else if ((nextMonth == 4 || nextMonth == 6 || nextMonth == 9 || nextMonth == 11) && day > 30 ) {
					day = 30;
				}
				return day;
			}
		};
		mCaldroidFragment.setCaldroidListener(listener);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.Calendar, mCaldroidFragment);
		transaction.commit();
		addMarks();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mSelectedDate == null) {
			// With no earlier selection the calendar and list start on today.
			mSelectedDate = new Date();
		}
		updateList(mSelectedDate);
		

		mCaldroidFragment.setSelectedDates(mSelectedDate, mSelectedDate);
		mCaldroidFragment.refreshView();
		mCaldroidFragment.setFitAllMonths(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calendar, menu);
		return true;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so Calligraphy can apply its fonts to views inflated in this
		// activity.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so the exit uses the push-right animations instead of the
		// default transition.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

	}

	private void updateList(Date date) {
		// Both bounds are copies, so the caller's date is not changed. The range runs from
		// 00:00:00.000 to 23:59:59.999 of that day.
		Date dateCurrent = new Date(date.getTime() / 1000 * 1000);
		Date dateEnd = new Date(date.getTime() / 1000 * 1000 + 999);
		// The deprecated Date setters use the local time zone and leave the milliseconds
		// untouched, so dateEnd keeps its 999 ms.
		dateCurrent.setHours(0);
		dateCurrent.setMinutes(0);
		dateCurrent.setSeconds(0);
		dateEnd.setHours(23);
		dateEnd.setMinutes(59);
		dateEnd.setSeconds(59);
		
		List<DataPoint> dps = mCurrentUser.getAllDataPoints(mAllTypes, dateCurrent, dateEnd, true);
		
		// Each call builds a new adapter, which replaces the list's previous contents.
		expandableAdapter = new HistoryExpandableAdapter(this);
		expandableAdapter.setDatasource(dps);
		expandableListView.setAdapter(expandableAdapter);
	}

	
	private void addMarks() {
		TreeMap<Date, Drawable> marks = new TreeMap<Date, Drawable>();
		Drawable drawable = null;
		// Fetches every point of the tracked types for the user, not only those in the visible
		// month.
		List<DataPoint> dps = mCurrentUser.getAllDataPoints(mAllTypes);
		
		// at most four distinct marks per day, keyed by a day number
		TreeMap<Integer, ArrayList<Drawable>> marksByDay = new TreeMap<Integer, ArrayList<Drawable>>();
		
		for (int i = 0, size = dps.size(); i != size; ++i) {
			DataPoint thisdp = dps.get(i);
			Date thisDate = thisdp.getDateCreate();
			// Example: 5 March 2024 has getDate 5, getMonth 2 and getYear 124, giving (200 + 124)
			// * 100 + 5 = 32405. Points from the same local day share this key.
			int dayKey = thisDate.getDate() + (thisDate.getMonth() * 100 + thisDate.getYear()) * 100;
			
			// Glucose and cholesterol share an icon. Oximeter and toothbrush points get an icon only
			// when that device flag is set; otherwise drawable is null and the day gets no mark for
			// them.
			drawable = null;
			switch(thisdp.getType()) {
			case DataPoint.TYPE_WEIGHT:
				drawable = mMarks.get(0);
				break;
			case DataPoint.TYPE_PULSE:
				drawable = mMarks.get(1);
				break;
			case DataPoint.TYPE_GLUCOSE:
				drawable = mMarks.get(2);
				break;
			case DataPoint.TYPE_CHOLESTEROL:
				drawable = mMarks.get(2);
				break;
			case DataPoint.TYPE_TEMPERATURE:
				drawable = mMarks.get(3);
				break;
			case DataPoint.TYPE_OXIMETER:
				if (Model.hasOximeter)
					drawable = mMarks.get(4);
				break;
			case DataPoint.TYPE_TOOTHBRUSH:
				if (Model.hasToothbrush)
					drawable = mMarks.get(5);
				break;
			default:
				break;
			}
			
			// The first point of a day always adds its icon, even a null one. Later points add an
			// icon only when it is new for that day and the day has fewer than four. A null icon
			// uses up a slot like any other.
			ArrayList<Drawable> dayMarks = marksByDay.get(dayKey);
			if (dayMarks != null) {
				if (dayMarks.size() < 4 && !dayMarks.contains(drawable)) {
					dayMarks.add(drawable);
					// marks is keyed by each point's full timestamp, so one day can carry several
					// entries, and points with an identical timestamp overwrite each other.
					marks.put(thisDate, drawable);
				}
			} else {
				ArrayList<Drawable> newDayMarks = new ArrayList<Drawable>();
				newDayMarks.add(drawable);
				marksByDay.put(dayKey,newDayMarks);
				marks.put(thisDate, drawable);
			}
		}
		mCaldroidFragment.setMarkedDates(marks);
	}
	
	/**
	 * Replaces the whole content view with the fragment and pushes it on the back stack under this
	 * class's simple name, so back returns to the calendar with the reverse animations.
	 */
	public void switchFragment(Fragment fragment, String tabId) {
		String tag = this.getClass().getSimpleName();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
				R.anim.push_right_in, R.anim.push_right_out);
		ft.replace(android.R.id.content, fragment, tag);
		ft.addToBackStack(tag);
		ft.commit();

	}
	
    protected ArrayList<String> getDaysOfWeek() {
		ArrayList<String> list = new ArrayList<String>();
		// Labels are read from the weekday_list array resource in their stored order.
		TypedArray weekdays = getResources().obtainTypedArray(R.array.weekday_list);
		for (int i = 0; i < weekdays.length(); i++) {
			list.add(weekdays.getString(i));
		}
		
		return list;
	}
    
    /**
     * Renders the weekday header cells: labels of up to three characters get 11sp and longer ones
     * 10sp, all centred and drawn in the adapter's textColor.
     */
    protected class SizedWeekdayArrayAdapter extends WeekdayArrayAdapter {

		public SizedWeekdayArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			TextView textView= (TextView) super.getView(position, convertView, parent);
			String item = getItem(position);
			
			if(item.length() <= 3) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			} else {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			}
			textView.setTextColor(textColor);
			textView.setGravity(Gravity.CENTER);
			
			return textView;
		}
	}

}
