/*
 * Keeps one shared wrapper around a private SharedPreferences file for storing and reading int
 * values by key.
 */
package hk.teldato.samico.model;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	private static final String PREF_KEY = "Health";

	SharedPreferences preferences;
	
	private static PreferenceManager sharedInstance;

	public static PreferenceManager sharedManager(Context c) {
		// Created lazily without synchronization; the context passed on the first call is the one
		// used from then on.
		if (PreferenceManager.sharedInstance == null)
			PreferenceManager.sharedInstance = new PreferenceManager(c);
		return PreferenceManager.sharedInstance;
	}

	private PreferenceManager(Context context) {
		this.preferences = context.getSharedPreferences(PreferenceManager.PREF_KEY,
				Context.MODE_PRIVATE);
	}

	private static Context getResources() {
		return null;
	}
	
	public void saveIntValue(String key, int value ) {
		preferences.edit().putInt(key, value).commit();
		return;
	}
	
	public int loadIntValue (String key) {
		// Returns -1 when the key is absent, so a stored -1 cannot be told apart from a missing
		// value.
		return preferences.getInt(key, -1);
	}
}
