/*
 * Robolectric tests of the dashboard activity, the status dialog it opens and the boot receiver.
 * They check that opening the dashboard stamps the version, re-enables the boot receiver, requests
 * the service and shows its state; that a service switched off in preferences stays stopped; and
 * that boot starts the service only while start_at_boot is on.
 */
package com.talnezo.battery;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The dashboard with its status dialog, and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void dashboardStartsTheServiceAndShowsItsState() {
        final ComponentName boot = new ComponentName(app, BootCompletedReceiver.class);
        // Disabled first so the test can see the dashboard set it back to its default state.
        app.getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Sent before the activity exists so the dialog's receiver gets this sticky broadcast as
        // soon as it registers.
        app.sendStickyBroadcast(Battery.changed(55, 0, BATTERY_STATUS_DISCHARGING));
        Robolectric.buildActivity(DashboardActivity.class).setup();

        assertEquals(1, prefs.getInt("version_stamp", 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(boot));
        assertEquals("Service started", ShadowToast.getTextOfLatestToast());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView status = dialog.findViewById(R.id.status_text);
        // startService is only recorded, not run, so the dialog sees no service instance yet.
        assertEquals("Battery level: 55%\nService is stopped", status.getText().toString());

        // Android creates the started service; the battery reports again
        final ServiceController<BatteryNotifierService> service = Robolectric.buildService(
                BatteryNotifierService.class, shadowOf(app).getNextStartedService()).create();
        Battery.send(55, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level: 55%\nBattery is in use", status.getText().toString());

        Battery.send(56, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        // The previous charging broadcast recorded the plug; moving it 65 minutes back and
        // broadcasting again redraws the dialog with 65 minutes formatted as "1 h 5 min".
        service.get().lastPlugTime -= Duration.ofMinutes(65).toMillis();
        Battery.send(56, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING);
        assertEquals("Battery level: 56%\nBattery is charging\nPlugged in for 1 h 5 min", status.getText().toString());

        dialog.findViewById(R.id.settings_button).performClick();
        // The button only starts SettingsActivity; the shadow records the intent instead of
        // launching it.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void stoppedServiceIsNotStartedAgain() {
        // With service_started stored as false, startIfEnabled must neither start the service nor
        // show the toast even when called with true.
        prefs.edit().putBoolean("service_started", false).commit();
        BatteryNotifierService.startIfEnabled(app, true);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsTheServiceWhenStartAtBootIsOn() {
        // The first boot runs with default preferences, under which start at boot is on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BatteryNotifierService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("start_at_boot", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumed the earlier start, so null here means the second boot
        // started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
