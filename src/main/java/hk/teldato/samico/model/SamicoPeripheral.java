/*
 * Shared constants for the health-device peripherals: category keys, the ALLOWED_DEVICES table of
 * accepted device names, Bluetooth service and characteristic UUID strings, string keys for
 * readings and settings, and integer device-type codes. ALLOWED_DEVICES is filled once in the
 * static initializer, so it is complete before any other code can read it. The only behaviour is
 * celsiusToFarenheit.
 */
package hk.teldato.samico.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Few constants which are re-used in various part of code base.
 * 
 */
public class SamicoPeripheral {

	public static final String DEVICE_BLOOD_PRESSURE = "bp";
	public static final String DEVICE_OXIMETER = "oximeter";

	public static final String DEVICE_SCALE = "Samico Scale";
	public static final String DEVICE_THERMOMETER = "thermometer";
	public static final String DEVICE_GLUCOSE = "gl";
	public static final String DEVICE_TOOTHBRUSH = "toothbrush";
	
	/**
	 * DEVICE_MODEL is a key string, while the int model numbers below are the values stored in the
	 * inner maps of ALLOWED_DEVICES. Only scale names get a model other than DEVICE_MODEL_UNKNOWN.
	 */
	public static final String DEVICE_MODEL = "model";
	public static final int DEVICE_MODEL_UNKNOWN = 0;
	public static final int DEVICE_MODEL_WEIGH_SCALE_1 = 1; // default scale
	public static final int DEVICE_MODEL_WEIGH_SCALE_2 = 2; // second scale model

	/**
	 * Maps a category key to a map from accepted device name to model number. Lookups are exact
	 * and case-sensitive: ALLOWED_DEVICES.get(DEVICE_SCALE).get("SA-B881") gives 2, "Scales" gives
	 * null, and an unknown category gives null from the outer get.
	 */
	public static final Map<String, Map<String, Integer>> ALLOWED_DEVICES;

	static {
		// One HashMap per category is filled here before being placed in the outer map. Only the
		// outer map is wrapped at the end; these inner maps are stored as they are.
		Map<String, Integer> devicesScale = new HashMap<String, Integer>();
		Map<String, Integer> devicesTemperature = new HashMap<String, Integer>();
		Map<String, Integer> devicesGlucose = new HashMap<String, Integer>();
		Map<String, Integer> devicesBloodPressure = new HashMap<String, Integer>();
		Map<String, Integer> devicesOximeter = new HashMap<String, Integer>();
		Map<String, Integer> devicesToothbrush = new HashMap<String, Integer>();

		Map<String, Map<String, Integer>> devices = new HashMap<String, Map<String, Integer>>();

		devicesScale.put(DEVICE_SCALE, DEVICE_MODEL_WEIGH_SCALE_1);
		devicesScale.put("Samico Scales", DEVICE_MODEL_WEIGH_SCALE_1);
		devicesScale.put("SCALES", DEVICE_MODEL_WEIGH_SCALE_1);
		// Two names select the second scale model and the other three select the default, so a
		// caller can choose a scale protocol from the name alone.
		devicesScale.put("SA-B881", DEVICE_MODEL_WEIGH_SCALE_2);
		devicesScale.put("Selvera_Scale_V2", DEVICE_MODEL_WEIGH_SCALE_2);
	
		// Every non-scale category maps all its names to DEVICE_MODEL_UNKNOWN, so for these
		// devices the value carries no model information and only key presence matters.
		devicesTemperature.put("Tem BH", DEVICE_MODEL_UNKNOWN);
		devicesTemperature.put("TEMP", DEVICE_MODEL_UNKNOWN);

		devicesGlucose.put("Samico GL", DEVICE_MODEL_UNKNOWN);
		devicesGlucose.put("GLU", DEVICE_MODEL_UNKNOWN);

		devicesBloodPressure.put("Samico BP", DEVICE_MODEL_UNKNOWN);
		devicesBloodPressure.put("BloodPressureBH", DEVICE_MODEL_UNKNOWN);
		devicesBloodPressure.put("SA-B502W", DEVICE_MODEL_UNKNOWN);
		devicesBloodPressure.put("SA-B503W", DEVICE_MODEL_UNKNOWN);
		devicesBloodPressure.put("BPM", DEVICE_MODEL_UNKNOWN);
		devicesBloodPressure.put("BPM_01", DEVICE_MODEL_UNKNOWN);

		devicesOximeter.put("Medical", DEVICE_MODEL_UNKNOWN);
		devicesOximeter.put("OXI", DEVICE_MODEL_UNKNOWN);
		devicesOximeter.put("My Oximeter", DEVICE_MODEL_UNKNOWN);

		devicesToothbrush.put("Samico-Toothbrush", DEVICE_MODEL_UNKNOWN);
		devicesToothbrush.put("TOOTHBRUSH", DEVICE_MODEL_UNKNOWN);
		
		devices.put(DEVICE_SCALE, devicesScale);
		devices.put(DEVICE_THERMOMETER, devicesTemperature);
		devices.put(DEVICE_GLUCOSE, devicesGlucose);
		devices.put(DEVICE_BLOOD_PRESSURE, devicesBloodPressure);
		devices.put(DEVICE_OXIMETER, devicesOximeter);
		devices.put(DEVICE_TOOTHBRUSH, devicesToothbrush);


		// Any put or remove on ALLOWED_DEVICES throws UnsupportedOperationException, so every
		// category must be added above this line.
		ALLOWED_DEVICES = Collections.unmodifiableMap(devices);
	}

	/**
	 * Status codes for a received reading: 0 means no error and the negative values mark a weight
	 * or fat error.
	 */
	public static final int DataReceivedErrorFat = -2;
	public static final int DataReceivedErrorWeight = -1;
	public static final int DataReceivedNoError = 0;

	/**
	 * String keys for passing readings and extras between components. They are plain text keys,
	 * not Bluetooth identifiers.
	 */
	public static final String TEMP_OXIM_DATA = "temp oxim";
	public static final String PLETHYSMOGRAM_DATA = "plethysmogram";
	public static final String EXTRA_PERIPHERAL_DATA = "data available";
	public static final String EXTRA_CHARACTERISTIC = "extra_characteristic";

	/**
	 * Standard-style UUIDs are written in lowercase and share the suffix
	 * -0000-1000-8000-00805f9b34fb, while the oximeter and toothbrush UUIDs are uppercase.
	 * UUID.fromString accepts either case, but a plain string comparison does not.
	 */
	public static final String THERMOMETER_SERVICE_UUID = "00001809-0000-1000-8000-00805f9b34fb";
	public static final String THERMOMETER_INDICATION_UUID = "00002a1c-0000-1000-8000-00805f9b34fb";
	public static final String TEMPERATURE_INTERMEDIATE_UUID = "00002a12-0000-1000-8000-00805f9b34fb";

	// always indication
	public static final String OXIMETER_SERVICE_UUID = "CDEACB80-5235-4C07-8846-93A37EE6B86D";
	public static final String OXIMETER_NOTIFICATION_UUID = "CDEACB81-5235-4C07-8846-93A37EE6B86D";
	public static final String OXIMETER_WRITE_UUID = "CDEACB82-5235-4C07-8846-93A37EE6B86D";
	// the data retrieved from the oximeter is either temperature or Pulse and
	// oxygen
	public static final String TEMPERATURE_VALUE = "temp";
	public static final String PULSE_VALUE = "pulse";
	public static final String GLUCOSE_VALUE = "glucose";
	public static final String CHOLESTEROL_VALUE = "cholesterol";
	public static final String TEMPERATURE_LOCATION = "tempLocation";
	public static final String OXIMETER_PREPARE_WRITE_ALERT_SETTING = "02";
	public static final String OXIMETER_READ_ALERT_SETTING = "01";

	/** Extras about oximeter */
	public static final String SPO2_ALERT_MAX = "spo2 max";
	public static final String SPO2_ALERT_MIN = "spo2 min";
	public static final String BPM_ALERT_MAX = "bpm max";
	public static final String BPM_ALERT_MIN = "bpm min";

	/**
	 * Computes 9c/5 + 32 in float arithmetic. For example, 37 gives 333/5 = 66.6, plus 32 = 98.6,
	 * and -40 gives -40.
	 */
	public static float celsiusToFarenheit(float c) {
		return (9 * c) / 5 + 32;
	}

	/* Blood Pressure: standard */
	public static final String BP_STANDARD_SERVICE_UUID = "00001810-0000-1000-8000-00805f9b34fb";
	/**
	 * The service UUID and its indication characteristic belong together. The cuff UUID below is a
	 * separate characteristic used for intermediate readings.
	 */
	public static final String BP_STANDARD_INDICATION_UUID = "00002a35-0000-1000-8000-00805f9b34fb";
	
	/* Blood Pressure: cuff */
	public static final String BP_CUFF_UUID = "00002a36-0000-1000-8000-00805f9b34fb";
	public static final String CUFF_INTERMEDIATE_READING = "cuff";
	public static final String BLOOD_PRESSURE_SYSTOLIC = "systolic";
	public static final String BLOOD_PRESSURE_DIASTOLIC = "diastolic";
	

	/* Glucose */
	public static final String GL_UNIT = "unit ch/gl";
	/**
	 * Glucose can come through either the standard service or the custom fff0 service, which
	 * matches the two glucose type codes 31 and 32 further down.
	 */
	public static final String GLUCOSE_STANDARD_SERVICE_UUID = "00001808-0000-1000-8000-00805f9b34fb";
	public static final String GLUCOSE_STANDARD_NOTIFICATION_UUID = "00002a18-0000-1000-8000-00805f9b34fb";
	public static final String CUSTOM_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String CUSTOM_USERPROFILE_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";
	public static final String CUSTOM_NOTIFICATION_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";

	/* Weighing scales */
	public static final String SCALE_USER_NO = "userno"; // 1 digit +
	public static final String SCALE_USER_GENDER = "gender"; // 1 digit: 1 -
																// male, 2 -
																// female
	public static final String SCALE_USER_HEIGHT = "height"; // 3 digits: cm,
																// 0-255
	public static final String SCALE_USER_FITNESS = "fitness"; // 1 digit: 0 -
																// unknown, 1 -
																// active, 2 -
																// exercise
	public static final String SCALE_ERROR = "err"; // 1 digit: 0 - no err, 1 -
													// stand still, 2 - hold,
													// 3 - fail, 4 - ...
	public static final String SCALE_FIN = "finished"; // 1 digit: 0/1 - yes/no
	/**
	 * The value "height2" is kept distinct from SCALE_USER_HEIGHT's "height", so both heights can
	 * be stored under separate keys in the same bundle.
	 */
	public static final String SCALE_HEIGHT = "height2"; // 4 digits: cm,
															// 0-3000 (+
															// first_digit*1000)
	public static final String SCALE_BMR = "bmr"; // 4 digits: cal: 0-3000
	public static final String SCALE_WEIGHT_LB = "weightlb"; // 4 digits: lb:
																// 0-4000
	public static final String SCALE_BODY_SHAPE_TYPE = "bodyshapetype";// 1
																			// digit:
																			// 1
																			// -
																			// 12
	public static final String SCALE_BMI = "bmi"; // 3 digits: 1-9 * 100 + 1-99
	public static final String SCALE_PHYSIO_AGE = "physioage"; // 3 digits: year
																// 0-255
	public static final String SCALE_RESISTOR_ERROR = "resitor_err";
	/**
	 * Unlike the digit-count fields above, these carry their values without a fixed digit width.
	 * Bone and water state no range.
	 */
	public static final String SCALE_WEIGHT = "weight"; // kg: 0-512
	public static final String SCALE_FAT = "fat"; // %: 0-100
	public static final String SCALE_MUSCLE = "muscle"; // %: 0-100
	public static final String SCALE_VISCERAL = "visceral"; // level: 1-30
	public static final String SCALE_BONE = "bone";
	public static final String SCALE_WATER = "water";

	/**
	 * Type codes are grouped in decades: weight 11-16, thermometer 21, glucose 31-32, blood
	 * pressure 41-42, oximeter 51. They are independent of the DEVICE_MODEL numbers 0-2.
	 */
	public static final int DEVICE_TYPE_WEIGHT_16 = 11;
	public static final int DEVICE_TYPE_WEIGHT_4 = 12;
	public static final int DEVICE_TYPE_WEIGHT_6 = 13;
	public static final int DEVICE_TYPE_WEIGHT_TESTDATA = 14;
	public static final int DEVICE_TYPE_WEIGHT_RESISTOR = 15;
	public static final int DEVICE_TYPE_WEIGHT_MEASURE_RESULT = 16;

	/**
	 * The key string "type string" is a separate constant from the int type codes around it.
	 */
	public static final String DEVICE_TYPE = "type string";

	public static final int DEVICE_TYPE_GLUCOSE_STANDARD = 31;
	public static final int DEVICE_TYPE_GLUCOSE_CUSTOM = 32;

	public static final int DEVICE_TYPE_THERMOMETER = 21;

	public static final int DEVICE_TYPE_BLOOD_PRESSURE_CUSTOM = 41;
	public static final int DEVICE_TYPE_BLOOD_PRESSURE_STANDARD = 42;

	public static final int DEVICE_TYPE_OXIMETER = 51;

	/* Toothbrush */
	public static final String TOOTHBRUSH_SERVICE_UUID = "456C6563-546F-6F74-6862-72757368FFF0";
	public static final String TOOTHBRUSH_READ_WRITE_UUID = "456C6563-546F-6F74-6862-72757368FFF3";
	public static final String TOOTHBRUSH_NOTIFICATION_UUID = "456C6563-546F-6F74-6862-72757368FFF4";
	
	/**
	 * Extra keys for toothbrush data. The intermediate keys carry the mode, step, duration and
	 * speed of a session that is still running.
	 */
	public static final String TOOTHBRUSH_MODES = "toothbrush modes";
	public static final String TOOTHBRUSH_RECORD_COUNT = "toothbrush record count";
	public static final String INTERMEDIATE_TOOTHBRUSH_MODE = "intermediate mode";
	public static final String INTERMEDIATE_TOOTHBRUSH_STEP = "intermediate step";
	public static final String INTERMEDIATE_TOOTHBRUSH_DURATION = "intermediate duration";
	public static final String INTERMEDIATE_TOOTHBRUSH_SPEED = "intermediate speed";	
}
