/*
 * Robolectric tests of BatteryNotifierService driven by broadcasts from Battery. Each test writes
 * its preferences first and then calls start, so settings read on create are in place; tearDown
 * destroys the service. Assertions read the last foreground notification and the shadow vibrator
 * and alarm manager to check titles, texts, icons, lights, vibration patterns and the repeating
 * alert alarm.
 */
package com.talnezo.battery;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** The battery monitor service and its alerts, driven by battery broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<BatteryNotifierService> controller;
    private BatteryNotifierService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private void start() {
        // create() runs onCreate only; no start command is delivered.
        controller = Robolectric.buildService(BatteryNotifierService.class).create();
        service = controller.get();
    }

    private Notification shown() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void lowBatteryShowsAlertsAndRepeatsByAlarm() {
        // These preferences make the low alert vibrate with the long pattern checked below.
        prefs.edit().putString("vibro_mode", "1").putString("low_charge_vibro_pattern", "long").commit();
        start();
        Battery.send(10, 0, BATTERY_STATUS_DISCHARGING);

        assertEquals("Battery level is low: 10%", Battery.title(shown()));
        assertEquals("Only 10% left, connect the charger", Battery.text(shown()));
        // A low level draws from the red table in the default round font.
        assertEquals(R.drawable.status_red_round, shown().icon);
        assertEquals(Color.RED, shown().ledARGB);
        assertArrayEquals(new long[] {0, 50, 200, 100, 50, 200, 100, 50, 200, 300}, vibrator().getPattern());
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The repeat alarm fires every 600,000 ms, ten minutes.
        assertEquals(600000, alarm.interval);

        // Changed before the alarm fires, to show the repeat rereads the pattern preference
        // instead of reusing the first one.
        prefs.edit().putString("low_charge_vibro_pattern", "short").commit();
        alarms().fireAlarm(alarm);
        // fireAlarm sends the alarm's broadcast; idling delivers it to AlarmReceiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new long[] {0, 100}, vibrator().getPattern());
    }

    @Test
    public void alarmRepeatsNothingWithoutServiceOrWhileMuted() {
        prefs.edit().putString("vibro_mode", "1").commit();
        // With no service created yet the receiver has to return without alerting.
        new AlarmReceiver().onReceive(app, new Intent());
        assertFalse(vibrator().isVibrating());

        start();
        final long mutedUntil = System.currentTimeMillis() + 3600000;
        // A mute ending an hour from now; the alert on the next low broadcast has to stay silent.
        prefs.edit().putLong("muted_until_time", mutedUntil).commit();
        Battery.send(10, 0, BATTERY_STATUS_DISCHARGING);
        assertFalse(vibrator().isVibrating());
        // the first repeat waits for the end of the mute
        assertEquals(mutedUntil, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Called during the mute, so the mutedUntilTime check returns early.
        new AlarmReceiver().onReceive(app, new Intent());
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void lowAlertIsSuppressedWithinTheIntervalOfThePreviousOne() {
        prefs.edit().putString("vibro_mode", "1").commit();
        start();
        Battery.send(10, 0, BATTERY_STATUS_DISCHARGING);
        assertTrue(vibrator().isVibrating());

        // Rising to 50% ends the low state, so the next low reading is a fresh entry into it.
        Battery.send(50, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level: 50%", Battery.title(shown()));
        // Clears the recorded vibration so the assertion below sees only what the 12% broadcast
        // did.
        ShadowVibrator.reset();
        Battery.send(12, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level is low: 12%", Battery.title(shown()));
        // The re-entry at 12% still shows the low notification, but no alert plays because the
        // previous one falls within the alert interval.
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void fullChargeShowsAlertsAndRepeatsByAlarm() {
        prefs.edit().putString("full_charge_vibro_mode", "1").putBoolean("flashlight_full_battery", true).commit();
        start();
        Battery.send(100, BATTERY_PLUGGED_AC, BATTERY_STATUS_FULL);
        // a steady green light
        assertEquals(Color.GREEN, shown().ledARGB);
        assertEquals(1, shown().ledOnMS);

        assertEquals("Battery is charged: 100%", Battery.title(shown()));
        assertEquals("Charged to 100%, unplug the charger", Battery.text(shown()));
        // Reported full by the battery, so the charged battery icon replaces the level icon.
        assertEquals(R.drawable.battery_charged, shown().icon);
        assertArrayEquals(new long[] {0, 50, 200, 100}, vibrator().getPattern());
        // The full-charge repeat is every 1,800,000 ms, thirty minutes, unlike the low alert's
        // ten.
        assertEquals(1800000, alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void fullChargeOnUsbIsShownWithoutAlert() {
        // USB rather than AC with dont_notify_full_charge_if_usb on: the notification still shows
        // full, but no vibration and no alarm follow.
        prefs.edit().putString("full_charge_vibro_mode", "1").putBoolean("dont_notify_full_charge_if_usb", true).commit();
        start();
        Battery.send(100, BATTERY_PLUGGED_USB, BATTERY_STATUS_FULL);

        assertEquals("Battery is charged: 100%", Battery.title(shown()));
        assertFalse(vibrator().isVibrating());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void chargingCountsFromPlugAndRefreshesEachMinute() {
        start();
        Battery.send(40, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level: 40%", Battery.title(shown()));
        // At 40% while discharging the icon comes from the blue table.
        assertEquals(R.drawable.status_blue_round, shown().icon);

        Battery.send(40, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        assertEquals("Battery is charging: 40%", Battery.title(shown()));
        // While charging, the charging smiley replaces the level icon.
        assertEquals(R.drawable.smiley_36px_34, shown().icon);
        assertEquals("40%, plugged in 0 min ago at 40%", Battery.text(shown()));

        // Backdates the plug by 65 minutes; idling one minute runs the minute refresh, which
        // redraws the text with "1 h 5 min".
        service.lastPlugTime -= Duration.ofMinutes(65).toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("40%, plugged in 1 h 5 min ago at 40%", Battery.text(shown()));

        // Unplugging starts the unplug count at zero and switches the text to the unplug form.
        Battery.send(45, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level: 45%", Battery.title(shown()));
        assertEquals("45%, unplugged 0 min ago at 45%", Battery.text(shown()));
    }

    @Test
    public void customFullPercentCountsAsFullWhileCharging() {
        // 92 is past the custom 90% threshold, so charging there counts as full (state 4); 85 is
        // below it and counts as charging (state 3).
        prefs.edit().putBoolean("use_custom_full_charge_percent", true).putInt("custom_full_charge_percent", 90).commit();
        start();
        Battery.send(92, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        assertEquals(4, service.getState());
        assertEquals("Battery is charged: 92%", Battery.title(shown()));
        // not reported full by the battery: the level icon stays
        assertEquals(R.drawable.status_normal_round, shown().icon);

        Battery.send(85, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        assertEquals(3, service.getState());

        // full with no plug is normal; a health code past the names reads as unknown
        Battery.send(Battery.changed(100, 0, BATTERY_STATUS_FULL).putExtra(BatteryManager.EXTRA_HEALTH, 9));
        assertEquals(1, service.getState());
        assertEquals("Health: unknown", Battery.text(shown()));
    }

    @Test
    public void screenOffDefersRedrawsUntilScreenOn() {
        prefs.edit().putBoolean("show_temperature", true).commit();
        start();
        Battery.send(50, 0, BATTERY_STATUS_DISCHARGING);
        // 305 tenths of a degree gives 30.5 °C.
        assertEquals("Battery level: 50% (30.5 °C)", Battery.title(shown()));
        assertEquals("Voltage: 4150 mV, health: good", Battery.text(shown()));

        // With the screen off the 32.0 °C broadcast must not redraw, so the title keeps 30.5 °C.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Battery.send(Battery.changed(50, 0, BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 320));
        assertEquals("Battery level: 50% (30.5 °C)", Battery.title(shown()));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on redraws from the deferred reading: 320 tenths gives 32.0 °C.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battery level: 50% (32.0 °C)", Battery.title(shown()));
    }

    @Test
    public void settingsChangedWhileRunningApplyAtOnce() {
        start();
        Battery.send(50, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level: 50%", Battery.title(shown()));

        // Applied without a new broadcast: the commit alone reclassifies 50% as low and schedules
        // one repeat alarm.
        prefs.edit().putInt("low_battery_level", 60).commit();
        assertEquals("Battery level is low: 50%", Battery.title(shown()));
        assertEquals(1, alarms().getScheduledAlarms().size());

        // An interval of 0 removes the repeating alarm.
        prefs.edit().putString("alert_interval", "0").commit();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        prefs.edit().putBoolean("show_temperature", true).putBoolean("use_fahrenheit", true).commit();
        // 30.5 °C in Fahrenheit: 30.5 × 9 / 5 + 32 = 86.9.
        assertEquals("Battery level is low: 50% (86.9 °F)", Battery.title(shown()));

        // Font index 1 selects the square column of the tables.
        prefs.edit().putString("status_icon_font", "1").commit();
        assertEquals(R.drawable.status_blue_square, shown().icon);

        // Low level 0 returns the state to normal, and with always_show_notification off the
        // normal state drops the foreground notification.
        prefs.edit().putInt("low_battery_level", 0).putBoolean("always_show_notification", false).commit();
        assertEquals(1, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void levelIsReadFromTheChargeCounterFile() throws Exception {
        final File file = File.createTempFile("charge_counter", "");
        final String kernelFile = BatteryNotifierService.CHARGE_COUNTER_FILES[0];
        // The path array is static and shared with later tests, so the first entry is pointed at a
        // temp file here and restored in finally.
        BatteryNotifierService.CHARGE_COUNTER_FILES[0] = file.getPath();
        try {
            try (FileWriter writer = new FileWriter(file)) {
                writer.write("42\n");
            }
            prefs.edit().putBoolean("use_charge_counter_file", true).commit();
            start();
            // The file's 42 wins over the broadcast's 80 while use_charge_counter_file is on.
            Battery.send(80, 0, BATTERY_STATUS_DISCHARGING);
            assertEquals("Battery level: 42%", Battery.title(shown()));

            // nothing read: the broadcast level
            new FileWriter(file).close();
            Battery.send(81, 0, BATTERY_STATUS_DISCHARGING);
            assertEquals("Battery level: 81%", Battery.title(shown()));
        } finally {
            BatteryNotifierService.CHARGE_COUNTER_FILES[0] = kernelFile;
            file.delete();
        }
        // With the path restored, no candidate file exists in this environment, so the lookup
        // gives null.
        assertNull(BatteryNotifierService.findChargeCounterFile());
    }
}
