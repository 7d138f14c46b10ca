/*
 * Builds locale-dependent date and time formatters and derives a numeric date pattern from how the
 * platform prints a sample date. All state lives in static fields that every instance shares. Each
 * getInstance call rebuilds the formatters for the current default locale, but the derived
 * patterns are computed only on the first construction and stay fixed afterwards.
 */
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
	
	private static String[] dateFormatStrings;
	private static SimpleDateFormat[] dateFormats;
	private static String shortDateFormatString;
	
	private static DateFormat dateTimeFormatter;
	private static Locale currentLocale;
	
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

		if ((shortDateFormatString == null) || (dateFormatStrings == null) || (dateFormats==null)) {
			String datePattern;
			String timePattern = "HH:mm";
			Calendar test = Calendar.getInstance();
			// Month 11 is December because Calendar months start at zero; 31 December 2012 gives
			// distinct day, month and year digits to find in the formatted text.
			test.set(2012, 11, 31);
			datePattern = DateUtils.formatDateTime(Model.applicationContext,
					test.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
			// The year is replaced first so the 12 inside 2012 is not turned into MM; for example
			// 12/31/2012 becomes 12/31/yyyy, then MM/31/yyyy, then MM/dd/yyyy.
			datePattern = datePattern.replace("2012", "yyyy");
			datePattern = datePattern.replace("12", "MM");
			datePattern = datePattern.replace("31", "dd");
			// Drops the year together with any non-word characters around it, so MM/dd/yyyy
			// becomes MM/dd.
			shortDateFormatString = datePattern.replaceAll("[\\W]*yyyy[\\W]*", "");

			dateFormatStrings = new String[2];
			dateFormatStrings[0] = datePattern;
			dateFormatStrings[1] = timePattern;
			dateFormats = new SimpleDateFormat[2];
			dateFormats[0] = new SimpleDateFormat(dateFormatStrings[0]);
			dateFormats[1] = new SimpleDateFormat(dateFormatStrings[1]);
		}
	}
	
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
	
	/**
	 * Returns the shared static array itself, so a change made through it is seen by every
	 * instance.
	 */
	public SimpleDateFormat[] getDateFormat(){
		return dateFormats;
	}
	
	public String[] getDateFormatString(){
		return dateFormatStrings;
	}

	public String getShortDateFormatString(){
		return shortDateFormatString;
	}
}
