package com.talnezo.battery.messages;

import android.content.res.Resources;

import com.talnezo.battery.R;
import com.talnezo.battery.NotificationContent;

/**
 * Texts that include voltage and temperature. The _t title resources take level_t as an extra
 * argument.
 */
public class LocalizedNotificationText implements NotificationTextFormatter {
	
	private final Resources resources;

	public LocalizedNotificationText(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public void formatLowBattery(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		// Readings below 100 are labelled volts, others millivolts: 4 gives "4 V", 4150 gives
		// "4150 mV".
		String volts_t = volts + (volts < 100 ? " V" : " mV");
		content.title = resources.getString(R.string.battery_level_is_low_t, level, level_t);
		// A null profile_t selects voltage and temperature text. Otherwise the text shows the
		// level, the profile and its level, and volts instead of temperature.
		content.text = profile_t == null ?
				resources.getString(R.string.battery_level_notification_info_t, volts_t, temp_t) :
					resources.getString(R.string.battery_level_notification_info_ex_t, level, profile_t, profile_level, volts_t);
	}
	
	@Override
	public void formatCharging(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		String volts_t = volts + (volts < 100 ? " V" : " mV");
		// For charging, a null level_t selects a title with the level alone.
		if (level_t == null) {
			content.title = resources.getString(R.string.battery_is_charging, level);
		} else {
			content.title = resources.getString(R.string.battery_is_charging_t, level, level_t);
		}
		content.text = profile_t == null ?
				resources.getString(R.string.battery_is_charging_notification_info_t, volts_t, temp_t) :
					resources.getString(R.string.battery_is_charging_notification_info_ex_t, level, profile_t, profile_level, volts_t);
	}
	
	@Override
	public void formatOkay(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		String volts_t = volts + (volts < 100 ? " V" : " mV");
		content.title = resources.getString(R.string.battery_level_is_okay_t, level, level_t);
		content.text = profile_t == null ?
				resources.getString(R.string.battery_level_notification_info_t, volts_t, temp_t) :
					resources.getString(R.string.battery_level_notification_info_ex_t, level, profile_t, profile_level, volts_t);
	}
	
	@Override
	public void formatFull(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		String volts_t = volts + (volts < 100 ? " V" : " mV");
		content.title = resources.getString(R.string.battery_level_is_full_t, level, level_t);
		content.text = profile_t == null ?
				resources.getString(R.string.battery_level_is_full_notification_info_t, volts_t, temp_t) :
					resources.getString(R.string.battery_level_is_full_notification_info_ex_t, level, profile_t, profile_level, volts_t);
	}
}
