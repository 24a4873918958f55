/*
 * Returns the two SharedPreferences stores by static lookup and clears only the default one.
 */
package com.lanbetro.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's two preference stores: the default one with the user's settings, which a reset of the
 * app clears, and a persistent one (push registration, device id) that outlives a reset.
 */
public class SharedPreferencesHelper {

	/**
	 * Name of the store that clearSharedPreferences leaves untouched.
	 */
	private static final String PERSISTENT_PREFS = "persistent_prefs";

	public static SharedPreferences getDefaultPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences getPersistentPrefs(Context context) {
		return context.getSharedPreferences(PERSISTENT_PREFS, Context.MODE_PRIVATE);
	}

	public static void clearSharedPreferences(Context context) {
		// commit writes synchronously, so the default store is empty when this returns.
		getDefaultPrefs(context).edit().clear().commit();
	}
}
