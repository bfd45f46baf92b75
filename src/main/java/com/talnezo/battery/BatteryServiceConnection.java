/*
 * Connects the platform's binding callbacks to the notifier service's icon-provider field. On
 * connect, it asks the current provider to hide its icon if that provider is the one
 * getIconService(false) returns. It then wraps the new binder with IconServiceStub and sends icon
 * settings to it. On disconnect it calls bindIconService(null).
 */
package com.talnezo.battery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.seldalor.icons.IconServiceStub;

class BatteryServiceConnection implements ServiceConnection {
    final BatteryNotifierService service;

    BatteryServiceConnection(BatteryNotifierService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (this.service.iconService != null && this.service.iconService == this.service.getIconService(false)) {
            try {
                this.service.iconService.hideIcon();
            } catch (RemoteException e) {
                // A failed hide is only logged, so the new provider is still installed below.
                Log.e(BatteryNotifierService.logTag, "", e);
            }
        }
        this.service.iconService = IconServiceStub.asInterface(binder);
        this.service.updateIconSettings(this.service.iconService, true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.v(BatteryNotifierService.logTag, "onServiceDisconnected" + name);
        this.service.bindIconService(null);
    }
}
