package com.talnezo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOffReceiver extends BroadcastReceiver {
    final BatteryNotifierService service;

    ScreenOffReceiver(BatteryNotifierService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the screen is off, updates are deferred and the pending one-minute refresh loop is
        // cancelled.
        this.service.screenOn = false;
        this.service.handler.removeCallbacks(this.service.refreshRunnable);
    }
}
