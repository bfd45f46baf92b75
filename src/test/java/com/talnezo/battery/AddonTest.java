/*
 * Robolectric tests for binding an icon add-on: a preference names the add-on component, the test
 * registers AddonBinder for it, and battery broadcasts must reach the add-on instead of a
 * foreground notification. A second test covers an add-on that cannot be bound, and checks
 * asInterface with a local binder and with null.
 */
package com.talnezo.battery;

import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.seldalor.icons.IconService;
import com.seldalor.icons.IconServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** An icon add-on bound through its binder, and the fallback to the built-in notifier. */
@RunWith(RobolectricTestRunner.class)
public class AddonTest {

    /**
     * Has to match the component string stored in the icons_addon_service_intent preference in
     * setUp.
     */
    private static final ComponentName ADDON = new ComponentName("com.example.icons", "com.example.icons.IconAddon");

    /** The add-on's side of the binder: it reads each call as the proxy writes it. */
    static class AddonBinder extends Binder {
        final List<Integer> calls = new ArrayList<>();
        String title;
        int level;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws SecurityException if the proxy wrote a different token, which fails the test.
            data.enforceInterface(IconServiceStub.DESCRIPTOR);
            calls.add(code);
            if (code == IconServiceStub.TRANSACTION_showIcon) {
                // Reads in the proxy's write order: level, charge state, icon type, ticker text,
                // then the title; the later fields stay unread.
                level = data.readInt();
                data.readInt();
                data.readInt();
                data.readString();
                title = data.readString();
            }
            // Without this header the proxy's readException would misread the reply.
            reply.writeNoException();
            return true;
        }
    }

    private Application app;
    private ServiceController<BatteryNotifierService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the preference is written before the service reads it on
        // create.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("icons_addon_service_intent", "com.example.icons/com.example.icons.IconAddon").commit();
    }

    @After
    public void tearDown() {
        // Every test assigns controller, so this stops the service between tests.
        controller.destroy();
    }

    @Test
    public void addonShowsTheIconUntilItDisconnects() {
        final AddonBinder addon = new AddonBinder();
        shadowOf(app).setComponentNameAndServiceForBindService(ADDON, addon);
        controller = Robolectric.buildService(BatteryNotifierService.class).create();
        final BatteryNotifierService service = controller.get();
        // Runs the pending bind callbacks so the service holds the add-on's binder before any
        // battery broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // An option call shows the service configured the add-on once connected.
        assertTrue(addon.calls.contains(IconServiceStub.TRANSACTION_setIntOption));

        Battery.send(10, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level is low: 10%", addon.title);
        assertEquals(10, addon.level);
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Simulates the add-on going away; the add-on's icon must be hidden and the same low state
        // must reappear as a built-in foreground notification.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(ADDON);
        assertEquals(IconServiceStub.TRANSACTION_hideIcon, (int) addon.calls.get(addon.calls.size() - 1));
        // The service's current icon service is once more the object in its iconService field.
        assertSame(service.getIconService(false), service.iconService);
        assertEquals("Battery level is low: 10%", Battery.title(shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void unbindableAddonFallsBackToTheBuiltInNotifier() {
        shadowOf(app).declareComponentUnbindable(ADDON);
        controller = Robolectric.buildService(BatteryNotifierService.class).create();
        Battery.send(50, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery level: 50%", Battery.title(shadowOf(controller.get()).getLastForegroundNotification()));

        // a binder of this process is used as it is
        final Binder local = new Binder();
        final IconService notifier = controller.get().getIconService(false);
        local.attachInterface(notifier, IconServiceStub.DESCRIPTOR);
        assertSame(notifier, IconServiceStub.asInterface(local));
        assertNull(IconServiceStub.asInterface(null));
    }
}
