package com.talnezo.battery.messages;

import android.content.res.Resources;

import com.talnezo.battery.R;
import com.talnezo.battery.NotificationContent;

/**
 * Texts that include voltage, health and temperature. The _t title resources take the temperature
 * as an extra argument.
 */
public class LocalizedNotificationText implements NotificationTextFormatter {
	
	private final Resources resources;

	public LocalizedNotificationText(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public void formatLowBattery(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		// Readings below 100 are labelled volts, others millivolts: 4 gives "4 V", 4150 gives
		// "4150 mV".
		String voltsText = volts + (volts < 100 ? " V" : " mV");
		content.title = resources.getString(R.string.battery_level_is_low_t, level, temperature);
		// A null elapsed time selects the voltage and health text. Otherwise the text shows the
		// level, the time since plug or unplug, the level then, and volts instead of health.
		content.text = elapsed == null ?
				resources.getString(R.string.battery_level_notification_info_t, voltsText, health) :
					resources.getString(R.string.battery_level_notification_info_ex_t, level, elapsed, startLevel, voltsText);
	}
	
	@Override
	public void formatCharging(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		String voltsText = volts + (volts < 100 ? " V" : " mV");
		// For charging, a null temperature selects a title with the level alone.
		if (temperature == null) {
			content.title = resources.getString(R.string.battery_is_charging, level);
		} else {
			content.title = resources.getString(R.string.battery_is_charging_t, level, temperature);
		}
		content.text = elapsed == null ?
				resources.getString(R.string.battery_is_charging_notification_info_t, voltsText, health) :
					resources.getString(R.string.battery_is_charging_notification_info_ex_t, level, elapsed, startLevel, voltsText);
	}
	
	@Override
	public void formatOkay(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		String voltsText = volts + (volts < 100 ? " V" : " mV");
		content.title = resources.getString(R.string.battery_level_is_okay_t, level, temperature);
		content.text = elapsed == null ?
				resources.getString(R.string.battery_level_notification_info_t, voltsText, health) :
					resources.getString(R.string.battery_level_notification_info_ex_t, level, elapsed, startLevel, voltsText);
	}
	
	@Override
	public void formatFull(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		String voltsText = volts + (volts < 100 ? " V" : " mV");
		content.title = resources.getString(R.string.battery_level_is_full_t, level, temperature);
		content.text = elapsed == null ?
				resources.getString(R.string.battery_level_is_full_notification_info_t, voltsText, health) :
					resources.getString(R.string.battery_level_is_full_notification_info_ex_t, level, elapsed, startLevel, voltsText);
	}
}
