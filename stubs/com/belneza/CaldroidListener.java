/*
 * Replacement for Caldroid's listener (package com.belneza), written here from CalendarActivity:
 * the callbacks a CaldroidFragment makes to the screen that shows it.
 */
package com.belneza;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {

	/**
	 * A day was tapped. date is that day at local midnight; view is its cell.
	 */
	public abstract void onSelectDate(Date date, View view);

	/**
	 * The user moved to another month. month is 1 based (1 = January).
	 */
	public void onChangeMonth(int month, int year) {
	}

	/**
	 * The fragment's views exist: the month title and the weekday header can be styled now.
	 */
	public void onCaldroidViewCreated() {
	}
}
