/*
 * Test helpers that play the device's battery: changed builds an ACTION_BATTERY_CHANGED intent
 * with fixed health, temperature and voltage, send broadcasts it sticky and runs the main looper
 * so receivers have handled it on return, and title and text read back a notification's shown
 * strings.
 */
package com.talnezo.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/** The device's side in tests: its battery broadcasts. */
final class Battery {

    static Intent changed(int level, int plugged, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4150);
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        // Broadcasts are delivered on the main looper; without idling, assertions would run before
        // any receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(int level, int plugged, int status) {
        send(changed(level, plugged, status));
    }

    static String title(Notification notification) {
        // String.valueOf turns a missing extra into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
