package com.talnezo.battery.messages;

import com.talnezo.battery.NotificationContent;

/**
 * Each method fills the title and text of the given content for one battery state. A null
 * profile_t selects the text without profile details.
 */
public interface NotificationTextFormatter {

	void formatLowBattery(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level);

	void formatCharging(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level);

	void formatOkay(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level);

	void formatFull(NotificationContent content, int level, String level_t, int volts, String temp_t, String profile_t, int profile_level);
}
