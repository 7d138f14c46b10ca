/*
 * Converts stored measurements into the display unit the user chose, and builds the strings that
 * screens show. Values arrive in kg, cm, °C, mmol/L and seconds. The overloads without a unit
 * argument read the unit code from Model on each call. Code 1 picks lb, inch, °F or mg/dL, and
 * every other code keeps the metric unit. Numbers go through String.format with the default
 * locale, so the decimal separator follows the device. Labels come from resources through the
 * context that Model keeps.
 */
package hk.teldato.samico.model;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samicolib.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Unit conversions and display strings. Values are stored in kg, cm, °C, mmol/L and seconds;
 * the methods without a unit argument convert to the unit chosen in Model.
 */
public class Utils {

	/**
	 * Anchors for moveToStart; START_OF_DAY is the only one it handles.
	 */
	public enum TimeConstant {
		START_OF_DAY
	}

	/**
	 * Fixed factors: 1 kg is 2.20462 lb and 1 inch is 2.54 cm, so 70 kg shows as about 154.3 lb.
	 */
	private static final float POUNDS_PER_KILOGRAM = 2.20462f;
	private static final float CENTIMETERS_PER_INCH = 2.54f;
	/**
	 * Multiplying mmol/L by these gives mg/dL; glucose and cholesterol need different factors
	 * because their molar masses differ.
	 */
	private static final double GLUCOSE_MGDL_PER_MMOL = 18.0;
	private static final double CHOLESTEROL_MGDL_PER_MMOL = 38.67;

	private static String getString(int resId) {
		return Model.applicationContext.getString(resId);
	}

	// Mass (0 kg, 1 lb) and BMI

	public static float kilogramToPound(float kg) {
		return kg * POUNDS_PER_KILOGRAM;
	}

	public static float convertedMass(float kg, int unit) {
		return unit == 1 ? kilogramToPound(kg) : kg;
	}

	public static float convertedMass(float kg) {
		return convertedMass(kg, Model.getInstance().getMassUnit());
	}

	/**
	 * In pounds the point's own pound value is used when it has one, so a scale's pound reading
	 * is shown as the scale gave it.
	 */
	public static float convertedMass(DataPoint dp) {
		int unit = Model.getInstance().getMassUnit();
		// A point without a pound reading (0 or less) falls back to converting its kilograms, e.g.
		// 80 kg gives about 176.4 lb.
		if (unit == 1 && dp.getWeightLb() > 0)
			return dp.getWeightLb();
		return convertedMass(dp.getWeight(), unit);
	}

	public static String convertedMassString(float kg) {
		return String.format("%.1f", convertedMass(kg));
	}

	public static String convertedMassWithUnitString(float kg) {
		return convertedMassWithUnitString(kg, Model.getInstance().getMassUnit());
	}

	public static String convertedMassWithUnitString(float kg, int unit) {
		return String.format("%.1f", convertedMass(kg, unit)) + massUnitString(unit);
	}

	public static String convertedMassWithUnitString(DataPoint dp) {
		return String.format("%.1f", convertedMass(dp)) + massUnitString();
	}

	public static String massUnitString() {
		return massUnitString(Model.getInstance().getMassUnit());
	}

	private static String massUnitString(int unit) {
		return unit == 1 ? "lb" : "kg";
	}

	/**
	 * Rounds half up, e.g. 36.55 to one decimal gives "36.6".
	 */
	public static String roundUpString(double value, int decimals) {
		// valueOf works from the double's shortest decimal text, so 36.55 rounds as written rather
		// than from its binary value; negatives round away from zero, so -36.55 gives -36.6.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * kg / m²; 0 when the height is not known.
	 */
	public static float calculateBmi(float kg, float heightMetres) {
		// A zero or negative height returns 0 instead of dividing by zero; e.g. 70 kg at 1.75 m
		// gives 70 / 3.0625 ≈ 22.9.
		if (heightMetres <= 0)
			return 0;
		return kg / (heightMetres * heightMetres);
	}

	// Height and tape (0 cm, 1 inch)

	public static float convertedHeight(float cm, int unit) {
		return unit == 1 ? cm / CENTIMETERS_PER_INCH : cm;
	}

	public static String heightUnitString(int unit) {
		return getString(unit == 1 ? R.string.inch : R.string.cm);
	}

	/**
	 * Whole centimetres, or feet and inches.
	 */
	public static String convertedHeightWithUnitString(float cm) {
		if (Model.getInstance().getHeightUnit() == 1) {
			// Feet and inches come from a single rounding, e.g. 180 cm gives 71 inches and shows
			// as 5 ft 11 in.
			float[] ftInch = centimeterToFtInch(cm);
			return (int) ftInch[0] + getString(R.string.ft) + " "
					+ (int) ftInch[1] + getString(R.string.inch);
		}
		// Metric height shows as a whole number, so 175.6 cm gives 176.
		return Math.round(cm) + getString(R.string.cm);
	}

	/**
	 * {feet, inches} of the height rounded to the nearest inch; inches are 0 to 11.
	 */
	public static float[] centimeterToFtInch(float cm) {
		// Rounding to whole inches before splitting keeps the inch part between 0 and 11 for
		// non-negative heights.
		int inches = Math.round(cm / CENTIMETERS_PER_INCH);
		// inches / 12 is integer division done before widening to float, so 71 gives 5 and 11.
		return new float[] { inches / 12, inches % 12 };
	}

	public static float inchToCentimeter(int inches) {
		// 71 inches gives 180.34 cm, so a height entered in feet and inches does not return
		// exactly the centimetres it was shown from.
		return inches * CENTIMETERS_PER_INCH;
	}

	public static String convertedTapeMeasurementWithUnitString(float cm) {
		// Tape lengths follow the height unit but keep one decimal, unlike whole-number heights.
		int unit = Model.getInstance().getHeightUnit();
		return String.format("%.1f", convertedHeight(cm, unit)) + heightUnitString(unit);
	}

	// Temperature (0 °C, 1 °F)

	public static double celsiusToFahrenheit(double celsius) {
		// 37 °C gives 98.6 °F, and fahrenheitToCelsius(98.6) gives 37 back.
		return celsius * 9 / 5 + 32;
	}

	public static double fahrenheitToCelsius(double fahrenheit) {
		return (fahrenheit - 32) * 5 / 9;
	}

	public static double convertedTemperature(double celsius) {
		return Model.getInstance().getTemperatureUnit() == 1 ? celsiusToFahrenheit(celsius) : celsius;
	}

	public static String convertedTemperatureWithUnitString(double celsius) {
		return String.format("%.1f", convertedTemperature(celsius)) + temperatureUnitString();
	}

	public static String temperatureUnitString() {
		return getString(Model.getInstance().getTemperatureUnit() == 1 ? R.string._f : R.string._c);
	}

	// Concentration (0 mmol/L, 1 mg/dL)

	public static double glucoseMgdlToMmol(double mgdl) {
		return mgdl / GLUCOSE_MGDL_PER_MMOL;
	}

	public static double cholesterolMgdlToMmol(double mgdl) {
		// Inverse of the unit-1 cholesterol conversion, e.g. 193.35 mg/dL gives 5.0 mmol/L.
		return mgdl / CHOLESTEROL_MGDL_PER_MMOL;
	}

	private static double convertedGlucose(double mmol, int unit) {
		// 5.5 mmol/L at unit 1 gives 99 mg/dL.
		return unit == 1 ? mmol * GLUCOSE_MGDL_PER_MMOL : mmol;
	}

	private static double convertedCholesterol(double mmol, int unit) {
		// 5.0 mmol/L at unit 1 gives 193.35, which shows as 193 mg/dL.
		return unit == 1 ? mmol * CHOLESTEROL_MGDL_PER_MMOL : mmol;
	}

	// mg/dL is shown in whole numbers, mmol/L with one decimal
	private static String concentrationString(double value, int unit) {
		return String.format(unit == 1 ? "%.0f" : "%.1f", value);
	}

	private static String concentrationUnitString(int unit) {
		return unit == 1 ? "mg/dL" : "mmol/L";
	}

	public static double convertedGlucose(double mmol) {
		return convertedGlucose(mmol, Model.getInstance().getConcentrationUnit());
	}

	public static String convertedGlucoseString(double mmol) {
		// The unit is read once, so the converted number and its format always agree.
		int unit = Model.getInstance().getConcentrationUnit();
		return concentrationString(convertedGlucose(mmol, unit), unit);
	}

	public static String convertedGlucoseWithUnitString(double mmol) {
		return convertedGlucoseWithUnitString(mmol, Model.getInstance().getConcentrationUnit());
	}

	public static String convertedGlucoseWithUnitString(double mmol, int unit) {
		return concentrationString(convertedGlucose(mmol, unit), unit) + concentrationUnitString(unit);
	}

	public static double convertedCholesterol(double mmol) {
		return convertedCholesterol(mmol, Model.getInstance().getConcentrationUnit());
	}

	public static String convertedCholesterolWithUnitString(double mmol) {
		return convertedCholesterolWithUnitString(mmol, Model.getInstance().getConcentrationUnit());
	}

	public static String convertedCholesterolWithUnitString(double mmol, int unit) {
		return concentrationString(convertedCholesterol(mmol, unit), unit) + concentrationUnitString(unit);
	}

	public static String concentrationUnitString() {
		return concentrationUnitString(Model.getInstance().getConcentrationUnit());
	}

	// Oximeter and toothbrush

	// An average over no readings is NaN and shows as not applicable
	private static String averageString(String format, float value) {
		// isNaN is needed because NaN never compares equal to itself.
		if (Float.isNaN(value))
			return getString(R.string.field_not_applicable);
		return String.format(format, value);
	}

	public static String spo2AvgString(float spo2) {
		return averageString("%.0f", spo2);
	}

	public static String bpmAvgString(float bpm) {
		return averageString("%.0f", bpm);
	}

	public static String piAvgString(float pi) {
		// PI keeps one decimal, while SpO2 and pulse show as whole numbers.
		return averageString("%.1f", pi);
	}

	/**
	 * Minutes and seconds, e.g. 125 gives "2:05".
	 */
	public static String durationString(long seconds) {
		// Minutes are not folded into hours, so 3600 gives "60:00".
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A day's brushing time in minutes and seconds.
	 */
	public static String toothbrushDurationString(float seconds) {
		// Rounding comes first: 89.6 becomes 90 and shows as 1 min 30 sec; seconds are not
		// zero-padded.
		int total = Math.round(seconds);
		return (total / 60) + getString(R.string.min) + " " + (total % 60) + getString(R.string.sec);
	}

	public static String timeString(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
		// time zone is the device default.
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
	}

	// Misc

	public static String formatDouble(double value, int decimals) {
		// decimals builds the pattern, e.g. 2 gives "%.2f"; a negative count makes an invalid
		// pattern.
		return String.format("%." + decimals + "f", value);
	}

	public static String genderShortString(int gender) {
		switch (gender) {
		case User.GENDER_MALE:
			return "M";
		case User.GENDER_FEMALE:
			return "F";
		default:
			return "-";
		}
	}

	/**
	 * Maps an entry of R.array.measure_types to its DataPoint.TYPE_ value; -1 for other names.
	 */
	public static int MeasureDataTypeFromString(String name) {
		// Calling equals on the literal makes a null name fall through to -1.
		if ("weight_bmi".equals(name))
			return DataPoint.TYPE_WEIGHT_BMI;
		if ("blood_pressure".equals(name))
			return DataPoint.TYPE_BLOOD_PRESSURE;
		if ("glucose_cholesterol".equals(name))
			return DataPoint.TYPE_GLUCOSE_CHOLESTEROL;
		if ("thermometer".equals(name))
			return DataPoint.TYPE_THERMOMETER;
		if ("oximeter".equals(name))
			return DataPoint.TYPE_OXIMETER;
		if ("toothbrush".equals(name))
			return DataPoint.TYPE_TOOTHBRUSH;
		if ("neck_inverse".equals(name))
			return DataPoint.TYPE_NECK_INVERSE;
		return -1;
	}

	/**
	 * The label of a measure screen.
	 */
	public static String dataTypeString(int type) {
		switch (type) {
		case DataPoint.TYPE_WEIGHT_BMI:
			return getString(R.string.weight_and_body_fat);
		case DataPoint.TYPE_BLOOD_PRESSURE:
			return getString(R.string.blood_pressure);
		case DataPoint.TYPE_GLUCOSE_CHOLESTEROL:
			return getString(R.string.glucose_cholesterol);
		case DataPoint.TYPE_THERMOMETER:
			return getString(R.string.temp);
		case DataPoint.TYPE_OXIMETER:
			return getString(R.string.oximeter);
		case DataPoint.TYPE_TOOTHBRUSH:
			return getString(R.string.toothbrush);
		case DataPoint.TYPE_NECK_INVERSE:
			return getString(R.string.tape_measure);
		}
		// Unknown types give an empty label.
		return "";
	}

	/**
	 * START_OF_DAY gives 00:00:00.000 of the date's day.
	 */
	public static Date moveToStart(Date date, TimeConstant constant) {
		// Uses the default time zone, so the start of the day is local midnight.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		switch (constant) {
		case START_OF_DAY:
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			break;
		}
		// A constant without a case returns the same instant.
		return c.getTime();
	}
}
