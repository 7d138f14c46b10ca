/*
 * Defines and migrates the app's SQLite schema through SQLiteOpenHelper: one wide data_point table
 * plus user, oximeter, toothbrush, target, body-part and tape measurement tables. A fresh install
 * runs onCreate, which builds the current schema in one go. An existing database at a lower
 * version runs onUpgrade, which applies each later schema step in version order. Data migrations
 * that go through the model classes (DataPoint, User, Model) are not run inside onUpgrade. They
 * are queued in a static list, and performUpgrade must be called after the database has been
 * opened to run and then clear them.
 */
package hk.teldato.samico.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * Database file name; changing it would make the helper open a different, empty database.
	 */
	private static final String DATABASE_NAME = "samico_health";
    
	// increment this whenever the DB schema changes
    private static final int DATABASE_VERSION = 8;
 
    /**
     * Table names, joined into the CREATE and ALTER statements below.
     */
    public static final String TABLE_DATA_POINT = "data_point";
    public static final String TABLE_USER = "user";
    public static final String TABLE_OXIMETER_DATA = "oximeter_data";
    public static final String TABLE_TEMP_OXIM_DATA = "temp_oxim_data";
    public static final String TABLE_TOOTHBRUSH_SESSION = "toothbrush_session";
    public static final String TABLE_TOOTHBRUSH_MODE = "toothbrush_mode";
    public static final String TABLE_TOOTHBRUSH_STEP = "toothbrush_step";
    public static final String TABLE_TOOTHBRUSH = "toothbrush";
    public static final String TABLE_TARGET = "target";
    public static final String TABLE_MEASURE_PARTS = "parts";
    public static final String TABLE_TAPE_MEASUREMENT = "measurement";
    
    // Table Column Names
    public static final String KEY_ID = "id";
    /**
     * Column name constants. Several share one string value (KEY_NAME and KEY_PARTS_NAME are both
     * "name"; the toothbrush, target and parts user columns are all "userId"), so each is only
     * meaningful together with its table.
     */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_WEIGHT_TYPE = "weight_type";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_WEIGHT_LB = "weight_lb";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_BMI = "bmi";
    public static final String KEY_BMR = "bmr";
	public static final String KEY_BONE = "bone";
	public static final String KEY_FAT = "fat";
	public static final String KEY_MUSCLE = "muscle";
	public static final String KEY_VISCERAL = "visceral";
	public static final String KEY_WATER = "water";
	public static final String KEY_PULSE = "pulse";
	public static final String KEY_SYS = "sys";
	public static final String KEY_DIA = "dia";
	public static final String KEY_CHOLESTEROL = "cholesterol";
	public static final String KEY_GLUCOSE_TYPE = "glucose_type";
	public static final String KEY_GLUCOSE = "glucose";
	public static final String KEY_SPO2 = "spo2";
	public static final String KEY_SPO2_AVG = "spo2_avg";
	public static final String KEY_BPM = "bpm";
	public static final String KEY_BPM_AVG = "bpm_avg";
	public static final String KEY_PI = "pi";
	public static final String KEY_PI_AVG = "pi_avg";
	public static final String KEY_TEMPERATURE_LOCATION = "temperature_location";
	public static final String KEY_TEMPERATURE = "temperature";
	public static final String KEY_TOOTHBRUSH_DURATION = "toothbrush_duration";
	public static final String KEY_TOOTHBRUSH_SCORE = "toothbrush_score";
	public static final String KEY_BODY_TYPE = "body_type";
	public static final String KEY_PHYSIOLOGICAL_AGE = "physiological_age";
	public static final String KEY_IS_SAMPLE = "is_sample";
    public static final String KEY_DATE_CREATE = "date_create";
    
    public static final String KEY_DATA_POINT_ID = "data_point_id";
    public static final String KEY_USER_NO = "user_no";
    public static final String KEY_NAME = "name";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_THUMBNAIL_PATH = "thumbnail_path";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_IS_LOCKED = "is_locked";
    
    public static final String KEY_MODE_INDEX = "mode_index";
    public static final String KEY_MODE_NAME = "mode_name";
    public static final String KEY_SESSION_DURATION = "session_duration";
    public static final String KEY_SESSION_MODE = "session_mode";
    public static final String KEY_SESSION_TARGETED_DURATION = "targeted_duration";
    public static final String KEY_SESSION_DATE_CREATED = "session_date_created";
    public static final String KEY_STEP_INDEX = "step_index";
    public static final String KEY_STEP_SPEED = "step_speed";
    public static final String KEY_STEP_DURATION = "step_duration";
	public static final String KEY_TOOTHBRUSH_MAC_ADDRESS = "address";
	public static final String KEY_TOOTHBRUSH_USER_ID = "userId";
    public static final String KEY_TARGET_DURATION = "target_duration";
    public static final String KEY_TARGET_TIMES = "times";
    public static final String KEY_TARGET_USER_ID = "userId";
    public static final String KEY_SESSION_DATAPOINT_ID = "dpid";
    public static final String KEY_MODE_USER_ID = "uid";
    public static final String KEY_STEP_MODE_ID = "mid";
    
    public static final String KEY_PARTS_NAME = "name";
    public static final String KEY_PARTS_SHORT_NAME = "shortname";
    public static final String KEY_PARTS_IDENTIFIER = "identifier";
    public static final String KEY_PARTS_EDITABLE = "editable";
    public static final String KEY_PARTS_FAVOURITE = "favourite";
    public static final String KEY_PARTS_USER_ID = "userId";
    public static final String KEY_PARTS_ORDER = "odr";
    
    public static final String KEY_MEASUREMENT_DATAPOINT_ID = "dpId";
    public static final String KEY_MEASUREMENT_PARTS_ID = "partsId";
    public static final String KEY_MEASUREMENT_UNIT = "unit";
    public static final String KEY_MEASUREMENT_VALUE = "tapeValue";

	/**
	 * One row per reading. A column exists for every kind of value, and type and device_model tell
	 * rows apart. A column added here must also get an ALTER TABLE step in onUpgrade under a new
	 * DATABASE_VERSION, because this statement runs only on fresh installs.
	 */
	private String CREATE_DATA_POINT_TABLE =
	        "CREATE TABLE " + TABLE_DATA_POINT + "("
	                + KEY_ID + " INTEGER PRIMARY KEY,"
	                + KEY_USER_ID + " INTEGER,"
	                + KEY_TYPE + " INTEGER,"
					+ KEY_DEVICE_MODEL + " INTEGER,"
	                + KEY_WEIGHT_TYPE + " INTEGER,"
	                + KEY_WEIGHT + " REAL,"
	                + KEY_WEIGHT_LB + " REAL,"
	                + KEY_HEIGHT + " REAL,"
	                + KEY_BMI + " REAL,"
	                + KEY_BMR + " REAL,"
	                + KEY_BONE + " REAL,"
	                + KEY_FAT + " REAL,"
	                + KEY_MUSCLE + " REAL,"
					+ KEY_VISCERAL + " REAL,"
	                + KEY_WATER + " REAL,"
	                + KEY_PULSE + " REAL,"
	                + KEY_SYS + " REAL,"
	                + KEY_DIA + " REAL,"
					+ KEY_CHOLESTEROL + " REAL,"
					+ KEY_GLUCOSE_TYPE + " INTEGER,"
	                + KEY_GLUCOSE + " REAL,"
	                + KEY_TEMPERATURE_LOCATION + " INTEGER,"
	                + KEY_TEMPERATURE + " REAL,"
					+ KEY_SPO2_AVG + " REAL,"
					+ KEY_BPM_AVG + " REAL,"
					+ KEY_PI_AVG + " REAL,"
					+ KEY_BODY_TYPE + " INTEGER,"
					+ KEY_PHYSIOLOGICAL_AGE + " INTEGER,"
					+ KEY_IS_SAMPLE + " INTEGER,"
					+ KEY_TOOTHBRUSH_DURATION + " REAL,"
					+ KEY_TOOTHBRUSH_SCORE + " REAL,"
	                + KEY_DATE_CREATE + " INTEGER)";
	
	/**
	 * Users; the id here is what the user_id, userId and uid columns of the other tables hold.
	 */
	private String CREATE_USER_TABLE =
	        "CREATE TABLE " + TABLE_USER + "("
	                + KEY_ID + " INTEGER PRIMARY KEY,"
	                + KEY_USER_NO + " INTEGER,"
	                + KEY_NAME + " TEXT,"
	                + KEY_GENDER + " INTEGER,"
	                + KEY_EMAIL + " TEXT,"
	                + KEY_PASSWORD + " TEXT,"
	                + KEY_THUMBNAIL_PATH + " TEXT,"
	                + KEY_BIRTHDAY + " INTEGER,"
	                + KEY_HEIGHT + " FLOAT,"
	                + KEY_IS_LOCKED + " INTEGER)";
	
	/**
	 * Shared column list, so the oximeter table and its temp twin always have the same layout.
	 * data_point_id ties each sample row to a data_point row.
	 */
	private String OXIM_DEFINITION =
					"(" + KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_SPO2 + " INTEGER,"
					+ KEY_BPM + " INTEGER,"
					+ KEY_PI + " REAL,"
					+ KEY_DATA_POINT_ID + " INTEGER,"
					+ KEY_DATE_CREATE + " INTEGER)";
	
	/**
	 * Both oximeter tables are built from OXIM_DEFINITION, here and again in the version 6 upgrade
	 * step.
	 */
	private String CREATE_OXIMETER_DATA_TABLE =
			"CREATE TABLE " + TABLE_OXIMETER_DATA
					+ OXIM_DEFINITION;
	
	private String CREATE_TEMP_OXIM_DATA_TABLE =
			"CREATE TABLE " + TABLE_TEMP_OXIM_DATA
					+ OXIM_DEFINITION;
	
	/**
	 * One row per brushing session; dpid holds the id of the data_point row for that session.
	 */
	private String CREATE_TOOTHBRUSH_SESSION =
			"CREATE TABLE " + TABLE_TOOTHBRUSH_SESSION + "("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_SESSION_DATE_CREATED + " INTEGER,"
					+ KEY_SESSION_DURATION + " INTEGER,"
					+ KEY_SESSION_MODE + " TEXT,"
					+ KEY_SESSION_TARGETED_DURATION + " INTEGER,"
					+ KEY_SESSION_DATAPOINT_ID + " INTEGER)";
	
	/**
	 * Steps belong to a mode through mid, and modes (next table) belong to a user through uid.
	 */
	private String CREATE_TOOTHBRUSH_STEP =
			"CREATE TABLE " + TABLE_TOOTHBRUSH_STEP + "("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_STEP_INDEX + " INTEGER,"
					+ KEY_STEP_SPEED + " INTEGER,"
					+ KEY_STEP_DURATION + " INTEGER,"
					+ KEY_STEP_MODE_ID + " INTEGER)";
	
	private String CREATE_TOOTHBRUSH_MODE =
			"CREATE TABLE " + TABLE_TOOTHBRUSH_MODE + "("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_MODE_INDEX + " INTEGER,"
					+ KEY_MODE_NAME + " TEXT,"
					+ KEY_MODE_USER_ID + " INTEGER)";
	
	/**
	 * Maps a toothbrush address to the user id that owns it.
	 */
	private String CREATE_TOOTHBRUSH =
			"CREATE TABLE " + TABLE_TOOTHBRUSH + "("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_TOOTHBRUSH_MAC_ADDRESS + " TEXT,"
					+ KEY_TOOTHBRUSH_USER_ID + " INTEGER)";
	
	/**
	 * Per-user brushing target: a duration and a number of times.
	 */
	private String CREATE_TARGET =
			"CREATE TABLE " + TABLE_TARGET + "("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_TARGET_DURATION + " INTEGER,"
					+ KEY_TARGET_USER_ID + " INTEGER,"
					+ KEY_TARGET_TIMES + " INTEGER)";
	/**
	 * Body parts for tape measurements; odr holds display order, and editable and favourite are
	 * stored as integers.
	 */
	private String CREATE_MEASURING_PARTS =
			"CREATE TABLE " + TABLE_MEASURE_PARTS + "("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_PARTS_NAME + " TEXT,"
					+ KEY_PARTS_SHORT_NAME + " TEXT,"
					+ KEY_PARTS_IDENTIFIER + " TEXT,"
					+ KEY_PARTS_ORDER + " INTEGER,"
					+ KEY_PARTS_EDITABLE + " INTEGER,"
					+ KEY_PARTS_USER_ID + " INTEGER,"
					+ KEY_PARTS_FAVOURITE + " INTEGER)";
	
	/**
	 * Each tape value points to a parts row and a data_point row and stores its unit as an
	 * integer.
	 */
	private String CREATE_TAPE_MEASUREMENT =
			"CREATE TABLE " + TABLE_TAPE_MEASUREMENT + "("
					+ KEY_ID + " INTEGER PRIMARY KEY,"
					+ KEY_MEASUREMENT_PARTS_ID + " INTEGER,"
					+ KEY_MEASUREMENT_DATAPOINT_ID + " INTEGER,"
					+ KEY_MEASUREMENT_UNIT + " INTEGER,"
					+ KEY_MEASUREMENT_VALUE + " REAL)";
	
	/**
	 * On first open the helper compares the stored version with DATABASE_VERSION and calls
	 * onCreate or onUpgrade accordingly.
	 */
	public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	@Override
    public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. It creates all eleven tables at
		// version 8, so onUpgrade and the queued handlers are not used for new installs.
		db.execSQL(CREATE_DATA_POINT_TABLE);
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_OXIMETER_DATA_TABLE);
		db.execSQL(CREATE_TEMP_OXIM_DATA_TABLE);
		db.execSQL(CREATE_TOOTHBRUSH_SESSION);
		db.execSQL(CREATE_TOOTHBRUSH_STEP);
		db.execSQL(CREATE_TOOTHBRUSH_MODE);
		db.execSQL(CREATE_TOOTHBRUSH);
		db.execSQL(CREATE_TARGET);
		db.execSQL(CREATE_MEASURING_PARTS);
		db.execSQL(CREATE_TAPE_MEASUREMENT);
    }

	/**
	 * Static so that runnables queued by onUpgrade outlive the call and any instance; every
	 * DatabaseHandler shares this list until performUpgrade clears it.
	 */
	private static List<Runnable> upgradeHandlers = new ArrayList<Runnable>();
	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Blocks below have no else, so a database several versions behind runs every later step
    	// in order. For example, oldVersion 4 runs the <5, <6, <7 and <8 blocks.
    	Log.d("DatabaseHandler", "oldVersion: " + oldVersion + ", newVersion: " + newVersion);
    	
    	if (oldVersion < 2) {
    		db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_BMR + " REAL");
    	}
    	if (oldVersion < 3) {
    		db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_VISCERAL + " REAL");
    	}
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_BODY_TYPE + " REAL");
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_PHYSIOLOGICAL_AGE + " REAL");
		}
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_DEVICE_MODEL + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_WEIGHT_LB + " REAL");
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_HEIGHT + " REAL");
			
			// Backfills the device_model column added just above: rows with type 0 get 1, every
			// other row gets 0. This must follow the ALTER on device_model, or the UPDATE fails on
			// a missing column.
			db.execSQL("UPDATE " + TABLE_DATA_POINT + " SET " + KEY_DEVICE_MODEL + "=0 WHERE " + KEY_TYPE + "!=0");
			db.execSQL("UPDATE " + TABLE_DATA_POINT + " SET " + KEY_DEVICE_MODEL + "=1 WHERE " + KEY_TYPE + "=0");
			
			// Fills weight_lb for existing weight readings by converting the stored kilograms. It
			// goes through the DataPoint model, so it is queued and runs only when performUpgrade
			// is called.
			upgradeHandlers.add(new Runnable() {
		        @Override
		        public void run() {
		        	List<DataPoint> dps = DataPoint.getAllDataPoints();
		        	for (DataPoint dp : dps) {
		        		if (dp.getType() == DataPoint.TYPE_WEIGHT) {
			        		dp.setWeightLb(Utils.kilogramToPound(dp.getWeight()));
			        		dp.save();
		        		}
		        	}
		        }
		    });
		}
		if (oldVersion < 6) {
			// The oximeter tables first appear in version 6, so databases older than that create
			// them here; then data_point gets the average columns.
			db.execSQL(CREATE_OXIMETER_DATA_TABLE);
			db.execSQL(CREATE_TEMP_OXIM_DATA_TABLE);
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_SPO2_AVG + " REAL");
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_BPM_AVG + " REAL");
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_PI_AVG + " REAL");
		}
		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_TOOTHBRUSH_DURATION + " REAL");
			db.execSQL("ALTER TABLE " + TABLE_DATA_POINT + " ADD COLUMN " + KEY_TOOTHBRUSH_SCORE + " REAL");
			// create default targets & toothbrush modes for existing users
			upgradeHandlers.add(new Runnable() {
				@Override
				public void run() {
					List<User> users = User.getAllUsers();
					for (User user : users) {
						Model.createDefaultToothBrushModesForUser(user);
						Model.createDefaultTargetForUser(user);
					}
				}
			});
			
			// These five CREATE statements are the same strings onCreate uses, so upgraded and
			// fresh databases end with the same toothbrush and target tables.
			db.execSQL(CREATE_TOOTHBRUSH_SESSION);
			db.execSQL(CREATE_TOOTHBRUSH_STEP);
			db.execSQL(CREATE_TOOTHBRUSH_MODE);
			db.execSQL(CREATE_TOOTHBRUSH);
			db.execSQL(CREATE_TARGET);
		}
		if(oldVersion < 8){
			// Version 8 adds the parts and measurement tables, then queues default parts for each
			// existing user.
			db.execSQL(CREATE_MEASURING_PARTS);
			db.execSQL(CREATE_TAPE_MEASUREMENT);
			upgradeHandlers.add(new Runnable() {
				@Override
				public void run() {
					List<User> users = User.getAllUsers();
					for (User user : users) {
						Model.createDefaultPartsForUser(user);
					}
				}
			});
		}
    }
    
    /**
     * Runs the queued migrations in the order onUpgrade added them, which is ascending version
     * order. It must be called after the database has been opened so onUpgrade has already run. If
     * no upgrade happened, the list is empty and nothing runs.
     */
    public static void performUpgrade() {
    	// call this after you have updated/loaded all your information you need for update
    	User.getAllUsers();
    	for (Runnable r: upgradeHandlers) {
    		r.run();
    	}
    	
    	// clear handlers
    	upgradeHandlers.clear();
    }
}
