package hk.teldato.samico.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import hk.teldato.ILApplication;
import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.database.model.Target;
import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.database.model.ToothbrushStep;
import hk.teldato.samico.database.model.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * App-wide state: the current user, session locks, persisted settings (through PreferenceManager),
 * the build's variant flags and the default data each user starts with.
 */
public class Model {

	// Variant flags of this build; not final, so a variant subclass or a test can change them.
	public static boolean hasGlucose = true;
	public static boolean hasThermometer = true;
	public static boolean hasOximeter = true;
	public static boolean hasToothbrush = true;
	public static boolean hasTape = true;
	public static boolean hasShare = true;
	public static boolean hasShareFacebook = true;
	public static boolean hasShareWeibo = true;
	public static boolean hasShareTwitter = true;
	public static boolean useNewLayout = true;
	public static boolean useEverLastLayout = false;
	public static boolean useBT2 = false;
	public static boolean isGNC = false;

	// Share keys and e-mail texts: placeholders, no real credentials.
	public static String FacebookAppId = "FACEBOOK_APP_ID";
	public static String FacebookShareLink = "https://www.example.com/";
	public static String FacebookShareImage = "https://www.example.com/share.png";
	public static String WeiboAppSecret = "WEIBO_APP_SECRET";
	public static String TwitterKey = "TWITTER_CONSUMER_KEY";
	public static String TwitterSecret = "TWITTER_CONSUMER_SECRET";
	public static String TwitterCallbackURI = "samicohealth://twitter";
	// Names of the keys under which TwitterManager keeps the access token in its preferences.
	public static String TwitterAccessToken = "twitter_access_token";
	public static String TwitterAccessTokenSecret = "twitter_access_token_secret";
	public static String emailSubject = "Health records";
	public static String emailContent = "<p>Please find my health records attached.</p>";

	public static Context applicationContext = ILApplication.getAppContext();

	// The demo runs for this many days from the first start; the first start is kept in minutes.
	private static final int DEMO_PERIOD_DAYS = 30;
	private static final String KEY_FIRST_START = "first_start_minutes";

	private static final String KEY_APP_INITIALIZED = "app_initialized";
	private static final String KEY_READ_WELCOME = "has_read_welcome_screen";
	private static final String KEY_READ_NEW_FEATURE = "has_read_new_feature";
	private static final String KEY_MASS_UNIT = "mass_unit";
	private static final String KEY_HEIGHT_UNIT = "height_unit";
	private static final String KEY_CONCENTRATION_UNIT = "concentration_unit";
	private static final String KEY_TEMPERATURE_UNIT = "temperature_unit";
	private static final String KEY_BPM_HIGH = "bpm_high";
	private static final String KEY_BPM_LOW = "bpm_low";
	private static final String KEY_SPO2_HIGH = "spo2_high";
	private static final String KEY_SPO2_LOW = "spo2_low";
	private static final String KEY_TOOTHBRUSH_MODE = "toothbrush_mode_";

	// Unset alert limits read as the ends of the pickers' ranges, so no reading raises an alarm.
	private static final int DEFAULT_BPM_HIGH = 250;
	private static final int DEFAULT_BPM_LOW = 0;
	private static final int DEFAULT_SPO2_HIGH = 100;
	private static final int DEFAULT_SPO2_LOW = 0;

	private static Model instance;

	private User currentUser;
	// Users unlocked in this session; a stored lock is in force for everyone else.
	private final Set<Integer> unlockedUserIds = new HashSet<Integer>();

	/**
	 * Calling firstStart() here records the first start as soon as the model exists, so the demo
	 * period counts from first use.
	 */
	private Model() {
		firstStart();
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized Model getInstance() {
		if (instance == null)
			instance = new Model();
		return instance;
	}

	private static Context context() {
		// Retried on each call, since the application context may still be null when this class is
		// loaded.
		if (applicationContext == null)
			applicationContext = ILApplication.getAppContext();
		return applicationContext;
	}

	private static PreferenceManager prefs() {
		return PreferenceManager.sharedManager(context());
	}

	private static int nowInMinutes() {
		// Minutes since the epoch fit an int for about 4,000 years after it. Milliseconds would
		// not.
		return (int) (System.currentTimeMillis() / 60000L);
	}

	/**
	 * The first start of the app in minutes since the epoch, recorded on first use.
	 */
	private static int firstStart() {
		int firstStart = prefs().loadIntValue(KEY_FIRST_START);
		// A negative stored value means no first start has been recorded yet.
		if (firstStart < 0) {
			firstStart = nowInMinutes();
			prefs().saveIntValue(KEY_FIRST_START, firstStart);
		}
		return firstStart;
	}

	// App metadata

	/**
	 * The manifest's application meta-data, or an empty Bundle when it has none.
	 */
	public static Bundle getMetaData() {
		Bundle metaData = null;
		Context c = context();
		try {
			ApplicationInfo info = c.getPackageManager().getApplicationInfo(
					c.getPackageName(), PackageManager.GET_META_DATA);
			metaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Callers get an empty Bundle rather than null, also when the package lookup fails.
		return metaData != null ? metaData : new Bundle();
	}

	public static String getVersionName() {
		Context c = context();
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * True once the demo period has passed since the app's first start.
	 */
	public static boolean isExpired() {
		// 30 days are 43,200 minutes. The demo counts as expired from that minute on.
		return nowInMinutes() - firstStart() >= DEMO_PERIOD_DAYS * 24 * 60;
	}

	// Current user

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User u) {
		currentUser = u;
		// Listeners learn of every change through this local broadcast, including a change to
		// null.
		sendBroadcast("USER_CHANGE_NOTIFICATION");
	}

	/**
	 * Reloads the current user from the database; it becomes null if the row is gone.
	 */
	public void updateCurrentUser() {
		// No broadcast is sent here, unlike setCurrentUser.
		if (currentUser != null)
			currentUser = User.getUser(currentUser.getId());
	}

	public void sendBroadcast(String action) {
		LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent(action));
	}

	// Session lock

	/**
	 * A new session starts with every stored lock in force: a current user whose profile is
	 * locked is let go, so the app returns to the home page to unlock it.
	 */
	public void startSession() {
		if (currentUser != null && currentUser.isSessionLocked())
			setCurrentUser(null);
	}

	public void endSession() {
		// Every access to the set holds the set's own lock.
		synchronized (unlockedUserIds) {
			unlockedUserIds.clear();
		}
	}

	public boolean isUserSessionLocked(User u) {
		synchronized (unlockedUserIds) {
			// Reports only this session's unlocks. Any user not unlocked reads as locked, whether
			// or not a lock is stored for them.
			return !unlockedUserIds.contains(u.getId());
		}
	}

	public void lockUserSession(User u) {
		synchronized (unlockedUserIds) {
			unlockedUserIds.remove(u.getId());
		}
	}

	public void unlockUserSession(User u) {
		synchronized (unlockedUserIds) {
			unlockedUserIds.add(u.getId());
		}
	}

	// App initialisation, welcome and new-feature pages

	public boolean isAppInitialized() {
		// Anything but 1, including an unset value, reads as not initialized.
		return prefs().loadIntValue(KEY_APP_INITIALIZED) == 1;
	}

	public void setAppInitialized(boolean initialized) {
		prefs().saveIntValue(KEY_APP_INITIALIZED, initialized ? 1 : 0);
	}

	/**
	 * Whether this build ships a welcome (tutorial) page.
	 */
	public boolean hasWelcomeScreen() {
		return false;
	}

	/**
	 * Whether this build ships a new-feature page.
	 */
	public boolean hasNewFeature() {
		return false;
	}

	public boolean shouldShowWelcomeScreen() {
		// Shown until marked read. A build without the page never shows it.
		return hasWelcomeScreen() && prefs().loadIntValue(KEY_READ_WELCOME) != 1;
	}

	public void setHasReadWelcomeScreen(boolean read) {
		prefs().saveIntValue(KEY_READ_WELCOME, read ? 1 : 0);
	}

	public boolean shouldShowNewFeature() {
		return hasNewFeature() && prefs().loadIntValue(KEY_READ_NEW_FEATURE) != 1;
	}

	public void setHasReadNewFeature(boolean read) {
		prefs().saveIntValue(KEY_READ_NEW_FEATURE, read ? 1 : 0);
	}

	// Units; 0 is the metric unit (kg, cm, mmol/L, °C)

	private int loadUnit(String key) {
		int unit = prefs().loadIntValue(key);
		// An unset (negative) unit reads as 0, the metric unit.
		return unit < 0 ? 0 : unit;
	}

	public int getMassUnit() {
		return loadUnit(KEY_MASS_UNIT);
	}

	public void setMassUnit(int unit) {
		prefs().saveIntValue(KEY_MASS_UNIT, unit);
	}

	public int getHeightUnit() {
		return loadUnit(KEY_HEIGHT_UNIT);
	}

	public void setHeightUnit(int unit) {
		prefs().saveIntValue(KEY_HEIGHT_UNIT, unit);
	}

	public int getConcentrationUnit() {
		return loadUnit(KEY_CONCENTRATION_UNIT);
	}

	public void setConcentrationUnit(int unit) {
		prefs().saveIntValue(KEY_CONCENTRATION_UNIT, unit);
	}

	public int getTemperatureUnit() {
		return loadUnit(KEY_TEMPERATURE_UNIT);
	}

	public void setTemperatureUnit(int unit) {
		prefs().saveIntValue(KEY_TEMPERATURE_UNIT, unit);
	}

	// Oximeter alert limits

	private int loadLimit(String key, int defaultValue) {
		int value = prefs().loadIntValue(key);
		// A negative stored limit means unset and gives the default.
		return value < 0 ? defaultValue : value;
	}

	public int getBpmHigh() {
		return loadLimit(KEY_BPM_HIGH, DEFAULT_BPM_HIGH);
	}

	public void setBpmHigh(int value) {
		prefs().saveIntValue(KEY_BPM_HIGH, value);
	}

	public int getBpmLow() {
		return loadLimit(KEY_BPM_LOW, DEFAULT_BPM_LOW);
	}

	public void setBpmLow(int value) {
		prefs().saveIntValue(KEY_BPM_LOW, value);
	}

	public int getSpo2High() {
		return loadLimit(KEY_SPO2_HIGH, DEFAULT_SPO2_HIGH);
	}

	public void setSpo2High(int value) {
		prefs().saveIntValue(KEY_SPO2_HIGH, value);
	}

	public int getSpo2Low() {
		return loadLimit(KEY_SPO2_LOW, DEFAULT_SPO2_LOW);
	}

	public void setSpo2Low(int value) {
		prefs().saveIntValue(KEY_SPO2_LOW, value);
	}

	public boolean isAlertSettingsMatch(int spo2High, int spo2Low, int bpmHigh, int bpmLow) {
		// Stored values are compared after defaults apply, so unset limits match 100, 0, 250 and
		// 0.
		return spo2High == getSpo2High() && spo2Low == getSpo2Low()
				&& bpmHigh == getBpmHigh() && bpmLow == getBpmLow();
	}

	// Toothbrush

	/**
	 * The mode last selected for the user, or the user's first mode when none was selected.
	 */
	public ToothbrushMode selectedToothbrushModeForUser(User u) {
		List<ToothbrushMode> modes = u.toothbrushModes();
		// The stored value is the mode's own 1-based index, not its place in the list. The key is
		// per user, e.g. "toothbrush_mode_7".
		int index = prefs().loadIntValue(KEY_TOOTHBRUSH_MODE + u.getId());
		for (ToothbrushMode mode : modes) {
			if (mode.getIndex() == index)
				return mode;
		}
		// Also reached when nothing is stored or the stored mode is gone. The user must have at
		// least one mode, or get(0) throws.
		return modes.get(0);
	}

	public void setSelectedToothbrushModeForUser(ToothbrushMode m, User u) {
		prefs().saveIntValue(KEY_TOOTHBRUSH_MODE + u.getId(), m.getIndex());
	}

	// Default data of a user

	private static final String[] DEFAULT_MODE_NAMES = {"Program 1", "Program 2", "Program 3"};
	/**
	 * Mode i takes speed i for all its steps: Program 1 fast, Program 2 medium, Program 3 slow.
	 */
	private static final int[] DEFAULT_MODE_SPEEDS = {ToothbrushStep.TOOTHBRUSH_SPEED_FAST,
			ToothbrushStep.TOOTHBRUSH_SPEED_MEDIUM, ToothbrushStep.TOOTHBRUSH_SPEED_SLOW};
	// Each mode has four steps, one per quarter of the mouth.
	private static final int DEFAULT_STEPS = 4;
	/**
	 * Four 30-second steps make 120 seconds, the same as the default target's duration.
	 */
	private static final int DEFAULT_STEP_DURATION = 30;

	/**
	 * Three modes with 1-based indexes, inserted in index order, each with four 30-second steps.
	 */
	public static void createDefaultToothBrushModesForUser(User u) {
		for (int i = 0; i < DEFAULT_MODE_NAMES.length; i++) {
			ToothbrushMode mode = new ToothbrushMode();
			mode.setUserId(u.getId());
			// 1-based, matching the index that setSelectedToothbrushModeForUser stores and the
			// lookup compares.
			mode.setIndex(i + 1);
			mode.setName(DEFAULT_MODE_NAMES[i]);
			// Saved before its steps, which take its id.
			mode.save();
			for (int s = 1; s <= DEFAULT_STEPS; s++) {
				ToothbrushStep step = new ToothbrushStep();
				step.setModeId(mode.getId());
				step.setIndex(s);
				step.setSpeed(DEFAULT_MODE_SPEEDS[i]);
				step.setDuration(DEFAULT_STEP_DURATION);
				step.save();
			}
		}
	}

	/**
	 * Brushing twice a day for 120 seconds each time.
	 */
	public static void createDefaultTargetForUser(User u) {
		Target target = new Target();
		target.setUserId(u.getId());
		target.setTimes(2);
		target.setDuration(120);
		target.save();
	}

	/**
	 * Chest, Waist and Hip, in that order; they cannot be deleted.
	 */
	public static void createDefaultPartsForUser(User u) {
		String[] names = {"Chest", "Waist", "Hip"};
		for (int i = 0; i < names.length; i++) {
			BodyPart part = new BodyPart();
			part.setUserId(u.getId());
			part.setName(names[i]);
			// First letter, giving C, W and H.
			part.setShortName(names[i].substring(0, 1));
			// E.g. "chest".
			part.setIdentifier(names[i].toLowerCase());
			part.setOrder(i + 1);
			part.setEditable(false);
			part.save();
		}
	}
}
