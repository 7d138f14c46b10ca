/*
 * Replacement for the Caldroid month calendar (package com.belneza), written here from
 * CalendarActivity: a support Fragment, built in code, that shows one month at a time with a
 * title, previous/next buttons, a weekday header (Sunday first) and a grid of day cells. The
 * selected days are highlighted, today is shown in bold red and marked days show up to four
 * small icons under their number. "month" (1 based) and "year" arguments give the first month.
 */
package com.belneza;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CaldroidFragment extends Fragment {

	private static final int MAX_MARKS_PER_DAY = 4;
	private static final int COLOR_BACKGROUND = Color.WHITE;
	private static final int COLOR_TEXT = Color.BLACK;
	private static final int COLOR_TODAY = 0xFFD32F2F;
	private static final int COLOR_SELECTED = 0xFFBBDEFB;

	/** Month shown, 1 based. */
	private int mMonth;
	private int mYear;
	/** True: always six weeks; false: only the weeks the month needs. */
	private boolean mFitAllMonths = true;
	/** Selected days, as local midnights; null when nothing is selected. */
	private Date mSelectedFrom;
	private Date mSelectedTo;
	/** Icons per day, keyed by dayKey. */
	private final Map<Integer, List<Drawable>> mMarks = new HashMap<Integer, List<Drawable>>();
	private CaldroidListener mListener;

	private TextView mMonthTitle;
	private GridView mWeekdayGrid;
	private LinearLayout mDateGrid;

	public CaldroidFragment() {
		Calendar now = Calendar.getInstance();
		mMonth = now.get(Calendar.MONTH) + 1;
		mYear = now.get(Calendar.YEAR);
	}

	public void setCaldroidListener(CaldroidListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mMonth = args.getInt("month", mMonth);
			mYear = args.getInt("year", mYear);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(COLOR_BACKGROUND);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		Button previous = new Button(context);
		previous.setText("<");
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		mMonthTitle = new TextView(context);
		mMonthTitle.setGravity(Gravity.CENTER);
		mMonthTitle.setTextColor(COLOR_TEXT);
		mMonthTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});
		header.addView(previous, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.addView(mMonthTitle, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		header.addView(next, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mWeekdayGrid = new GridView(context);
		mWeekdayGrid.setNumColumns(7);
		mWeekdayGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		List<String> weekdays = new ArrayList<String>();
		String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			weekdays.add(names[day]);
		}
		mWeekdayGrid.setAdapter(new WeekdayArrayAdapter(context,
				android.R.layout.simple_list_item_1, weekdays));

		mDateGrid = new LinearLayout(context);
		mDateGrid.setOrientation(LinearLayout.VERTICAL);

		root.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(mWeekdayGrid, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(mDateGrid, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		refreshView();
		if (mListener != null) {
			mListener.onCaldroidViewCreated();
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mMonthTitle = null;
		mWeekdayGrid = null;
		mDateGrid = null;
	}

	public GridView getWeekdayGridView() {
		return mWeekdayGrid;
	}

	public TextView getMonthTitleTextView() {
		return mMonthTitle;
	}

	/** Selects the days from..to (inclusive); the times of day are ignored. */
	public void setSelectedDates(Date from, Date to) {
		mSelectedFrom = toMidnight(from);
		mSelectedTo = toMidnight(to);
	}

	/**
	 * Shows icons in the cells of the given dates: the icons of one day are grouped, without
	 * repeats or nulls, up to four per day.
	 */
	public void setMarkedDates(TreeMap<Date, Drawable> marks) {
		mMarks.clear();
		Calendar cal = Calendar.getInstance();
		for (Map.Entry<Date, Drawable> entry : marks.entrySet()) {
			Drawable drawable = entry.getValue();
			if (drawable == null) {
				continue;
			}
			cal.setTime(entry.getKey());
			int key = dayKey(cal);
			List<Drawable> dayMarks = mMarks.get(key);
			if (dayMarks == null) {
				dayMarks = new ArrayList<Drawable>();
				mMarks.put(key, dayMarks);
			}
			if (dayMarks.size() < MAX_MARKS_PER_DAY && !dayMarks.contains(drawable)) {
				dayMarks.add(drawable);
			}
		}
		refreshView();
	}

	public void setFitAllMonths(boolean fitAllMonths) {
		mFitAllMonths = fitAllMonths;
		refreshView();
	}

	/** Redraws the title and the day grid of the month shown; does nothing before the view exists. */
	public void refreshView() {
		if (mDateGrid == null) {
			return;
		}
		Context context = mDateGrid.getContext();
		float density = context.getResources().getDisplayMetrics().density;

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(mYear, mMonth - 1, 1);
		mMonthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
				.format(cal.getTime()));

		int leadingCells = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int weeks = mFitAllMonths ? 6 : (leadingCells + daysInMonth + 6) / 7;
		int today = dayKey(Calendar.getInstance());

		mDateGrid.removeAllViews();
		for (int week = 0; week < weeks; week++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			for (int column = 0; column < 7; column++) {
				int day = week * 7 + column - leadingCells + 1;
				View cell;
				if (day >= 1 && day <= daysInMonth) {
					cal.set(Calendar.DAY_OF_MONTH, day);
					cell = makeDayCell(context, cal, today, density);
				} else {
					cell = new Space(context);
				}
				cell.setMinimumHeight((int) (48 * density));
				row.addView(cell, new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			}
			mDateGrid.addView(row, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private View makeDayCell(Context context, Calendar day, int today, float density) {
		final Date date = day.getTime();
		int key = dayKey(day);

		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = (int) (2 * density);
		cell.setPadding(padding, padding, padding, padding);
		if (mSelectedFrom != null && !date.before(mSelectedFrom) && !date.after(mSelectedTo)) {
			cell.setBackgroundColor(COLOR_SELECTED);
		}

		TextView number = new TextView(context);
		number.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		number.setGravity(Gravity.CENTER);
		number.setTextColor(key == today ? COLOR_TODAY : COLOR_TEXT);
		if (key == today) {
			number.setTypeface(null, Typeface.BOLD);
		}
		cell.addView(number, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		List<Drawable> dayMarks = mMarks.get(key);
		if (dayMarks != null) {
			LinearLayout icons = new LinearLayout(context);
			icons.setOrientation(LinearLayout.HORIZONTAL);
			icons.setGravity(Gravity.CENTER);
			int size = (int) (10 * density);
			for (Drawable drawable : dayMarks) {
				// Each cell draws its own copy, since one drawable is shared by many days.
				Drawable.ConstantState state = drawable.getConstantState();
				ImageView icon = new ImageView(context);
				icon.setImageDrawable(state != null
						? state.newDrawable(context.getResources()) : drawable);
				icons.addView(icon, new LinearLayout.LayoutParams(size, size));
			}
			cell.addView(icons, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSelectDate(new Date(date.getTime()), v);
				}
			}
		});
		return cell;
	}

	private void changeMonth(int delta) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(mYear, mMonth - 1 + delta, 1);
		mMonth = cal.get(Calendar.MONTH) + 1;
		mYear = cal.get(Calendar.YEAR);
		refreshView();
		if (mListener != null) {
			mListener.onChangeMonth(mMonth, mYear);
		}
	}

	private static int dayKey(Calendar cal) {
		return (cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH)) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	private static Date toMidnight(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
