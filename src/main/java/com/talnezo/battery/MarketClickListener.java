/*
 * Opens this app's store listing through a market: view intent. If no activity can handle the
 * intent, it shows an error dialog instead. The click counts as handled either way.
 */
package com.talnezo.battery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class MarketClickListener implements Preference.OnPreferenceClickListener {

	final SettingsActivity activity;
	MarketClickListener(SettingsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talnezo.battery")));
		} catch (ActivityNotFoundException ex) {
			// startActivity throws here when no installed app handles the market scheme.
			new AlertDialog.Builder(activity)
					.setTitle(R.string.error)
					.setMessage(R.string.market_required)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
		}
		return true;
	}
}
