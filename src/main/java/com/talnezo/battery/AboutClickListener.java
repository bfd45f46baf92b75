/*
 * Shows the about dialog when its preference is clicked. OK only closes it; the neutral button
 * goes to a WebsiteClickListener, which reaches the activity through this listener's field.
 */
package com.talnezo.battery;

import android.app.AlertDialog;
import android.preference.Preference;

class AboutClickListener implements Preference.OnPreferenceClickListener {

	final SettingsActivity activity;
	AboutClickListener(SettingsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		new AlertDialog.Builder(activity)
				.setMessage(R.string.about_message)
				.setTitle(R.string.about)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.website_button, new WebsiteClickListener(this))
				.create().show();
		// Returning true reports the click as handled.
		return true;
	}
}
