package com.talnezo.battery.messages;

import com.talnezo.battery.NotificationContent;

/**
 * Each method fills the title and text of the given content for one battery state. A null
 * elapsed time selects the text without the time since plug or unplug.
 */
public interface NotificationTextFormatter {

	void formatLowBattery(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel);

	void formatCharging(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel);

	void formatOkay(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel);

	void formatFull(NotificationContent content, int level, String temperature, int volts, String health, String elapsed, int startLevel);
}
