package com.talnezo.battery.messages;

import android.content.res.Resources;

import com.talnezo.battery.R;
import com.talnezo.battery.NotificationContent;

/**
 * Shorter texts: volts is never used, and temp_t appears only in the charging and okay texts
 * without a profile.
 */
public class DefaultNotificationText implements NotificationTextFormatter {
	
	private final Resources resources;

	public DefaultNotificationText(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public void formatLowBattery(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		content.title = resources.getString(R.string.battery_level_is_low, level);
		// Without a profile, the low and full texts repeat the level. With one, they add the
		// profile name and its level.
		content.text = profile_t == null ?
				resources.getString(R.string.battery_is_low_notification_info, level) :
					resources.getString(R.string.battery_level_notification_info_ex, level, profile_t, profile_level);
	}
	
	@Override
	public void formatCharging(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		// A null level_t gives a title with only the level. Otherwise level_t is appended through
		// the _t resource.
		if (level_t == null) {
			content.title = resources.getString(R.string.battery_is_charging, level);
		} else {
			content.title = resources.getString(R.string.battery_is_charging_t, level, level_t);
		}
		content.text = profile_t == null ?
				resources.getString(R.string.battery_is_charging_notification_info, temp_t) :
					resources.getString(R.string.battery_is_charging_notification_info_ex, level, profile_t, profile_level);
	}
	
	@Override
	public void formatOkay(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		content.title = resources.getString(R.string.battery_level_is_okay, level);
		content.text = profile_t == null ?
				resources.getString(R.string.battery_is_ok_notification_info, temp_t) :
					resources.getString(R.string.battery_level_notification_info_ex, level, profile_t, profile_level);
	}
	
	@Override
	public void formatFull(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level) {
		content.title = resources.getString(R.string.battery_level_is_full, level);
		content.text = profile_t == null ?
				resources.getString(R.string.battery_level_is_full_notification_info, level) :
					resources.getString(R.string.battery_level_is_full_notification_info_ex, level, profile_t, profile_level);
	}
}
