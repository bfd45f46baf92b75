/*
 * Plain mutable holder with no logic; title and text are public, the other fields package-private.
 */
package com.talnezo.battery;

/**
 * What the status notification shows for the current charge state; the text formatters fill the
 * title and text, the service the rest.
 */
public class NotificationContent {
	public String title;
	public String text;
	String tickerText;
	long when;
	int flags;
	/** 0 the level icon, 1 the charging smiley, 2 the charged smiley, 3 the charged battery */
	int iconType;
	/** 0 means no light */
	int ledColor;
	int ledOnMs;
	int ledOffMs;
}
