/*
 * Drives the once-a-minute notification redraw so elapsed plug and unplug times stay current,
 * reading BatteryNotifierService's shared fields on the handler's thread.
 */
package com.talnezo.battery;

import android.text.format.DateUtils;

class RefreshRunnable implements Runnable {
    final BatteryNotifierService service;

    RefreshRunnable(BatteryNotifierService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Re-posts itself every minute while the notification is visible and a plug
        // or unplug time is tracked. Otherwise the loop ends.
        if (this.service.notificationVisible && (this.service.lastPlugTime > 0 || this.service.lastUnplugTime > 0)) {
            this.service.updateNotification();
            // Reposts the service's refreshRunnable field rather than this object.
            this.service.handler.postDelayed(this.service.refreshRunnable, DateUtils.MINUTE_IN_MILLIS);
        }
    }
}
