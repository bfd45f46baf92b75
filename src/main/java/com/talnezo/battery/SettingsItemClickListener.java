/*
 * Passes a preference click to the activity's toggleService and reports it as handled.
 */
package com.talnezo.battery;

import android.preference.Preference;

class SettingsItemClickListener implements Preference.OnPreferenceClickListener {

	final SettingsActivity activity;
	SettingsItemClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.toggleService();
		return true;
	}
}
