/*
 * Static helpers that turn stored preference strings and flags into alert behaviour: ringer mode,
 * vibration and its pattern, notification sound, quiet-hour muting, and an intent built from a
 * slash-separated component string. The getters read SharedPreferences on each call. The only
 * mutable shared state is versionStampChecked, which limits the version stamp comparison to one
 * run per process. checkVersionStamp resolves this package's info and passes it to
 * storeVersionStamp.
 */
package com.talnezo.battery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BatteryUtils {

	public static final String[] supportEmails = { "support@mail.example" };

	/**
	 * getVibratePattern returns these arrays as they are, so all callers share them.
	 */
	private static final long[] shortPattern = { 0, 100 };
	private static final long[] normalPattern = { 0, 50, 200, 100 };
	private static final long[] longPattern = { 0, 50, 200, 100, 50, 200, 100, 50, 200, 300 };
	private static final long[] extraLongPattern = { 0, 800, 200, 800, 200, 800 };
	private static final TimeZone timeZone = TimeZone.getDefault();

	private static final String modeNever = String.valueOf(2);

	private static boolean versionStampChecked = false;

	/**
	 * Values 0 to 2 map to fixed ringer modes, while 3 and 4 yield 1 or 0 from the current ringer
	 * mode. A non-numeric value is logged and, like any value outside 0 to 4, falls back to
	 * normal.
	 */
	public static int getRingerModeValue(String valueReference, SharedPreferences prefs, AudioManager audioManager) {
		try {
			switch (Integer.parseInt(prefs.getString(valueReference, "0"))) {
				case 0: return AudioManager.RINGER_MODE_NORMAL;
				case 1: return AudioManager.RINGER_MODE_VIBRATE;
				case 2: return AudioManager.RINGER_MODE_SILENT;
				case 3: return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? 1 : 0;
				case 4: return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? 1 : 0;
			}
		} catch (Exception ex) {
			Log.w(BatteryUtils.class.getSimpleName(), "", ex);
		}
		return AudioManager.RINGER_MODE_NORMAL;
	}

	public static Intent buildComponentIntent(String componentInfo) {

		// The limit of 3 keeps any further slashes in the item part, so "pkg/Cls/a/b" gives item
		// "a/b". With no slash there is no class and null is returned. "pkg/Cls/" gives an empty
		// item, which is sent as a null extra.
		String[] items = componentInfo.split("/", 3);
		String packageName = items[0];
		String className = items.length > 1 ? items[1] : null;
		if (packageName == null || className == null)
			return null;

		String itemId = null;
		if (items.length > 2) {
			String item = items[2];
			if (!"".equals(item))
				itemId = item;
		}
		return new Intent().setClassName(packageName, className).putExtra("addon.ItemId", itemId);
	}

	public static Uri getNotificationUri(String id, SharedPreferences prefs) {
		String value = prefs.getString(id, null);
		// A missing key gives the system default notification sound, and a stored empty string
		// gives Uri.EMPTY.
		return value != null ? value.length() > 0 ? Uri.parse(value) : Uri.EMPTY : Settings.System.DEFAULT_NOTIFICATION_URI;
	}

	public static void checkVersionStamp(Context context, SharedPreferences prefs) {

		PackageManager manager = context.getPackageManager();
		try {
			storeVersionStamp(manager.getPackageInfo(context.getPackageName(), 0), prefs);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(BatteryUtils.class.getSimpleName(), "", ex);
		}
	}

	public static void storeVersionStamp(PackageInfo packageInfo, SharedPreferences prefs) {

		if (!versionStampChecked) {

			int lastVersionStamp = prefs.getInt("version_stamp", 0);
			int currentVersionStamp = packageInfo.versionCode;

			// The stored stamp only moves up. The flag is set even when commit fails, so a failed
			// write is not retried in this process.
			if (currentVersionStamp > lastVersionStamp) {

				if (!prefs.edit().putInt("version_stamp", currentVersionStamp).commit())
					Log.w(BatteryUtils.class.getSimpleName(), "Maybe version stamp was NOT stored succesfully");
			}
			versionStampChecked = true;
		}
	}

	public static boolean isQuietHours(SharedPreferences prefs) {

		if (!prefs.getBoolean("quiet_hours_enabled", false)) {
			return false;
		}

		int start = prefs.getInt("quiet_hours_start", 0);
		int end = prefs.getInt("quiet_hours_end", 0);

		// Equal start and end count as no quiet period.
		if (start != end) {

			long time = System.currentTimeMillis();
			// Milliseconds since local midnight. For example, start 79,200,000 (22:00), end
			// 21,600,000 (06:00) and now 82,800,000 (23:00) take the wrapping branch and return
			// true.
			int now = (int) ((time + timeZone.getOffset(time)) % TimeUnit.DAYS.toMillis(1));

			if (end > start) {

				return now >= start && now < end;

			} else {

				// range wraps past midnight
				return now >= start || now < end;
			}
		}
		return false;
	}

	public static boolean isAlertMuted(SharedPreferences prefs, String muteKey) {
		// A missing mute key counts as true, so the alert is muted whenever quiet hours apply.
		return prefs.getBoolean(muteKey, true) && isQuietHours(prefs);
	}

	public static boolean shouldNotify(String soundModeKey, String vibroModeKey, String ringtoneKey, SharedPreferences prefs) {

		// Only a vibration mode of "2", never, can stop a notification: it is skipped when the
		// sound mode is also "2", or when the ringtone is stored as empty.
		if (modeNever.equals(prefs.getString(vibroModeKey, null))) {
			if (modeNever.equals(prefs.getString(soundModeKey, null))) {
				return false;
			} else {
				String ringtone = prefs.getString(ringtoneKey, null);
				// A ringtone never stored (null) still notifies; getNotificationUri gives that
				// case the default sound.
				return ringtone == null || ringtone.length() > 0;
			}
		}
		return true;
	}

	public static boolean shouldVibrate(String valueReference, SharedPreferences prefs, AudioManager audioManager) {
		try {
			// Same 0 to 4 encoding as getRingerModeValue. 0 follows the system notification
			// vibrate setting, 3 vibrates only in normal mode and 4 only in silent or vibrate
			// mode. Bad values are logged and give false.
			switch (Integer.parseInt(prefs.getString(valueReference, "0"))) {
				case 0: return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION);
				case 1: return true;
				case 2: return false;
				case 3: return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
				case 4:
					switch (audioManager.getRingerMode()) {
						case AudioManager.RINGER_MODE_SILENT:
						case AudioManager.RINGER_MODE_VIBRATE:
							return true;
						default:
							return false;
					}
			}
		} catch (Exception ex) {
			Log.w(BatteryUtils.class.getSimpleName(), "", ex);
		}
		return false;
	}

	public static long[] getVibratePattern(String valueReference, SharedPreferences prefs) {
		String value = prefs.getString(valueReference, "normal");
		// A missing key and any unknown name both give the normal pattern.
		return "normal".equals(value) ? normalPattern :
			"short".equals(value) ? shortPattern :
				"long".equals(value) ? longPattern :
					"extra-long".equals(value) ? extraLongPattern :
							normalPattern;
	}
}
