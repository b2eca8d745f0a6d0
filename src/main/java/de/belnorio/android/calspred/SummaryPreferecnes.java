/*
 * Preference screen base that shows each preference's current value as its summary. onResume
 * refreshes every stored key and starts listening for changes; onPause stops listening, and the
 * next onResume refresh catches up on changes made meanwhile.
 */
package de.belnorio.android.calspred;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;

import java.util.Map;

public abstract class SummaryPreferecnes extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Lists show their selected entry, text fields their text and password fields ***; any other
	 * type, including a null lookup for a key without a preference, keeps its summary.
	 */
	private void updateSummary(Preference pref) {
		CharSequence summary = "";
		if (pref instanceof ListPreference) {
			summary = ((ListPreference) pref).getEntry();
		} else if (pref instanceof EditTextPreference) {
			EditTextPreference eTxtPref = (EditTextPreference) pref;
			CharSequence defsummary = eTxtPref.getSummary();
			// The first call saves the layout's summary in the extras under defsummary, so an
			// emptied field later falls back to it rather than to a value it showed.
			if (eTxtPref.getExtras().containsKey("defsummary")) {
				defsummary = eTxtPref.getExtras().getCharSequence("defsummary");
			} else {
				eTxtPref.getExtras().putCharSequence("defsummary", defsummary);
			}

			if ((eTxtPref.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
				if (eTxtPref.getText().isEmpty()) {
					if (defsummary == null) {
						summary = "";
					} else {
						summary = defsummary;
					}
				} else {
					summary = eTxtPref.getText();
				}
			} else {
				if (eTxtPref.getText().isEmpty()) {
					if (defsummary == null) {
						summary = "";
					} else {
						summary = defsummary;
					}
				} else {
					summary = "***";
				}
			}
		} else {
			return;
		}

		pref.setSummary(summary);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		for (Map.Entry<String, ?> e : getPreferenceScreen().getSharedPreferences().getAll().entrySet()) {
			updateSummary(findPreference(e.getKey()));
		}
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummary(findPreference(key));
	}
}
