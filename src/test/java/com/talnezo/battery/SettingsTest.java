/*
 * Drives SettingsActivity in Robolectric: open builds and resumes it, and helpers look items up by
 * key, click them and run the main looper. Tests then check summaries, toasts, recorded activity
 * and service starts, and stored preferences. State is shared through the default preferences, the
 * Robolectric shadows of the application and activity manager, and the fields that open sets.
 * Tests that need stored values or a swapped counter file set them before open.
 */
package com.talnezo.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.plus.PlusClient;
import com.seldalor.preference.PlusOnePreference;
import com.seldalor.preference.SeekBarPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

/** The settings screen, its items and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so a test can drive the activity's lifecycle after open, as the +1 test does with pause
     * and stop.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Builds the activity and runs it to resumed. Every helper below reads activity, so open must
     * come first, and any stored value a test depends on is written before it.
     */
    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    private Preference find(String key) {
        return activity.getPreferenceScreen().findPreference(key);
    }

    private void click(String key) {
        find(key).performClick(activity.getPreferenceScreen());
        // Running the main looper lets posted work such as dialogs and toasts happen before the
        // test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialogOf(String key) {
        // A DialogPreference only has a dialog while it is showing, so this is called after the
        // item was clicked.
        return (AlertDialog) ((DialogPreference) find(key)).getDialog();
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedData() {
        // Each call takes the next recorded start off the queue, so checks must follow the order
        // of the starts.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void screenShowsSummariesAndFollowsChanges() {
        open();
        // These summaries come from values nothing has stored yet. The advanced category is absent
        // here, while the add-on test below shows it once an add-on and a counter file are set.
        assertEquals("Every 10 minutes", find("alert_interval").getSummary());
        assertEquals("Every 30 minutes", find("full_charge_alert_interval").getSummary());
        assertEquals("As the ringer volume", find("sound_mode").getSummary());
        assertEquals("Round", find("status_icon_font").getSummary());
        assertEquals("Default notification sound", find("alert_ringtone").getSummary());
        assertEquals("Version 1.0", find("about").getSummary());
        assertNull(find("advanced_category"));

        // as the user picks them
        ((ListPreference) find("sound_mode")).setValue("2");
        ((ListPreference) find("vibro_mode")).setValue("1");
        ((ListPreference) find("alert_interval")).setValue("0");
        // Sound mode 2 reads Never and disables the ringtone choice, and an interval of 0 means
        // the low alert plays once.
        assertEquals("Never", find("sound_mode").getSummary());
        assertEquals("Always", find("vibro_mode").getSummary());
        assertEquals("Low alert plays once", find("alert_interval").getSummary());
        assertFalse(find("alert_ringtone").isEnabled());

        // Writing the setting while the screen is open is enough to disable the boot receiver
        // component.
        prefs.edit().putBoolean("start_at_boot", false).commit();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class)));
    }

    @Test
    public void serviceItemStartsAndStopsTheService() {
        open();
        // With no running services reported, the first click starts the service, shows a toast and
        // records it as started.
        click("service_state");
        assertEquals("Service started", ShadowToast.getTextOfLatestToast());
        assertEquals(BatteryNotifierService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("service_started", false));

        // Faking a running service in the activity manager makes the next click stop it instead.
        // The faked list is not cleared afterwards, and the options item still reads as running.
        final ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BatteryNotifierService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        click("service_state");
        assertEquals("Service stopped", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.getBoolean("service_started", true));
        assertEquals("Service is running", find("service_options").getSummary());
    }

    @Test
    public void aboutAndStoreLinks() {
        open();
        click("about");
        final AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.about_message), shadowOf(about).getMessage());
        // The neutral button of the about dialog opens the project site.
        press(about, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://project-site.example", nextStartedData());

        click("rate_us");
        assertEquals("market://details?id=com.talnezo.battery", nextStartedData());

        // With this check on, Robolectric throws ActivityNotFoundException for an intent that no
        // activity resolves, so the second click reaches the no-store dialog.
        shadowOf(app).checkActivities(true);
        click("rate_us");
        assertEquals("No app store is installed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void faqAndPromoDialogsShowTheirTexts() {
        open();
        click("faq");
        final TextView faq = dialogOf("faq").findViewById(R.id.faq_content);
        assertTrue(faq.getText().toString().startsWith("Why is there always an icon"));
        // The FAQ dialog's negative button opens the blog, and below, the promo dialog's positive
        // button opens the pro version's store page.
        press(dialogOf("faq"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://blog.example", nextStartedData());

        click("promo");
        final TextView promo = dialogOf("promo").findViewById(R.id.content);
        final Spanned text = (Spanned) promo.getText();
        // The promo text carries exactly one link.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        press(dialogOf("promo"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.talnezo.batterypro", nextStartedData());
    }

    @Test
    public void plusOneButtonIsConnectedWhileStarted() throws Exception {
        open();
        final PlusOnePreference plusOne = (PlusOnePreference) find("plusOneButton");
        assertEquals(R.layout.plus_one_preference, plusOne.getLayoutResource());
        // With a null convert view, getView inflates the item's layout, whose +1 button comes from
        // the stub.
        final Button button = plusOne.getView(null, activity.getListView()).findViewById(R.id.plusOneButton);
        assertEquals("+1", button.getText().toString());

        // The client field is private, so reflection reads it. The stub connects and disconnects
        // at once, so no wait is needed before each check.
        final Field client = PlusOnePreference.class.getDeclaredField("plusClient");
        client.setAccessible(true);
        assertTrue(((PlusClient) client.get(plusOne)).isConnected());
        controller.pause().stop();
        assertFalse(((PlusClient) client.get(plusOne)).isConnected());
    }

    @Test
    public void iconOptionsFollowAddonAndCounterFile() throws Exception {
        final File file = File.createTempFile("charge_counter", "");
        // The counter file paths are a shared static array. The first entry is swapped for an
        // empty temp file and restored in finally right after the screen is built, so other tests
        // see the original path.
        final String kernelFile = BatteryNotifierService.CHARGE_COUNTER_FILES[0];
        BatteryNotifierService.CHARGE_COUNTER_FILES[0] = file.getPath();
        // Add-on values are stored before open because the screen reads them while it is built.
        prefs.edit().putString("icons_addon_service_intent", "com.example.icons/com.example.icons.IconAddon")
                .putString("icons_addon_metadata", "use-color-level-options").commit();
        try {
            open();
        } finally {
            BatteryNotifierService.CHARGE_COUNTER_FILES[0] = kernelFile;
            file.delete();
        }
        assertNotNull(find("advanced_category"));
        // The add-on metadata enables the colour level item, while the charge icon item is
        // disabled.
        assertTrue(find("red_icon_level").isEnabled());
        assertFalse(find("show_charge_icon").isEnabled());
    }

    @Test
    public void valueDialogClampsAndPersistsTheValue() {
        // Stored before open so the screen is built with the custom full charge option on.
        prefs.edit().putBoolean("use_custom_full_charge_percent", true).commit();
        open();
        click("custom_full_charge_percent");
        final AlertDialog dialog = dialogOf("custom_full_charge_percent");
        final SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // The bar holds an offset from 50: max 50 covers 50 to 100, progress 40 stands for 90, and
        // progress 5 shows and stores 55.
        assertEquals(50, bar.getMax());
        assertEquals(40, bar.getProgress());
        bar.setProgress(5);
        assertEquals("55%", ((TextView) dialog.findViewById(R.id.seekbar_value_text)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(55, prefs.getInt("custom_full_charge_percent", 0));
        assertEquals("At 55%", find("custom_full_charge_percent").getSummary());

        // a value that the change listener rejects is neither stored nor kept for the next dialog
        find("custom_full_charge_percent").setOnPreferenceChangeListener((preference, value) -> false);
        // Progress 20, that is 70%, is refused: the stored value stays 55 and the reopened bar is
        // back at 5.
        click("custom_full_charge_percent");
        dialogOf("custom_full_charge_percent").<SeekBar>findViewById(R.id.seek_bar).setProgress(20);
        press(dialogOf("custom_full_charge_percent"), DialogInterface.BUTTON_POSITIVE);
        click("custom_full_charge_percent");
        assertEquals(5, dialogOf("custom_full_charge_percent").<SeekBar>findViewById(R.id.seek_bar).getProgress());
        assertEquals(55, prefs.getInt("custom_full_charge_percent", 0));

        final SeekBarPreference low = (SeekBarPreference) find("low_battery_level");
        // A value of 60 is expected to be shown as 50%, and 0 reads as Never.
        low.setValue(60);
        assertEquals("At 50% and below", low.getSummary());
        low.setValue(0);
        assertEquals("Never", low.getSummary());
    }
}
