/*
 * Runs the app end to end once: it sets a sticky battery broadcast from system properties, opens
 * the dashboard, creates the service the dashboard asked for and rebroadcasts so both receive the
 * state. It then prints the notification and dashboard texts and saves a PNG of the dialog; native
 * graphics mode makes drawing produce real pixels for that image.
 */
package com.talnezo.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start: Robolectric stands in for the device and Android. Run by the README's start command,
 * not by a plain test run: mvn -B test -Dtest=Launch -Dbattery.level=15 -Dbattery.plugged=0
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Integer.getInteger reads JVM system properties and falls back to the default when a
        // property is unset or not a number: unplugged and level 50.
        final int plugged = Integer.getInteger("battery.plugged", 0);
        // the device's battery state
        final Intent battery = Battery.changed(Integer.getInteger("battery.level", 50), plugged, plugged == 0
                ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendStickyBroadcast(battery);

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // what Android does on startService
        final Intent started = shadowOf(app).getNextStartedService();
        // create() runs the service's onCreate on the intent the dashboard started.
        final BatteryNotifierService service = Robolectric.buildService(BatteryNotifierService.class, started).create().get();
        // the device reports its battery again, now to the running service too
        app.sendStickyBroadcast(battery);
        // Delivers the queued broadcasts; without it the notification would not reflect this
        // battery state yet.
        shadowOf(Looper.getMainLooper()).idle();

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + Battery.title(notification) + " / " + Battery.text(notification));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Status: " + ((TextView) dialog.findViewById(R.id.status_text)).getText());

        final View view = dialog.getWindow().getDecorView();
        // Uses the decor view's laid-out size; the dialog has to be shown already, since
        // createBitmap rejects a zero width or height.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/dashboard.png");
    }
}
