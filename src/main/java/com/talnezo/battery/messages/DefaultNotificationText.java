package com.talnezo.battery.messages;

import android.content.res.Resources;

import com.talnezo.battery.R;
import com.talnezo.battery.NotificationContent;

/**
 * Shorter texts: volts is never used, and health appears only in the charging and okay texts
 * without an elapsed time.
 */
public class DefaultNotificationText implements NotificationTextFormatter {
	
	private final Resources resources;

	public DefaultNotificationText(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public void formatLowBattery(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		content.title = resources.getString(R.string.battery_level_is_low, level);
		// Without an elapsed time, the low and full texts repeat the level. With one, they add
		// the time since plug or unplug and the level then.
		content.text = elapsed == null ?
				resources.getString(R.string.battery_is_low_notification_info, level) :
					resources.getString(R.string.battery_level_notification_info_ex, level, elapsed, startLevel);
	}
	
	@Override
	public void formatCharging(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		// A null temperature gives a title with only the level. Otherwise the temperature is
		// appended through the _t resource.
		if (temperature == null) {
			content.title = resources.getString(R.string.battery_is_charging, level);
		} else {
			content.title = resources.getString(R.string.battery_is_charging_t, level, temperature);
		}
		content.text = elapsed == null ?
				resources.getString(R.string.battery_is_charging_notification_info, health) :
					resources.getString(R.string.battery_is_charging_notification_info_ex, level, elapsed, startLevel);
	}
	
	@Override
	public void formatOkay(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		content.title = resources.getString(R.string.battery_level_is_okay, level);
		content.text = elapsed == null ?
				resources.getString(R.string.battery_is_ok_notification_info, health) :
					resources.getString(R.string.battery_level_notification_info_ex, level, elapsed, startLevel);
	}
	
	@Override
	public void formatFull(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel) {
		content.title = resources.getString(R.string.battery_level_is_full, level);
		content.text = elapsed == null ?
				resources.getString(R.string.battery_level_is_full_notification_info, level) :
					resources.getString(R.string.battery_level_is_full_notification_info_ex, level, elapsed, startLevel);
	}
}
