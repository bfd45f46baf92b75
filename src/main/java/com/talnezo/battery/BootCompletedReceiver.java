/*
 * Starts the battery service when this receiver gets a broadcast and start_at_boot is on, which is
 * the default. setReceiverEnabled lets other code switch this receiver component on or off.
 */
package com.talnezo.battery;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class BootCompletedReceiver extends BroadcastReceiver {

	public static void setReceiverEnabled(boolean enable, Context context) {
		final int enabledFlag;

		if (enable) {
			// Enabling restores the manifest's default state rather than forcing it on, and
			// DONT_KILL_APP keeps the app process running.
			enabledFlag = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
		} else {
			enabledFlag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}

		final ComponentName bootCompletedReceiver = new ComponentName(
				context, BootCompletedReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(
				bootCompletedReceiver, enabledFlag, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final boolean started = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_at_boot", true);
		if (started) {
			// enableService also stores service_started as true.
			BatteryNotifierService.enableService(context);
		}
	}

}
