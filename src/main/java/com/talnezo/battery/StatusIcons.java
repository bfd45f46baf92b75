/*
 * Builds four colour tables of status bar icon ids when the class loads. Each font row holds 101
 * entries, so any level from 0 to 100 can index it, and every entry in a row is that font's single
 * drawable.
 */
package com.talnezo.battery;

import java.util.Arrays;

/**
 * Status bar icons as [font][level]: font indexes R.array.status_bar_text_entries, level runs from
 * 0 to 100.
 */
public final class StatusIcons {

	public static final int[][] red = byFont(R.drawable.status_red_round, R.drawable.status_red_square);
	public static final int[][] orange = byFont(R.drawable.status_orange_round, R.drawable.status_orange_square);
	public static final int[][] blue = byFont(R.drawable.status_blue_round, R.drawable.status_blue_square);
	public static final int[][] normal = byFont(R.drawable.status_normal_round, R.drawable.status_normal_square);

	private static int[][] byFont(final int... fontIcons) {
		final int[][] icons = new int[fontIcons.length][101];
		for (int font = 0; font < fontIcons.length; font++) {
			Arrays.fill(icons[font], fontIcons[font]);
		}
		return icons;
	}
}
