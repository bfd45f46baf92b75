/*
 * Marks the screen as on and, if the notification is visible, redraws it. With a plug or unplug
 * timer running it also restarts the periodic refresh; otherwise it redraws only when an update
 * was deferred.
 */
package com.talnezo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOnReceiver extends BroadcastReceiver {
    final BatteryNotifierService service;

    ScreenOnReceiver(BatteryNotifierService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.service.screenOn = true;

        if (!this.service.notificationVisible)
            return;

        if (this.service.lastPlugTime > 0 || this.service.lastUnplugTime > 0) {
            this.service.updateNotification();
            this.service.scheduleRefresh();
        } else if (this.service.iconUpdatePending)
            this.service.updateNotification();
    }
}
