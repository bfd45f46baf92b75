/*
 * Shows a text summary built from the latest battery broadcast and the running
 * BatteryNotifierService, if any. resume registers the receiver, which rebuilds the text on every
 * broadcast, and each resume needs a matching pause, since unregistering a receiver that is not
 * registered throws. ACTION_BATTERY_CHANGED is sticky, so registering delivers the last broadcast
 * at once and the text fills in right after resume.
 */
package com.seldalor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.seldalor.util.DurationFormatter;
import com.talnezo.battery.BatteryNotifierService;
import com.talnezo.battery.R;
import com.talnezo.battery.SettingsActivity;

/**
 * The dashboard: battery level, the service's charge state and the time since plug or unplug,
 * refreshed by each ACTION_BATTERY_CHANGED between resume() and pause(); its button opens the
 * settings.
 */
public class StatusDialog extends Dialog implements View.OnClickListener {

	private final Activity activity;
	private final TextView statusText;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			update(intent);
		}
	};

	public StatusDialog(final Activity activity) {
		super(activity);
		this.activity = activity;
		setTitle(R.string.app_name);
		setContentView(R.layout.status_dialog);
		statusText = (TextView) findViewById(R.id.status_text);
		findViewById(R.id.settings_button).setOnClickListener(this);
	}

	public void resume() {
		activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public void pause() {
		activity.unregisterReceiver(batteryReceiver);
	}

	void update(final Intent intent) {
		final Resources resources = activity.getResources();
		// Level as a percentage of the reported scale: level 45 of scale 50 gives 45 * 100 / 50 =
		// 90; multiplying first keeps integer division from truncating to 0.
		final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
				/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		final StringBuilder text = new StringBuilder(resources.getString(R.string.status_level, level));
		final BatteryNotifierService service = BatteryNotifierService.getInstance();
		// A null instance reads as a stopped service and no state or duration is shown.
		if (service == null) {
			text.append('\n').append(resources.getString(R.string.service_is_stopped));
		} else {
			// 3 charging and 4 full count from the plug, 1 normal and 2 low from the unplug
			final int state = service.getState();
			// The state indexes R.array.charge_states directly, so that array needs a label at
			// every state value the service returns.
			text.append('\n').append(resources.getStringArray(R.array.charge_states)[state]);
			final long since = state >= 3 ? service.getLastPlugTime() : service.getLastUnplugTime();
			// A time of zero or less means no plug or unplug has been recorded, and the duration
			// line is left out.
			if (since > 0) {
				text.append('\n').append(resources.getString(
						state >= 3 ? R.string.status_plugged_for : R.string.status_unplugged_for,
						DurationFormatter.format(resources, System.currentTimeMillis() - since)));
			}
		}
		statusText.setText(text);
	}

	@Override
	public void onClick(final View view) {
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}
}
