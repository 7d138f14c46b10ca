/*
 * Replacement for Caldroid's weekday header adapter (package com.belneza), written here from
 * CalendarActivity: the labels of the calendar's seven weekday columns, as centred text that
 * cannot be tapped.
 */
package com.belneza;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class WeekdayArrayAdapter extends ArrayAdapter<String> {

	/** Colour of the weekday labels. */
	public static int textColor = Color.DKGRAY;

	/**
	 * textViewResourceId is a layout whose root is a TextView, e.g.
	 * android.R.layout.simple_list_item_1.
	 */
	public WeekdayArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) super.getView(position, convertView, parent);
		textView.setTextColor(textColor);
		textView.setGravity(Gravity.CENTER);
		return textView;
	}
}
