/*
 * Looks up the platform's icon view id by name at run time; getIdentifier returns 0 when no such
 * id exists.
 */
package com.talnezo.battery.util;

import android.content.Context;

public final class IconResolver {

	/**
	 * The id of the icon view in the platform's notification content layout.
	 */
	public static int getContentIconViewId(final Context context) {
		return context.getResources().getIdentifier("icon", "id", "android");
	}
}
