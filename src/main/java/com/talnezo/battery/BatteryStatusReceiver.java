/*
 * Turns each battery-changed broadcast into updates of the shared notifier-service state. It keeps
 * the previous status, raw level and temperature itself, and compares plug source and voltage
 * against the service's own fields. From these differences it decides whether to redraw only the
 * temperature line, recompute the percentage, switch the service's charge state or run the
 * low-level check. A full status sets charge state 1 or 4, charging sets 3 or 4, and leaving 3 or
 * 4 starts the unplug timer.
 */
package com.talnezo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryStatusReceiver extends BroadcastReceiver {
    final BatteryNotifierService service;
    /**
     * Values from the previous broadcast; lastLevel holds the raw reading before it is scaled to a
     * percentage.
     */
    int lastStatus, lastLevel, lastTemperature;
    /**
     * Reused across broadcasts as the read buffer passed to readChargeCounter.
     */
    final byte[] buffer = new byte[16];

    BatteryStatusReceiver(BatteryNotifierService service) {
        this.service = service;
    }

    public void resetState() {
        lastStatus = lastLevel = 0;
        // MIN_VALUE makes any realistic reading in the next broadcast count as a temperature
        // change.
        lastTemperature = Integer.MIN_VALUE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int level = 0;
        // A charge counter reading of zero or less falls back to the broadcast's own level extra.
        if (this.service.chargeCounterFile != null) {
            level = BatteryNotifierService.readChargeCounter(this.service.chargeCounterFile, buffer);
            if (level <= 0)
                // use default counter
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        } else {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        // Not final because the charging branch can force a status change when the custom full
        // level is crossed.
        boolean statusChanged = status != lastStatus;
        final boolean levelChanged = level != lastLevel;
        final boolean plugChanged = plugged != this.service.plugSource;
        final boolean temperatureChanged = temperature != lastTemperature;
        final boolean voltageChanged = voltage != this.service.voltage;

        if (temperatureChanged) {
            this.lastTemperature = temperature;
            this.service.temperatureText = null;
        }
        if (voltageChanged) {
            this.service.voltage = voltage;
        }

        // Temperature and voltage alone never change the charge state. They only matter while the
        // temperature is shown in a visible notification, and with the screen off the redraw is
        // deferred through iconUpdatePending.
        if (!levelChanged && !statusChanged && !plugChanged) {
            // only temperature&voltage changed
            if ((temperatureChanged || voltageChanged) && this.service.showTemperature && this.service.notificationVisible) {
                if (this.service.screenOn)
                    this.service.updateNotification();
                else
                    this.service.iconUpdatePending = true;
            }
            return;
        }

        lastLevel = level;
        this.service.plugSource = plugged;
        if (levelChanged) {
            // Example: raw level 150 with EXTRA_SCALE 200 gives 75. A missing scale defaults to
            // 100, and any result above 100 is clamped to 100.
            this.service.batteryLevel = level * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (this.service.batteryLevel > 100) {
                this.service.batteryLevel = 100;
            }
        }

        if (statusChanged) {
            final int healthStatus = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            // Health codes past the end of healthNames fall back to index 0.
            this.service.healthText = this.service.healthNames[healthStatus >= this.service.healthNames.length ? 0 : healthStatus];
        }

        // Full maps to charge state 1 when unplugged and 4 when on power. lastStatus is stored
        // here because the early return skips the final assignment.
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            lastStatus = status;
            if (statusChanged || plugChanged) {
                this.service.setBatteryState(plugged == 0 ? 1 : 4, false);
                this.service.scheduleRefresh();
            }
            else if (this.service.notificationVisible)
                this.service.updateNotification();
            return;
        }

        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            // charge state 3 is charging, 4 is charged up to the custom full level
            int chargeState = 3;
            final int fullLevel = this.service.customFullPercent;
            // Example: with customFullPercent 90, a level of 92 moves state 3 to 4 once. If the
            // level then drops to 89 while the state is 4, a status change is forced and the local
            // chargeState of 3 is applied.
            if (fullLevel > 0) {
                if (this.service.batteryLevel >= fullLevel) {
                    if (this.service.chargeState == 4) {
                        // already full
                    } else {
                        // just now completed charging
                        statusChanged = true;
                        chargeState = 4;
                    }
                }
                else if (this.service.chargeState == 4) {
                    // was fully charged
                    statusChanged = true;
                }
            }
            if (statusChanged) {
                this.service.lastUnplugTime = 0;
                this.service.batteryOffset = 0;
                // Starts the plug timer only if none is running, a previous status exists and the
                // service is not already in state 4. A charging status on the first broadcast
                // after resetState (lastStatus 0) therefore does not start it.
                if (this.service.lastPlugTime == 0 && lastStatus > 0 && this.service.chargeState != 4) { // handle case of already ON power supply
                    this.service.lastPlugTime = System.currentTimeMillis();
                    this.service.chargeOffset = this.service.batteryLevel;
                }
                this.service.setBatteryState(chargeState, false);
                this.service.scheduleRefresh();
            }
            else if (this.service.notificationVisible)
                this.service.updateNotification();
        } else {
            int oldChargeState;
            boolean needRefresh = false;
            if (statusChanged) {
                // Only leaving states 3 or 4 resets the plug timer and starts the unplug timer,
                // with the current percentage as offset. Any other state passes through the switch
                // unchanged.
                switch (this.service.chargeState) {
                    case 3:
                    case 4:
                        this.service.lastPlugTime = 0;
                        this.service.chargeOffset = 0;
                        if (this.service.lastUnplugTime == 0) {
                            this.service.lastUnplugTime = System.currentTimeMillis();
                            this.service.batteryOffset = this.service.batteryLevel;
                        }
                        needRefresh = true;
                }
            }

            if (levelChanged) {
                oldChargeState = this.service.chargeState;
                // checkLowLevel runs on every non-charging, non-full broadcast that gets this far,
                // not only when the level changes.
                this.service.checkLowLevel();
                // The notification is updated here only if checkLowLevel left the charge state
                // unchanged.
                if (this.service.notificationVisible && oldChargeState == this.service.chargeState)
                    this.service.updateNotification();
            } else this.service.checkLowLevel();

            if (needRefresh)
                this.service.scheduleRefresh();
        }

        lastStatus = status;
    }
}
