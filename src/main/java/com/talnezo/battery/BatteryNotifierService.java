/*
 * Runs as a background service that follows the battery through four states (1 normal, 2 low, 3
 * charging, 4 full) and reflects each one in a status icon and notification, repeating sound and
 * vibration alerts, and alarms. onCreate loads every setting through updateSettings with a null
 * key, binds an add-on icon service or falls back to the built-in ForegroundNotifier, and
 * registers the battery and screen receivers. setBatteryState is the hub: on a change or a forced
 * refresh it shows or hides the notification, plays alerts subject to the mute time and a minimum
 * gap, and schedules or cancels the repeating alarm. updateNotification fills the single shared
 * notificationState and hands it to the icon service. Preference edits arrive through
 * onSharedPreferenceChanged and re-apply only the affected settings. The static instance is set
 * during onCreate and cleared first in onDestroy, and the static ringtonePlayer is shared by all
 * alerts.
 */
package com.talnezo.battery;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.talnezo.battery.messages.DefaultNotificationText;
import com.talnezo.battery.messages.LocalizedNotificationText;
import com.talnezo.battery.messages.NotificationTextFormatter;
import com.seldalor.icons.IconService;
import com.seldalor.util.DurationFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

public class BatteryNotifierService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Constants
	 */
	static final String logTag = BatteryNotifierService.class.getSimpleName();
	/**
	 * Full class name that isServiceRunning compares against the class names of running services.
	 */
	static final String className = BatteryNotifierService.class.getName();
	/**
	 * Candidate paths for the charge counter; findChargeCounterFile takes the first one that
	 * exists and is readable.
	 */
	public static final String[] CHARGE_COUNTER_FILES = new String[] {
			"/sys/class/power_supply/battery/charge_counter" };

	/**
	 * Besides stopping the service, records service_started as false so that startIfEnabled will
	 * not start it again.
	 */
	public static void disableService(final Context context) {
		context.stopService(new Intent(context, BatteryNotifierService.class));

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("service_started", false).commit();
	}

	/**
	 * Records service_started as true so that startIfEnabled keeps starting the service later.
	 */
	public static void enableService(final Context context) {
		context.startService(new Intent(context, BatteryNotifierService.class));

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("service_started", true).commit();
	}

	/**
	 * Returns null when no candidate path exists or is readable, so callers must treat null as "no
	 * counter available".
	 */
	public static File findChargeCounterFile() {
		for (final String path : CHARGE_COUNTER_FILES) {
			final File file = new File(path);
			if (file.exists() && file.canRead()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Reads at most buffer.length bytes in one call and parses them as a trimmed decimal integer.
	 * Returns -1 when nothing is read, the file cannot be opened, or the text is not a number; the
	 * stream is closed in every case once it has been opened.
	 */
	public static int readChargeCounter(final File f, final byte[] buffer) {
		try {
			final FileInputStream inputStream = new FileInputStream(f);
			try {
				if (inputStream.read(buffer) > 0) {
					return Integer.parseInt(new String(buffer).trim(), 10);
				}
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			Log.e(logTag, "readBatteryChargeFromFile error", e);
		}
		return -1;
	}

	/**
	 * Looked up reflectively once per class load and left null when the method is not found, in
	 * which case onCreate assumes the screen is on.
	 */
	protected static Method isScreenOnMethod;

	/**
	 * Shared by every alert across instances; playAlert creates it lazily, and stopAlertSound and
	 * cancelAlarm stop it.
	 */
	static AsyncPlayer ringtonePlayer;

	static {
		try {
			isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
		} catch (final Exception e) {
			isScreenOnMethod = null;
		}
	}

	/**
	 * Volatile so that other threads see the current service, or null once onDestroy has started.
	 */
	private volatile static BatteryNotifierService instance;

	public static BatteryNotifierService getInstance() {
		return instance;
	}

	/**
	 * Checks only the in-process instance pointer, whereas isServiceRunning asks ActivityManager
	 * about the service's running state.
	 */
	public static boolean isRunning() {
		return instance != null;
	}

	public static boolean isServiceRunning(final Context context) {
		final ActivityManager manager = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		for (final ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(
					BatteryNotifierService.className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The key parameters pick the preferences for one kind of alert, so the low and full alerts
	 * share this code. Vibration and sound are decided independently: vibration plays the pattern
	 * once (repeat index -1), and sound plays only when the chosen ringer mode is not silent and a
	 * ringtone URI is set.
	 */
	public static void playAlert(final String soundModeKey,
			final String vibroModeKey, final String vibroPatternKey,
			final String ringtoneKey, final String loopKey,
			final SharedPreferences preferences, final Context context) {
		final AudioManager audioManager = (AudioManager) context
				.getSystemService(AUDIO_SERVICE);

		// vibration
		if (BatteryUtils.shouldVibrate(vibroModeKey, preferences, audioManager)) {
			final Vibrator vibrator = (Vibrator) context
					.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(BatteryUtils.getVibratePattern(vibroPatternKey,
					preferences), -1);
		}

		// sound
		final int ringerMode = BatteryUtils.getRingerModeValue(soundModeKey,
				preferences, audioManager);
		if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
			final Uri notificationUri = BatteryUtils.getNotificationUri(
					ringtoneKey, preferences);

			// This compares references, so only the shared Uri.EMPTY constant counts as "no
			// ringtone".
			if (notificationUri != Uri.EMPTY) {
				if (BatteryNotifierService.ringtonePlayer == null) {
					BatteryNotifierService.ringtonePlayer = new AsyncPlayer(
							logTag);
				}
				int streamType;
				// In vibrate ringer mode the sound goes to the alarm stream; otherwise it goes to
				// the notification stream.
				if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					streamType = AudioManager.STREAM_ALARM;
				} else {
					streamType = AudioManager.STREAM_NOTIFICATION;
				}
				boolean isLooping = false;
				// A null loop key means the sound plays once.
				if (loopKey != null) {
					isLooping = preferences.getBoolean(loopKey, false);
				}
				ringtonePlayer.play(context, notificationUri, isLooping,
						streamType);
			}
		}

	}

	public static void playFullChargeAlert(final SharedPreferences preferences,
			final Context context) {
		playAlert("full_charge_sound_mode", "full_charge_vibro_mode",
				"full_charge_vibro_pattern", "full_charge_ringtone",
				"loop_full_battery", preferences, context);
	}

	public static void playLowChargeAlert(final SharedPreferences preferences,
			final Context context) {
		playAlert("sound_mode", "vibro_mode", "low_charge_vibro_pattern",
				"alert_ringtone", "loop_low_battery", preferences, context);
	}

	/**
	 * service_started defaults to true, so the service starts when nothing has been stored yet. It
	 * is started only when ActivityManager does not already list it, and the toast appears only in
	 * that case.
	 */
	public static void startIfEnabled(final Context context,
			final boolean showMessage) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("service_started", true)) {
			if (!BatteryNotifierService.isServiceRunning(context)) {
				BatteryNotifierService.enableService(context);
				if (showMessage) {
					Toast.makeText(context, R.string.service_started,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public static void stopAlertSound() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
		}
	}

	/**
	 * Instance Fields
	 */
	final BatteryStatusReceiver batteryReceiver = new BatteryStatusReceiver(
			this);
	/**
	 * Last known battery percentage; 0 means not yet known, and setLowBatteryLevel skips
	 * re-evaluation in that case.
	 */
	int batteryLevel;
	/**
	 * Broadcast to AlarmReceiver for the current repeating alarm; null whenever alarmType is 0.
	 */
	PendingIntent alarmIntent;
	/**
	 * 0 means no alarm is scheduled; otherwise it is 2 or 4, the state the alarm repeats for.
	 */
	int alarmType;
	boolean alwaysShowNotification;
	AlarmManager alarmManager;
	boolean receiversRegistered;
	boolean flashlightFullBattery;
	boolean flashlightLowBattery;
	boolean loopFullBattery;
	boolean loopLowBattery;
	/**
	 * Wall-clock millis before which alerts are not played and the first alarm is not fired; 0
	 * means not muted.
	 */
	long mutedUntilTime;
	String[] healthNames;
	/**
	 * Passed to the text formatter for the low and normal states; reset to 0 in onDestroy.
	 */
	int batteryOffset;
	/**
	 * Passed to the text formatter for the charging and full states; reset to 0 in onDestroy.
	 */
	int chargeOffset;
	/**
	 * Starts at 0, which matches none of the four states, so the first setBatteryState call always
	 * counts as a change.
	 */
	int chargeState;
	/**
	 * Millis between repeating full-charge alarms. A value of 0 or less schedules no alarm and
	 * makes setBatteryState use 600000 ms as the minimum gap between played alerts.
	 */
	long fullAlertInterval;
	/**
	 * Time of the last plug-in; 0 means unknown, which hides the elapsed-time text and stops the
	 * minute refresh when the unplug time is also 0.
	 */
	long lastPlugTime;
	long lastFullAlertTime;
	long lastLowAlertTime;
	long lastUnplugTime;
	long lowAlertInterval;
	/**
	 * True between showNotification and hideNotification; several settings only redraw while it is
	 * set.
	 */
	boolean notificationVisible;
	/**
	 * One content object reused for every state, so each state must set or reset the fields it
	 * depends on.
	 */
	final NotificationContent notificationState = new NotificationContent();
	IconService iconService;

	/**
	 * While false, scheduleRefresh posts no minute refresh.
	 */
	boolean screenOn;

	SharedPreferences preferences;
	/** when true, showed notifications contains temperature */
	boolean showTemperature;
	/** when true, temperature should formatted as Fahrenheit */
	boolean useFahrenheit;
	/** cached formatted temperature string */
	String temperatureText;
	/** health name passed to the notification text formatter */
	String healthText;
	/** battery voltage passed to the notification text formatter */
	int voltage;

	/**
	 * Created on the thread that builds the service; it runs refreshRunnable one minute after
	 * scheduleRefresh posts it.
	 */
	final Handler handler = new Handler();

	public long getLastPlugTime() {
		return this.lastPlugTime;
	}

	public long getLastUnplugTime() {
		return lastUnplugTime;
	}

	/**
	 * plugged source
	 */
	int plugSource;

	/** built-in icon service, used when no add-on service is bound */
	IconService defaultIconService;

	final BroadcastReceiver screenOnReceiver = new ScreenOnReceiver(this);

	final BroadcastReceiver screenOffReceiver = new ScreenOffReceiver(this);

	/** current charge state */
	public int getState() {
		return chargeState;
	}

	/** built-in icon service, created on demand */
	public IconService getIconService(final boolean create) {
		if (defaultIconService == null && create) {
			defaultIconService = new ForegroundNotifier(this);
		}
		return defaultIconService;
	}

	final ServiceConnection iconServiceConnection = new BatteryServiceConnection(
			this);
	/**
	 * Cleared by updateNotification.
	 */
	boolean iconUpdatePending;
	/**
	 * 0 means no custom full threshold; updateSettings sets it only when the full notification or
	 * full light is enabled.
	 */
	int customFullPercent;
	NotificationTextFormatter textFormatter;
	int lowBatteryLevel;

	final Runnable refreshRunnable = new RefreshRunnable(this);
	/**
	 * Null when the counter file is turned off in settings or none of the candidates is readable.
	 */
	File chargeCounterFile;

	/**
	 * Returns null, so clients cannot bind to this service.
	 */
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * Picks normal or low by comparing batteryLevel with lowBatteryLevel, which setLowBatteryLevel
	 * receives from low_battery_level. A threshold of 0 disables the low state. Example: threshold
	 * 15 gives low at level 15 and normal at 16.
	 */
	void checkLowLevel() {
		// setBatteryState is called with refresh false, so nothing happens unless the state
		// actually changes.
		if (this.batteryLevel > lowBatteryLevel || lowBatteryLevel == 0) {
			setBatteryState(1, false);
		} else {
			setBatteryState(2, false);
		}
	}

	/**
	 * A new threshold is stored only when it differs. It re-evaluates the state only once a level
	 * is known, so while charging or full the threshold is stored without any effect until the
	 * state changes again.
	 */
	void setLowBatteryLevel(int value) {
		if (lowBatteryLevel != value) {
			this.lowBatteryLevel = value;
			// neither charging nor full
			if (batteryLevel > 0 && chargeState != 3
					&& chargeState != 4) {
				checkLowLevel();
			}
		}
	}

	/**
	 * The order matters: settings are loaded before the icon service is bound, and updateSettings
	 * then sees iconService as null and skips pushing icon options, which bindIconService does
	 * instead. With chargeState still 0, the refreshState and setLowBatteryLevel calls inside it
	 * change nothing.
	 */
	@Override
	public void onCreate() {
		Log.i(logTag, "onCreate");
		final Context context = getBaseContext();

		alarmManager = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);
		healthNames = context.getResources().getStringArray(R.array.healthArray);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		screenOn = true;
		// A null key makes updateSettings load every setting.
		updateSettings(preferences, null);
		bindIconService(preferences.getString("icons_addon_service_intent",
				null));

		batteryReceiver.resetState();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// status soon after it is registered.
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		instance = this;
		preferences.registerOnSharedPreferenceChangeListener(this);

		// screen state; assumed on when it cannot be determined
		boolean isScreenOn = true;
		if (isScreenOnMethod != null) {
			try {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				// Any reflection failure is ignored and leaves the screen assumed on.
				isScreenOn = (Boolean) isScreenOnMethod.invoke(powerManager);
			} catch (Exception ex) {
				// nothing
			}
		}
		// screenOn follows the screen state; scheduleRefresh only posts refreshes while it is true.
		screenOn = isScreenOn;

		registerScreenReceivers(true);
	}

	/**
	 * The instance is cleared first so that isRunning reports false during teardown. Only an
	 * add-on icon service is unbound, and an unbind failure is logged rather than aborting
	 * teardown. The alarm, the sound, the pending refresh and the icon are then removed, and the
	 * plug times and offsets are reset.
	 */
	@Override
	public void onDestroy() {
		Log.i(logTag, "onDestroy");

		instance = null;
		try {
			if (iconService != null && iconService != getIconService(false)) {
				unbindService(iconServiceConnection);
			}
		} catch (RuntimeException e) {
			Log.e(logTag, "", e);
		}
		handler.removeCallbacks(refreshRunnable);

		unregisterReceiver(batteryReceiver);
		preferences.unregisterOnSharedPreferenceChangeListener(this);

		registerScreenReceivers(false);

		cancelAlarm();

		hideNotification();

		lastPlugTime = 0;
		lastUnplugTime = 0;

		chargeOffset = 0;
		batteryOffset = 0;
	}

	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, String key) {
		updateSettings(sharedPreferences, key);
	}

	/**
	 * Synchronized together with cancelAlarm, because both update alarmType and alarmIntent. Only
	 * types 2 and 4 have an interval, and any other type simply clears the alarm. Example: with an
	 * interval of 600000 and a mute until now+1800000, the first alarm is at now+1800000 and then
	 * repeats roughly every 10 minutes.
	 */
	synchronized void scheduleAlarm(final int type, final boolean vibrate) {
		if (alarmType > 0) {
			alarmManager.cancel(alarmIntent);
		}

		final long alertInterval;
		switch (type) {
		case 2:
			alertInterval = this.lowAlertInterval;
			break;
		case 4:
			alertInterval = this.fullAlertInterval;
			break;
		default:
			alarmType = 0;
			alarmIntent = null;
			return;
		}

		if (alertInterval > 0) {
			final Context baseContext = getBaseContext();
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for AlarmReceiver with
			// request code 0 instead of reusing it.
			alarmIntent = PendingIntent.getBroadcast(baseContext, 0, new Intent(
					baseContext, AlarmReceiver.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			alarmType = type;
			final long firstAlarmTime = mutedUntilTime > 0 ? Math.max(
					System.currentTimeMillis() + alertInterval, mutedUntilTime)
					: System.currentTimeMillis() + alertInterval;
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					firstAlarmTime, alertInterval, alarmIntent);
		} else {
			alarmType = 0;
			alarmIntent = null;
			// When no alarm is scheduled, the vibrate argument also decides whether a playing
			// sound is stopped; only the muted_until_time update passes true.
			if (vibrate && ringtonePlayer != null) {
				ringtonePlayer.stop();
			}
		}
	}

	/**
	 * A null key re-reads everything in the final branch; a specific key runs only its own branch.
	 * The first four keys are handled alone and never reach the final branch.
	 */
	void updateSettings(final SharedPreferences preferences, final String key) {
		Log.v(BatteryNotifierService.logTag,
				"Updating values from settings... key=" + key);
		if ("sound_mode".equals(key) || "vibro_mode".equals(key)) {
			// A low sound or vibration mode changed while the battery is low: the current sound
			// stops, and the repeating alarm starts if none is running or is cancelled if alerts
			// are now off.
			if (chargeState == 2) {
				stopAlertSound();
				if (BatteryUtils.shouldNotify("sound_mode", "vibro_mode",
						"alert_ringtone", preferences)) {
					if (alarmType == 0) {
						scheduleAlarm(2, false);
					}
				} else {
					cancelAlarm();
				}
			}
		} else if ("full_charge_sound_mode".equals(key)
				|| "full_charge_vibro_mode".equals(key)) {
			if (chargeState == 4) {
				stopAlertSound();
				// A refresh of the full state re-applies the new modes to the notification and the
				// alarm.
				setBatteryState(4, true);
			}
		} else if ("dont_notify_full_charge_if_usb".equals(key)) {
			if (this.chargeState == 4) {
				// The USB exception only matters when the battery is full while plugged into USB.
				if (this.plugSource == BatteryManager.BATTERY_PLUGGED_USB) {
					setBatteryState(4, true);
				}
			}
		} else if ("icons_addon_service_intent".equals(key)) {
			final String addonIntentString = preferences.getString(
					"icons_addon_service_intent", null);
			// The ticker is cleared so that the icon service bound next receives no ticker text
			// when it redraws.
			notificationState.tickerText = null;
			bindIconService(addonIntentString);
		} else {
			final Resources resources = getResources();
			if (key == null || "notify_full_battery".equals(key)
					|| "flashlight_full_battery".equals(key)
					|| "use_custom_full_charge_percent".equals(key)
					|| "custom_full_charge_percent".equals(key)) {
				final boolean notifyFullBattery = preferences.getBoolean(
						"notify_full_battery",
						resources
								.getBoolean(R.bool.default_notify_full_battery));
				flashlightFullBattery = preferences
						.getBoolean(
								"flashlight_full_battery",
								resources
										.getBoolean(R.bool.default_flashlight_full_battery));

				// Example: with the full notification on, the custom option on and a stored value
				// of 90, the threshold is 90; if both the notification and the light are off, or
				// the option is off, it is 0.
				customFullPercent = (notifyFullBattery || flashlightFullBattery)
						&& preferences.getBoolean("use_custom_full_charge_percent", false)
						? preferences.getInt(
						"custom_full_charge_percent",
						resources
								.getInteger(R.integer.default_custom_full_charge_percent))
						: 0;

				// When this runs for a setting change rather than at start, the state is
				// re-evaluated at once. While charging, level 92 against a threshold of 90 becomes
				// full, and a full state that no longer meets the threshold falls back to
				// charging.
				if (key != null) {
					final int batteryStatus = batteryReceiver.lastStatus;
					if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
						if (customFullPercent > 0
								&& batteryLevel >= customFullPercent) {
							setBatteryState(4, true);
						} else if (chargeState == 4) {
							setBatteryState(3, true);
						}
					} else {
						if (chargeState == 4) {
							setBatteryState(4, true);
						}
					}
				}
			}

			if (key == null || "always_show_notification".equals(key)) {
				alwaysShowNotification = preferences
						.getBoolean(
								"always_show_notification",
								resources
										.getBoolean(R.bool.default_always_show_notification));

				// The current state is forced through again so that the notification is shown or
				// hidden, and the minute refresh is re-planned.
				if (key != null) {
					setBatteryState(chargeState, true);
					scheduleRefresh();
				}
			}
			if (key == null || "show_charge_icon".equals(key)) {
				showChargeIcon = preferences.getBoolean("show_charge_icon",
						resources.getBoolean(R.bool.default_show_smiley_charging_icon));
				if (key != null && notificationVisible) {
					if (this.chargeState == 3) {
						updateNotification();
					}
				}
			}

			if (key == null || "show_smiley_charged_icon".equals(key)) {
				showSmileyChargedIcon = preferences.getBoolean("show_smiley_charged_icon",
						resources.getBoolean(R.bool.default_show_smiley_charged_icon));
				if (key != null && notificationVisible) {
					if (this.chargeState == 4) {
						updateNotification();
					}
				}
			}

			if (key == null || "status_icon_font".equals(key)
					|| "use_black_bg_icons".equals(key)
					|| "use_old_green_icons".equals(key)
					|| "red_icon_level".equals(key)
					|| "orange_icon_level".equals(key)
					|| "blue_icon_level".equals(key)
					|| "hide_notification_content_icon".equals(key)) {
				// Appearance options are pushed to the icon service first and then redrawn if a
				// notification is visible.
				if (iconService != null) {
					updateIconSettings(iconService, false);
				}
				if (key != null && notificationVisible) {
					updateNotification();
				}
			}
			// Applied through setLowBatteryLevel, so a new threshold immediately re-evaluates normal
			// or low.
			if (key == null || "low_battery_level".equals(key)) {
				setLowBatteryLevel(preferences.getInt(
								"low_battery_level",
								resources.getInteger(R.integer.default_low_level)
				));
			}
			if (key == null || "flashlight_low_battery".equals(key)) {
				flashlightLowBattery = preferences
						.getBoolean(
								"flashlight_low_battery",
								resources
										.getBoolean(R.bool.default_flashlight_low_battery));
			}
			if (key == null || "loop_low_battery".equals(key)) {
				// A sound already playing for the low state is stopped when its loop setting
				// changes.
				if (this.chargeState == 2) {
					stopAlertSound();
				}
				loopLowBattery = preferences.getBoolean("loop_low_battery",
						false);
			}
			if (key == null || "loop_full_battery".equals(key)) {
				if (this.chargeState == 4) {
					stopAlertSound();
				}
				loopFullBattery = preferences.getBoolean("loop_full_battery",
						false);
			}
			// The stored string is parsed as an integer and used as milliseconds, falling back to
			// a resource default when absent. A value that is not a number is logged and keeps the
			// previous interval; refreshState re-applies it only if the battery is currently low.
			if (key == null || "alert_interval".equals(key)) {
				try {
					String trimmedValue = preferences.getString("alert_interval", null);
					lowAlertInterval = Integer.parseInt(trimmedValue != null ? trimmedValue
							: resources.getString(R.string.default_alert_interval));
					refreshState(2);
				} catch (NumberFormatException e) {
					Log.w(logTag, "Illegal low charge alert interval", e);
				}
			}

			if (key == null || "full_charge_alert_interval".equals(key)) {
				try {
					final String trimmedValue = preferences.getString(
							"full_charge_alert_interval",
							null);
					fullAlertInterval = Integer
							.parseInt(trimmedValue != null ? trimmedValue
									: resources
											.getString(R.string.default_full_charge_alert_interval));
					refreshState(4);
				} catch (NumberFormatException e) {
					Log.w(logTag, "Illegal full charge alert interval", e);
				}
			}
			// An existing alarm is rescheduled so that its first firing respects the new mute
			// time.
			if (key == null || "muted_until_time".equals(key)) {
				mutedUntilTime = preferences.getLong("muted_until_time", 0);
				if (alarmType > 0) {
					scheduleAlarm(alarmType, true);
				}
			}
			if (key == null || "show_temperature".equals(key)
					|| "use_fahrenheit".equals(key)) {
				showTemperature = preferences.getBoolean("show_temperature",
						resources.getBoolean(R.bool.default_show_temperature));
				useFahrenheit = preferences.getBoolean("use_fahrenheit", false);

				// Clearing the cached text forces updateNotification to reformat the temperature
				// with the new unit.
				temperatureText = null;

				// The formatter is chosen here once per change and used by every later
				// updateNotification call.
				textFormatter = showTemperature
						? new LocalizedNotificationText(resources)
						: new DefaultNotificationText(resources);

				if (key != null && notificationVisible) {
					updateNotification();
				}
			}
			if (key == null || "use_charge_counter_file".equals(key)) {
				boolean useFile = preferences
						.getBoolean(
								"use_charge_counter_file",
								resources
										.getBoolean(R.bool.default_use_charge_counter_file));
				if (useFile) {
					chargeCounterFile = findChargeCounterFile();
				} else {
					chargeCounterFile = null;
				}
			}
		}
	}

	/**
	 * Options are read from preferences and pushed to the current iconService. A RemoteException
	 * leaves any options already sent in place and skips the rest. The font option goes only to
	 * the built-in service, parsed in base 10 with "0" as the default. With force, a visible
	 * notification is redrawn.
	 */
	void updateIconSettings(final IconService iconService, final boolean force) {

		final Resources resources = getResources();

		final int red = preferences.getInt("red_icon_level",
				resources.getInteger(R.integer.default_red_level));
		final int orange = preferences.getInt("orange_icon_level",
				resources.getInteger(R.integer.default_orange_level));
		final int blue = preferences.getInt("blue_icon_level",
				resources.getInteger(R.integer.default_blue_level));

		final boolean hideNotificationContentIcon = preferences
				.getBoolean(
						"hide_notification_content_icon",
						resources
								.getBoolean(R.bool.default_hide_notification_content_icon));

		try {
			this.iconService.setIntOption("red_icon_level", red);
			this.iconService.setIntOption("orange_icon_level", orange);
			this.iconService.setIntOption("blue_icon_level", blue);
			this.iconService.setBooleanOption("hide_notification_content_icon",
					hideNotificationContentIcon);

			if (this.iconService == getIconService(false)) {
				// these options are intended only for default icon
				final int font = Integer.parseInt(
						preferences.getString("status_icon_font", "0"), 10);
				this.iconService.setIntOption("status_icon_font", font);
			}
		} catch (final RemoteException e) {
			Log.e(logTag, "Can't pass options into icon service", e);
		}

		if (force && notificationVisible) {
			updateNotification();
		}
	}

	/**
	 * The flag keeps the pair from being registered or unregistered twice; unregistering a
	 * receiver that is not registered throws IllegalArgumentException.
	 */
	void registerScreenReceivers(boolean enabled) {
		if (enabled) {
			if (!receiversRegistered) {
				receiversRegistered = true;
				registerReceiver(screenOnReceiver, new IntentFilter(
						Intent.ACTION_SCREEN_ON));
				registerReceiver(screenOffReceiver, new IntentFilter(
						Intent.ACTION_SCREEN_OFF));
			}
		} else {
			if (receiversRegistered) {
				unregisterReceiver(screenOnReceiver);
				unregisterReceiver(screenOffReceiver);
				receiversRegistered = false;
			}
		}
	}

	/**
	 * Hides and releases the current service first, unbinding it only if it is an add-on. On a
	 * successful bind this method leaves iconService null and returns true. When there is no
	 * action, no intent can be built or the bind fails, the built-in service is used and its
	 * settings are pushed with a forced redraw.
	 */
	boolean bindIconService(final String actionName) {
		boolean isBound = false;
		if (iconService != null) {
			try {
				iconService.hideIcon();
				if (iconService != getIconService(false)) {
					unbindService(iconServiceConnection);
				}
			} catch (final RemoteException e) {
				Log.w(logTag, "", e);
			}
			iconService = null;
		}
		if (actionName != null) {
			final Intent actionIntent = BatteryUtils.buildComponentIntent(actionName);
			if (actionIntent != null) {
				// api version at first
				actionIntent.putExtra("api.version", 3);
				// then sender package name
				actionIntent.putExtra("sender.package", getPackageName());
				actionIntent.putExtra("content.intent",
						DashboardActivity.class.getName());
				if (bindService(actionIntent, iconServiceConnection,
						BIND_AUTO_CREATE)) {
					isBound = true;
				}
			}
		}

		if (!isBound) {
			iconService = getIconService(true);
			updateIconSettings(iconService, true);
		}
		return isBound;
	}

	/**
	 * Any pending refresh is removed first, so at most one is ever queued. A new one-minute
	 * refresh is posted only while the screen is on, the notification is visible and a plug or
	 * unplug time is known.
	 */
	void scheduleRefresh() {
		handler.removeCallbacks(refreshRunnable);
		if (screenOn && notificationVisible) {
			if (lastUnplugTime > 0 || lastPlugTime > 0) {
				handler.postDelayed(refreshRunnable, DateUtils.MINUTE_IN_MILLIS);
			}
		}
	}

	/**
	 * Re-applies the current state only if it equals the given status; this is used after an alert
	 * interval changes.
	 */
	void refreshState(final int status) {
		if (chargeState == status) {
			setBatteryState(chargeState, true);
		}
	}

	/**
	 * Does work only on a real change or a forced refresh. On a change it records the time in
	 * notificationState.when and cancels the alarm and sound before the new state decides on its
	 * own alerts.
	 */
	void setBatteryState(final int newState, final boolean refresh) {
		final boolean stateChanged = chargeState != newState;
		if (stateChanged || refresh) {
			if (stateChanged) {
				chargeState = newState;
				notificationState.when = System.currentTimeMillis();
				cancelAlarm();
			}

			// Flags are reset on every pass so that lights or auto-cancel set for an earlier full
			// or low display do not carry over.
			notificationState.flags = Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONLY_ALERT_ONCE
					| Notification.FLAG_ONGOING_EVENT;

			switch (newState) {
				case 1: // normal
					if (alwaysShowNotification) {
						notificationState.tickerText = null;
						updateNotification();
					} else {
						hideNotification();
					}
					break;
				case 2: // low
					// The ticker and the one-off alert happen only on entering the low state,
					// while a refresh only re-plans the alarm. Example: with an interval of 0 the
					// minimum gap is 600000; after an alert at T, re-entering low at T+300000 is
					// suppressed, while at T+700000 it plays unless muted.
					if (stateChanged) {
						notificationState.tickerText = getString(R.string.low_battery_level_ticker);
						updateNotification();

						final long now = System.currentTimeMillis();
						if (now >= mutedUntilTime) {
							if (now < ((lowAlertInterval > 0 ? lowAlertInterval
									: 600000) + lastLowAlertTime)) {
								Log.d(BatteryNotifierService.logTag,
										"Low charge alert was suppressed: silentInterval="
												+ lowAlertInterval);
							} else if (!BatteryUtils.isAlertMuted(preferences, "mute_low_charge_alerts")) {
								lastLowAlertTime = now;
								playLowChargeAlert(preferences, this);
							}
						}
					}

					if (BatteryUtils.shouldNotify("sound_mode", "vibro_mode",
							"alert_ringtone", preferences)) {
						// scheduleAlarm cancels any earlier alarm itself, so repeated refreshes do
						// not stack alarms.
						scheduleAlarm(2, false);
					}

					break;
				case 4: { // full
					final Resources resources = getResources();
					boolean notifyFullBattery = preferences
							.getBoolean(
									"notify_full_battery",
									resources
											.getBoolean(R.bool.default_notify_full_battery));
					// Without always-show, the full notification becomes dismissible and
					// auto-cancelling: because & binds tighter than |, NO_CLEAR is removed and
					// AUTO_CANCEL is added.
					if (notifyFullBattery || alwaysShowNotification) {
						if (stateChanged || !notificationVisible) {
							notificationState.tickerText = getString(R.string.full_battery_level_ticker);
							if (!alwaysShowNotification) {
								notificationState.flags = notificationState.flags & ~Notification.FLAG_NO_CLEAR
										| Notification.FLAG_AUTO_CANCEL;
							}
							updateNotification();
						}

						// On USB with the exception enabled, the notification is still shown but
						// the alert and the alarm are skipped.
						if (notifyFullBattery && plugSource == BatteryManager.BATTERY_PLUGGED_USB) {
							boolean dontNotifyFullCharge = preferences.getBoolean(
									"dont_notify_full_charge_if_usb",
									resources.getBoolean(
											R.bool.default_dont_notify_full_charge_if_usb));
							if (dontNotifyFullCharge) {
								notifyFullBattery = false;
							}
						}

						if (notifyFullBattery) {
							final long now = System.currentTimeMillis();
							if (stateChanged && now >= mutedUntilTime) {
								if (now < ((fullAlertInterval > 0 ? fullAlertInterval
										: 600000) + lastFullAlertTime)) {
									Log.d(BatteryNotifierService.logTag,
											"Full charge alert was suppressed: silentInterval="
													+ fullAlertInterval);
								} else if (!BatteryUtils.isAlertMuted(preferences, "mute_full_charge_alerts")) {
									lastFullAlertTime = now;
									playFullChargeAlert(preferences, this);
								}
							}

							if (BatteryUtils.shouldNotify(
									"full_charge_sound_mode",
									"full_charge_vibro_mode",
									"full_charge_ringtone", preferences)) {
								scheduleAlarm(4, false);
							}
						}
					} else {
						hideNotification();
					}
					// Covers both the full alert being off and the USB exception, so no
					// full-charge alarm keeps repeating.
					if (!notifyFullBattery
							&& alarmType == 4) {
						cancelAlarm();
					}
					break;
				}
				case 3: // charging
					if (alwaysShowNotification) {
						notificationState.tickerText = null;
						updateNotification();
					} else {
						hideNotification();
					}
					// Charging never alerts, so any remaining alarm is cancelled even on a forced
					// refresh.
					if (alarmType > 0) {
						cancelAlarm();
					}
					break;
			}
		}
	}

	/**
	 * Stops the ringtone even when no alarm is scheduled, so it also silences alerts played
	 * directly from setBatteryState.
	 */
	synchronized void cancelAlarm() {
		if (alarmType > 0) {
			alarmManager.cancel(alarmIntent);
			alarmType = 0;
			alarmIntent = null;
		}
		if (BatteryNotifierService.ringtonePlayer != null) {
			BatteryNotifierService.ringtonePlayer.stop();
		}
	}

	private void hideNotification() {
		// The flag is cleared before the remote call, so the service treats the icon as hidden
		// even if that call fails.
		notificationVisible = false;

		final IconService bindedService = iconService;
		if (bindedService != null) {
			try {
				bindedService.hideIcon();
			} catch (RemoteException e) {
				Log.e(logTag, "hideNotification", e);
			}
		}
	}

	boolean showChargeIcon;
	boolean showSmileyChargedIcon;

	private void showNotification(final NotificationContent notificationInfo) {
		notificationVisible = true;

		final IconService bindedService = iconService;

		if (bindedService != null) {
			try {
				bindedService.showIcon(batteryLevel, chargeState, notificationInfo.iconType,
						notificationInfo.tickerText, notificationInfo.title,
						notificationInfo.text, 0L, notificationInfo.flags,
						notificationInfo.ledColor, notificationInfo.ledOnMs,
						notificationInfo.ledOffMs);
			} catch (final RemoteException e) {
				Log.e(logTag, "showNotification", e);
			}
		}
	}

	/**
	 * Fills notificationState for the current state and passes it to showNotification. With
	 * chargeState 0 no case matches, and the previous content is shown again.
	 */
	void updateNotification() {
		iconUpdatePending = false;

		final Resources resources = getResources();

		final NotificationContent notification = notificationState;
		String temperature = temperatureText;
		if (temperature == null && showTemperature) {
			if (useFahrenheit) {
				// The temperature arrives in tenths of a degree: 315 gives 315/10 = 31.5 °C, or
				// 315 × 0.18 + 32 = 88.7 °F. The result is cached until a temperature setting
				// changes.
				final double fahrenheit = batteryReceiver.lastTemperature * 0.18 + 32.;
				temperature = resources.getString(R.string.formatFahrenheit, fahrenheit);
			} else {
				final double celsius = batteryReceiver.lastTemperature / 10.;
				temperature = resources.getString(R.string.formatCelsius, celsius);
			}
			temperatureText = temperature;
		}

		String text = null;
		switch (chargeState) {
			case 3: { // charging
				notification.iconType = showChargeIcon ? 1 : 0;
				if (lastPlugTime > 0) {
					text = DurationFormatter.format(resources, System.currentTimeMillis() - lastPlugTime);
				}
				textFormatter.formatCharging(notification, batteryLevel, temperature,
						voltage, healthText, text, chargeOffset);
				break;
			}
			case 4: { // full
				// The smiley icon types 2 and 3 are used only when the battery itself reports
				// FULL; a full state reached through the custom percent while still charging uses
				// icon type 0.
				notification.iconType = (batteryReceiver.lastStatus == BatteryManager.BATTERY_STATUS_FULL)
						? (showSmileyChargedIcon ? 2 : 3)
						: 0;

				if (flashlightFullBattery) {
					// Steady green light: 1 ms on and 0 off keeps the light on.
					notification.ledColor = Color.GREEN;
					notification.ledOnMs = 1;
					notification.ledOffMs = 0;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				} else {
					notification.ledColor = 0;
				}

				if (lastPlugTime > 0) {
					text = DurationFormatter.format(resources,
							System.currentTimeMillis() - lastPlugTime);
				}

				textFormatter.formatFull(notification, batteryLevel, temperature,
						voltage, healthText, text, chargeOffset);

				break;
			}
			case 2: { // low
				notification.iconType = 0;
				if (lastUnplugTime > 0) {
					text = DurationFormatter.format(resources,
							System.currentTimeMillis() - lastUnplugTime);
				}
				textFormatter.formatLowBattery(notification, batteryLevel, temperature,
						voltage, healthText, text, batteryOffset);

				if (flashlightLowBattery) {
					notification.ledColor = Color.RED;
					// Red light blinking on for 200 ms every 15 s while low.
					notification.ledOnMs = 200;
					notification.ledOffMs = 15000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				} else {
					notification.ledColor = 0;
				}
				break;
			}
			case 1: { // normal
				notification.iconType = 0;
				if (lastUnplugTime > 0) {
					text = DurationFormatter.format(resources,
							System.currentTimeMillis() - lastUnplugTime);
				}
				textFormatter.formatOkay(notification, batteryLevel, temperature,
						voltage, healthText, text, batteryOffset);
				break;
			}
		}
		showNotification(notification);
	}
}
