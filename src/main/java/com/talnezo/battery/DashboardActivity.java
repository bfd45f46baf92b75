/*
 * Serves as the dashboard screen. On creation it checks the stored version stamp and re-enables
 * the start receiver when start_at_boot is on. Each resume silences any alert sound, starts the
 * service if enabled, and shows the status dialog.
 */
package com.talnezo.battery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.seldalor.ui.StatusDialog;

public class DashboardActivity extends Activity {

    private StatusDialog statusDialog;
    private SharedPreferences preferences;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getBaseContext();

        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        BatteryUtils.checkVersionStamp(context, preferences);

        boolean startAtBoot = preferences.getBoolean("start_at_boot", true);
        // This only ever enables the receiver; it is never disabled here.
        if (startAtBoot) {
            BootCompletedReceiver.setReceiverEnabled(true, context);
        }
    }

    protected Dialog onCreateDialog(int id) {
        // The created dialog is kept so that onPause and onResume can pause and resume it.
        return statusDialog = new StatusDialog(this);
    }

    protected void onPause() {
        // This relies on onResume having already created the dialog through showDialog.
        statusDialog.pause();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        BatteryNotifierService.stopAlertSound();

        BatteryNotifierService.startIfEnabled(this, true);

        // showDialog creates the dialog through onCreateDialog on first use, so statusDialog is
        // set before resume is called.
        showDialog(1);
        statusDialog.resume();
    }

}
