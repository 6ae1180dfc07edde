/*
 * Loads the saved settings into Utils, inflates the preference screen, and sends taps on the
 * bitrate entry to a BitrateSelector dialog instead of the preference's default handling.
 */
package com.pelvara.awaaz;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Preference screen of the keys Utils.loadPreferences reads. Changes reach Utils through the
 * listener that loadPreferences registers.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before inflating so its change listener is already in place when any preference
		// here is edited.
		Utils.loadPreferences(this);
		addPreferencesFromResource(R.xml.preferences);

		// The bitrate is chosen on a seek bar, which the dialog saves as pref_bitrate.
		Preference bitrate = findPreference("pref_bitrate");
		bitrate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new BitrateSelector(SettingsActivity.this).show();
				// Returning true marks the click as handled, so the preference's own click
				// behaviour is skipped.
				return true;
			}
		});
	}
}
