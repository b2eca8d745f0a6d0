/*
 * Settings screen built from the settings XML, plus static readers that take single values from
 * the default shared preferences.
 */
package de.belnorio.android.calspred;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.belnorio.android.calspredlight.R;

public class Preferences extends SummaryPreferecnes {
	/**
	 * Integer settings are stored as strings; a missing key or an empty string yields the default,
	 * while non-numeric text makes parseInt throw NumberFormatException.
	 */
	private static int getIntPreference(Context appCtx, String key, int defaultValue) {
		String def = Integer.toString(defaultValue);
		String value = PreferenceManager.getDefaultSharedPreferences(appCtx).getString(key, def);
		if (value.length() == 0)
			return defaultValue;
		return Integer.parseInt(value);
	}

	public static String getDegreeType(Context appCtx) {
		return PreferenceManager.getDefaultSharedPreferences(appCtx).getString("degreeType", "Rad");
	}

	public static int getMaxFractionDigits(Context appCtx) {
		// Integer.MAX_VALUE is returned when the setting is absent or empty.
		return getIntPreference(appCtx, "maxFractionDigits", Integer.MAX_VALUE);
	}

	public static int getMaxIntegerDigits(Context appCtx) {
		return getIntPreference(appCtx, "maxIntegerDigits", Integer.MAX_VALUE);
	}

	public static boolean getSoftKeyBoard(Context appCtx) {
		return PreferenceManager.getDefaultSharedPreferences(appCtx).getBoolean("softKeyBoard", false);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
