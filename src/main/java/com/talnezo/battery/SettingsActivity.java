/*
 * Runs the preferences screen. onCreate inflates the settings XML, fills summaries, seeds default
 * ringtone values and wires click listeners. onResume re-seeds ringtones, subscribes to preference
 * changes, refreshes the service start/stop entry and enables the icon-level options according to
 * the selected icon add-on's metadata. Interval, mode, pattern and font changes recompute every
 * summary, and the boot toggle enables or disables the boot receiver. The change listener lives
 * from onResume to onPause, and the plus-one preference is connected from onStart to onStop.
 */
package com.talnezo.battery;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.seldalor.preference.PlusOnePreference;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Example: value "1" shows the always summary and "2" the never summary. Any other value
     * formats mode_summary with the label of the entry currently chosen.
     */
    private void updateModeSummary(ListPreference preference) {
        final String value = preference.getValue();
        // mode "1" is always, mode "2" is never
        preference.setSummary(String.valueOf(1).equals(value) ?
                getString(R.string.mode_always_summary) : String.valueOf(2).equals(value) ?
                getString(R.string.mode_never_summary) : getString(R.string.mode_summary, preference.getEntry())
        );
    }

    private void updateRingtoneSummary(Preference preference, String uri) {
        // A null URI, or one equal to the system default notification sound, shows the default
        // label. An empty string shows the silent label, and a URI for which no ringtone is found
        // clears the summary.
        if (uri != null && (Settings.System.DEFAULT_NOTIFICATION_URI == null || !uri.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString()))) {
            if (uri.length() == 0) {
                preference.setSummary(R.string.alert_ringtone_is_silent);
            } else {
                final Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
                if (ringtone != null) {
                    preference.setSummary(ringtone.getTitle(this));
                } else {
                    preference.setSummary(null);
                }
            }
        } else {
            preference.setSummary(R.string.alert_ringtone_is_default);
        }
    }

    protected void updateSummaries() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        String sharedPreferenceValue;
        ListPreference listPreference;
        Preference preference;

        listPreference = (ListPreference) preferenceScreen.findPreference("alert_interval");
        // An interval of "0" shows the never text; any other value shows the chosen entry's label.
        sharedPreferenceValue = sharedPreferences.getString("alert_interval", "0");
        listPreference.setSummary(sharedPreferenceValue.equals("0") ? getString(R.string.low_charge_alert_interval_never) :
                getString(R.string.alert_interval_summary, listPreference.getEntry()));

        listPreference = (ListPreference) preferenceScreen.findPreference("vibro_mode");
        updateModeSummary(listPreference);

        listPreference = (ListPreference) preferenceScreen.findPreference("sound_mode");
        updateModeSummary(listPreference);
        // The ringtone entry is disabled when the sound mode is "2", the never mode; the
        // full-charge pair below follows the same rule.
        final boolean lowChargeSoundEnabled = !String.valueOf(2).equals(listPreference.getValue());
        preference = findPreference("alert_ringtone");
        preference.setEnabled(lowChargeSoundEnabled);

        listPreference = (ListPreference) preferenceScreen.findPreference("full_charge_alert_interval");
        sharedPreferenceValue = sharedPreferences.getString("full_charge_alert_interval", "0");
        listPreference.setSummary(sharedPreferenceValue.equals("0") ? getString(R.string.full_charge_alert_interval_never) :
                getString(R.string.full_charge_alert_interval_summary, listPreference.getEntry()));

        listPreference = (ListPreference) preferenceScreen.findPreference("full_charge_vibro_mode");
        updateModeSummary(listPreference);

        listPreference = (ListPreference) preferenceScreen.findPreference("full_charge_sound_mode");
        updateModeSummary(listPreference);
        final boolean fullChargeSoundEnabled = !String.valueOf(2).equals(listPreference.getValue());
        preference = findPreference("full_charge_ringtone");
        preference.setEnabled(fullChargeSoundEnabled);

        listPreference = (ListPreference) preferenceScreen.findPreference("status_icon_font");
        // The font entry simply shows the label of the chosen font.
        listPreference.setSummary(listPreference.getEntry());
    }

    Preference serviceOptionsPreference, serviceStatePreference;

    /**
     * Sets the start/stop title and summary from whether the service is running. The options entry
     * and, if updateLayout is set, the layout are updated only when that summary actually changed.
     * onResume passes false and toggleService passes true.
     */
    void updateServiceState(boolean updateLayout) {
        final boolean started = BatteryNotifierService.isServiceRunning(this);
        serviceStatePreference.setTitle(started ? R.string.stop_service : R.string.start_service);
        final String summary = getString(started ? R.string.service_is_running : R.string.service_is_stopped);
        serviceStatePreference.setSummary(summary);
        if (!summary.equals(serviceOptionsPreference.getSummary())) {
            serviceOptionsPreference.setSummary(summary);
            if (updateLayout) onContentChanged();
        }
    }

    /**
     * Fills both ringtone summaries from the stored values, then writes the system default
     * notification URI for any ringtone key not yet stored. Because the summaries are computed
     * before the write, an unset key shows the default label.
     */
    protected void initRingtoneDefaults() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        Preference preference;

        preference = preferenceScreen.findPreference("alert_ringtone");
        final String alertUri = sharedPreferences.getString("alert_ringtone", null);
        updateRingtoneSummary(preference, alertUri);

        preference = preferenceScreen.findPreference("full_charge_ringtone");
        final String fullChargeUri = sharedPreferences.getString("full_charge_ringtone", null);
        updateRingtoneSummary(preference, fullChargeUri);

        if (alertUri == null || fullChargeUri == null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (alertUri == null)
                editor.putString("alert_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            if (fullChargeUri == null)
                editor.putString("full_charge_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            editor.commit();
        }
    }

    /**
     * Picks stop or start from the current running state, shows the matching toast, then refreshes
     * the service entry with a layout update.
     */
    void toggleService() {
        final int message;
        if (BatteryNotifierService.isServiceRunning(this)) {
            BatteryNotifierService.disableService(this);
            message = R.string.service_stopped;
        } else {
            BatteryNotifierService.enableService(this);
            message = R.string.service_started;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        updateServiceState(true);
    }

    private PlusOnePreference plusOnePreference;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Summaries are filled here once, because the change listener that keeps them current is
        // only registered in onResume.
        updateSummaries();
        initRingtoneDefaults();

        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        serviceOptionsPreference = preferenceScreen.findPreference("service_options");

        serviceStatePreference = preferenceScreen.findPreference("service_state");
        serviceStatePreference.setOnPreferenceClickListener(new SettingsItemClickListener(this));

        Preference preference = preferenceScreen.findPreference("about");
        preference.setOnPreferenceClickListener(new AboutClickListener(this));
        try {
            preference.setSummary(getString(
                    R.string.about_summary, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SettingsActivity.class.getSimpleName(), "", e);
        }

        // The advanced category is removed when no charge counter file is found, and is left alone
        // if the screen lacks it.
        preference = preferenceScreen.findPreference("advanced_category");
        if (preference != null) {
            if (null == BatteryNotifierService.findChargeCounterFile()) {
                preferenceScreen.removePreference(preference);
            }
        }

        PreferenceCategory prefCatHelp = (PreferenceCategory) preferenceScreen
                .findPreference("helpCategory");

        // Find the plus one button from the resources.
        plusOnePreference = (PlusOnePreference) prefCatHelp
                .findPreference("plusOneButton");

        // Set the URL to +1.
        plusOnePreference.setUrl("https://play.google.com/store/apps/details?id=com.talnezo.battery");

        // RateMe
        preference = preferenceScreen.findPreference("rate_us");
        preference.setOnPreferenceClickListener(new MarketClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so preference edits are only
        // handled while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ringtone defaults are re-seeded on every resume, not only at creation.
        initRingtoneDefaults();

        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        updateServiceState(false);

        // With an icon add-on selected, the colour-level options are enabled only if its metadata
        // contains use-color-level-options, and the charge icon only if it contains
        // use-smile-charge-options. Without an add-on, all four options are enabled.
        if (sharedPreferences.getString("icons_addon_service_intent", null) != null) {
            sharedPreferences.getString("icons_addon_title", null);
            final String addonMetadata = sharedPreferences.getString("icons_addon_metadata", "");

            boolean useColorLevel = addonMetadata.contains("use-color-level-options");
            preferenceScreen.findPreference("blue_icon_level").setEnabled(useColorLevel);
            preferenceScreen.findPreference("orange_icon_level").setEnabled(useColorLevel);
            preferenceScreen.findPreference("red_icon_level").setEnabled(useColorLevel);

            final boolean showChargeIcon = addonMetadata.contains("use-smile-charge-options");
            preferenceScreen.findPreference("show_charge_icon").setEnabled(showChargeIcon);
        } else {
            final String[] statusIconEntryValues = getResources().getStringArray(R.array.status_bar_text_entries);
            // The stored font value is parsed as a number and used as an index into
            // status_bar_text_entries, so it must be a valid numeric index.
            int statusIconFont = Integer.parseInt(sharedPreferences.getString("status_icon_font", "0"));
            String statusIconEntry = statusIconEntryValues[statusIconFont];
            preferenceScreen.findPreference("blue_icon_level").setEnabled(true);
            preferenceScreen.findPreference("orange_icon_level").setEnabled(true);
            preferenceScreen.findPreference("red_icon_level").setEnabled(true);
            preferenceScreen.findPreference("show_charge_icon").setEnabled(true);
        }

        plusOnePreference.refreshButton(null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any of these keys recomputes every summary, not just the one for the changed key.
        if ("alert_interval".equals(key) ||
                "full_charge_alert_interval".equals(key) ||
                "vibro_mode".equals(key) ||
                "sound_mode".equals(key) ||
                "full_charge_vibro_mode".equals(key) ||
                "full_charge_sound_mode".equals(key) ||
                "low_charge_vibro_pattern".equals(key) ||
                "full_charge_vibro_pattern".equals(key) ||
                "status_icon_font".equals(key))
            updateSummaries();
        else if ("start_at_boot".equals(key)) {
            // A missing start_at_boot value counts as enabled.
            final boolean enabled = sharedPreferences.getBoolean("start_at_boot", true);
            BootCompletedReceiver.setReceiverEnabled(enabled, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        plusOnePreference.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        plusOnePreference.disconnect();
    }

}
