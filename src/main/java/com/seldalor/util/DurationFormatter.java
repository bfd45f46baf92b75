/*
 * Turns a millisecond duration into a short localized string built from the duration_days,
 * duration_hours and duration_minutes strings.
 */
package com.seldalor.util;

import android.content.res.Resources;

import com.talnezo.battery.R;

import java.util.concurrent.TimeUnit;

public final class DurationFormatter {

	/**
	 * Days, hours and minutes of a duration in milliseconds, leaving out the zero parts:
	 * 3,900,000 gives "1 h 5 min", anything under a minute "0 min".
	 */
	public static String format(final Resources resources, final long millis) {
		final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		final StringBuilder text = new StringBuilder();
		if (minutes >= TimeUnit.DAYS.toMinutes(1)) {
			text.append(resources.getString(R.string.duration_days, (int) TimeUnit.MINUTES.toDays(minutes))).append(' ');
		}
		// Hours come from the remainder after whole days: 1,500 minutes is one day plus 60
		// minutes, giving "1 h".
		if (minutes % TimeUnit.DAYS.toMinutes(1) >= 60) {
			text.append(resources.getString(R.string.duration_hours, (int) (TimeUnit.MINUTES.toHours(minutes) % 24))).append(' ');
		}
		// The empty-text check guarantees at least one part, so 30 seconds still yields the
		// minutes string with 0.
		if (minutes % 60 > 0 || text.length() == 0) {
			text.append(resources.getString(R.string.duration_minutes, (int) (minutes % 60)));
		}
		return text.toString().trim();
	}
}
