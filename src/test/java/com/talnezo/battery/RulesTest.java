/*
 * Pins down, through Robolectric, how BatteryUtils turns stored preference strings and the current
 * ringer into ringer modes, vibration patterns and notify decisions, how it parses component
 * strings and ringtone values and reads quiet hours, how the two notification text classes fill a
 * NotificationContent, and how BatteryNotifierService.readChargeCounter parses a counter file.
 * Each test writes the preference it needs with commit and then calls the static method directly.
 * The only state shared between steps is the default preferences and the audio manager's ringer
 * mode.
 */
package com.talnezo.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.talnezo.battery.messages.DefaultNotificationText;
import com.talnezo.battery.messages.LocalizedNotificationText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.TimeZone;

/** The rules under the jobs: stored settings to decisions, texts and the counter file. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * The ringer mode set on this manager feeds both the ringer and the vibration answers, so
     * tests change it to see those answers move.
     */
    private AudioManager audio;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Every test starts from a normal ringer, because the expected modes below hold only for
        // that state until a test switches to silent.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Stores the code with commit, which writes before returning, so the lookup that follows
     * already sees it; vibrates does the same for vibration.
     */
    private int ringer(String mode) {
        prefs.edit().putString("sound_mode", mode).commit();
        return BatteryUtils.getRingerModeValue("sound_mode", prefs, audio);
    }

    private boolean vibrates(String mode) {
        prefs.edit().putString("vibro_mode", mode).commit();
        return BatteryUtils.shouldVibrate("vibro_mode", prefs, audio);
    }

    @Test
    public void soundAndVibrationModesFollowTheRinger() {
        // With a normal ringer, codes 1 and 3 give vibrate and 2 and 4 give silent, while a
        // non-numeric or unlisted code falls back to normal.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringer("1"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringer("2"));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringer("3"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringer("4"));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer("x"));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer("7"));
        assertTrue(vibrates("1"));
        assertFalse(vibrates("2"));
        assertTrue(vibrates("3"));
        assertFalse(vibrates("4"));
        assertFalse(vibrates("x"));

        // Once the ringer is silent the answers shift: code 4 now gives vibrate and vibrates,
        // while code 3 no longer vibrates.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringer("4"));
        assertTrue(vibrates("4"));
        assertFalse(vibrates("3"));
    }

    @Test
    public void patternsAndWhetherToNotify() {
        prefs.edit().putString("p", "extra-long").commit();
        // Patterns are in milliseconds, with the leading 0 as the delay before the first pulse,
        // the usual Android vibration layout.
        assertArrayEquals(new long[] {0, 800, 200, 800, 200, 800}, BatteryUtils.getVibratePattern("p", prefs));
        prefs.edit().putString("p", "odd").commit();
        assertArrayEquals(new long[] {0, 50, 200, 100}, BatteryUtils.getVibratePattern("p", prefs));

        // With nothing stored a notification is expected. Code 2 for both sound and vibration
        // turns it off, and code 0 for sound turns it back on. Storing an empty ringtone while
        // vibration is still 2 turns it off again.
        assertTrue(BatteryUtils.shouldNotify("sound_mode", "vibro_mode", "alert_ringtone", prefs));
        prefs.edit().putString("vibro_mode", "2").putString("sound_mode", "2").commit();
        assertFalse(BatteryUtils.shouldNotify("sound_mode", "vibro_mode", "alert_ringtone", prefs));
        prefs.edit().putString("sound_mode", "0").commit();
        assertTrue(BatteryUtils.shouldNotify("sound_mode", "vibro_mode", "alert_ringtone", prefs));
        prefs.edit().putString("alert_ringtone", "").commit();
        assertFalse(BatteryUtils.shouldNotify("sound_mode", "vibro_mode", "alert_ringtone", prefs));
    }

    @Test
    public void componentStringsAndRingtoneUris() {
        // The text before the first slash is the package and the next part the class; everything
        // after the second slash, slashes included, becomes the item id extra, here a/b.
        final Intent intent = BatteryUtils.buildComponentIntent("com.example/com.example.Icons/a/b");
        assertEquals("com.example.Icons", intent.getComponent().getClassName());
        assertEquals("a/b", intent.getStringExtra("addon.ItemId"));
        // A trailing slash with nothing after it adds no extra at all, so the lookup gives null
        // rather than an empty string.
        assertNull(BatteryUtils.buildComponentIntent("com.example/com.example.Icons/").getStringExtra("addon.ItemId"));

        // No stored ringtone gives the system default notification sound, and an empty stored
        // value gives the very Uri.EMPTY instance; any other value is parsed as it stands.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, BatteryUtils.getNotificationUri("alert_ringtone", prefs));
        prefs.edit().putString("alert_ringtone", "").commit();
        assertSame(Uri.EMPTY, BatteryUtils.getNotificationUri("alert_ringtone", prefs));
        prefs.edit().putString("alert_ringtone", "content://media/internal/audio/media/7").commit();
        assertEquals("content://media/internal/audio/media/7", BatteryUtils.getNotificationUri("alert_ringtone", prefs).toString());
    }

    @Test
    public void quietHoursMayWrapPastMidnight() {
        final long time = System.currentTimeMillis();
        // Local milliseconds since midnight: the zone offset is added to epoch time before the
        // modulo. With an offset of 3600000 and a UTC time of day of 82800000, the sum is 86400000
        // and the result is 0, local midnight.
        final int now = (int) ((time + TimeZone.getDefault().getOffset(time)) % 86400000L);
        // Start lies after end, so the window wraps past midnight and covers everything except the
        // 30 seconds between them; now falls inside it.
        prefs.edit().putBoolean("quiet_hours_enabled", true)
                .putInt("quiet_hours_start", now + 60000).putInt("quiet_hours_end", now + 30000).commit();
        assertTrue(BatteryUtils.isQuietHours(prefs));
        // During quiet hours an alert counts as muted while its mute key is unset, and an explicit
        // false lifts that.
        assertTrue(BatteryUtils.isAlertMuted(prefs, "mute_low_charge_alerts"));
        prefs.edit().putBoolean("mute_low_charge_alerts", false).commit();
        assertFalse(BatteryUtils.isAlertMuted(prefs, "mute_low_charge_alerts"));

        // Now lies before this wrapped window's start and after its end, so it is outside.
        prefs.edit().putInt("quiet_hours_start", now + 30000).putInt("quiet_hours_end", now - 30000).commit();
        assertFalse(BatteryUtils.isQuietHours(prefs));
        // Equal start and end make an empty window that is never quiet.
        prefs.edit().putInt("quiet_hours_end", now + 30000).commit();
        assertFalse(BatteryUtils.isQuietHours(prefs));
    }

    @Test
    public void textsTakeVoltageUnitsAndPlugDetails() {
        // One content object is reused, and each format call overwrites its title and text.
        final NotificationContent content = new NotificationContent();
        // The unit follows the voltage value: 4 is shown as 4 V, while 4150 below shows as 4150
        // mV. A null plug time with 0 adds no plug detail, and a given one adds how long ago and
        // at what level.
        new LocalizedNotificationText(context.getResources()).formatLowBattery(content, 9, "30.5 °C", 4, "good", null, 0);
        assertEquals("Battery level is low: 9% (30.5 °C)", content.title);
        assertEquals("Voltage: 4 V, health: good", content.text);
        new LocalizedNotificationText(context.getResources()).formatFull(content, 100, "30.5 °C", 4150, "good", "2 h", 40);
        assertEquals("100%, plugged in 2 h ago at 40%, 4150 mV", content.text);
        // The default text puts only health in the body and leaves the voltage out.
        new DefaultNotificationText(context.getResources()).formatCharging(content, 50, "30.5 °C", 4150, "good", null, 0);
        assertEquals("Battery is charging: 50% (30.5 °C)", content.title);
        assertEquals("Health: good", content.text);
    }

    @Test
    public void chargeCounterReadsOnlyANumber() throws Exception {
        final byte[] buffer = new byte[16];
        final File file = File.createTempFile("charge_counter", "");
        try {
            // An empty file, text without digits and, after deletion, a missing file all give -1,
            // while a leading space and a trailing newline around the digits are accepted.
            assertEquals(-1, BatteryNotifierService.readChargeCounter(file, buffer));
            try (FileWriter writer = new FileWriter(file)) {
                writer.write("abc\n");
            }
            assertEquals(-1, BatteryNotifierService.readChargeCounter(file, buffer));
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(" 57\n");
            }
            assertEquals(57, BatteryNotifierService.readChargeCounter(file, new byte[16]));
        } finally {
            file.delete();
        }
        assertEquals(-1, BatteryNotifierService.readChargeCounter(file, buffer));
    }
}
