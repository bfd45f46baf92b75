/*
 * Reads the running service's alarmType, mutedUntilTime and preferences fields directly, so it
 * relies on the service having set them before the alarm fires.
 */
package com.talnezo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm that BatteryNotifierService.scheduleAlarm sets: repeats the low (2)
 * or full (4) alert while the service runs, unless alerts are muted.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final BatteryNotifierService service = BatteryNotifierService.getInstance();
		// No running service or an active mute makes the alarm do nothing; this receiver never
		// cancels the alarm itself.
		if (service == null || System.currentTimeMillis() < service.mutedUntilTime) {
			return;
		}
		// Any other alarmType plays nothing.
		switch (service.alarmType) {
			case 2:
				if (!BatteryUtils.isAlertMuted(service.preferences, "mute_low_charge_alerts")) {
					BatteryNotifierService.playLowChargeAlert(service.preferences, service);
				}
				break;
			case 4:
				if (!BatteryUtils.isAlertMuted(service.preferences, "mute_full_charge_alerts")) {
					BatteryNotifierService.playFullChargeAlert(service.preferences, service);
				}
				break;
		}
	}
}
