package hk.teldato.samico.model;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
	
	private static DateFormat dateFormatter;
	private static DateFormat timeFormatter;
	private static DateFormat oximeterTimeFormatter;
	
	private static String[] dfs;
	private static SimpleDateFormat[] df;
	private static String sdfs;
	
	private static DateFormat dateTimeFormatter;
	private static Locale currentLocale;
	
	/**
	 * Every instance reassigns the shared static formatters from the current default locale, so
	 * all existing instances see the newest locale.
	 */
	private DateFormatUtil() {
		currentLocale = Locale.getDefault();
		dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM,
				currentLocale);
		timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT,
				currentLocale);
		oximeterTimeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM,
				currentLocale);
		dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.SHORT, currentLocale);

		// The numeric patterns are built only once, so they keep the locale in effect at first
		// use.
		if ((sdfs == null) || (dfs == null) || (df==null)) {
			String df1;
			String df2 = "HH:mm";
			Calendar test = Calendar.getInstance();
			// Month is zero-based, so 11 is December. Day 31, month 12 and year 2012 give three
			// distinct numbers that can each be replaced with a pattern letter.
			test.set(2012, 11, 31);
			df1 = DateUtils.formatDateTime(Model.applicationContext,
					test.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
			df1 = df1.replace("2012", "yyyy");
			// Must run after the year replacement, or the "12" inside "2012" would be replaced
			// first.
			df1 = df1.replace("12", "MM");
			df1 = df1.replace("31", "dd");
			// Removes the year and its adjoining separators. For example "MM/dd/yyyy" becomes
			// "MM/dd".
			sdfs = df1.replaceAll("[\\W]*yyyy[\\W]*", "");

			dfs = new String[2];
			dfs[0] = df1;
			dfs[1] = df2;
			df = new SimpleDateFormat[2];
			df[0] = new SimpleDateFormat(dfs[0]);
			df[1] = new SimpleDateFormat(dfs[1]);
		}
	}
	
	/**
	 * Returns a new object each call, and each call also refreshes the static formatters.
	 */
	public static DateFormatUtil getInstance(){
		return new DateFormatUtil();
	}	
	
	public String[] format (final Date date){
		return new String[] { dateFormatter.format(date),timeFormatter.format(date)};
	}
	
	public String oximeterTimeFormat (final Date date){
		return oximeterTimeFormatter.format(date);
	}
	
	public String fullTimeFormat (final Date date){
		return dateTimeFormatter.format(date);
	}
	
	public SimpleDateFormat[] getDateFormat(){
		return df;
	}
	
	public String[] getDateFormatString(){
		return dfs;
	}

	public String getShortDateFormatString(){
		return sdfs;
	}
}
