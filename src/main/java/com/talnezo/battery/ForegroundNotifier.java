/*
 * Implements the icon-provider interface in-process and draws the battery icon as a single
 * notification of its own service. Option setters store colour thresholds, a font index and
 * content-icon visibility. showIcon picks a drawable, fills the shared Notification object and
 * posts it as foreground notification id 1; hideIcon removes it. startForeground and
 * stopForeground are looked up once by reflection, and when a method is missing the notification
 * manager posts or cancels the notification instead.
 */
package com.talnezo.battery;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.talnezo.battery.util.IconResolver;
import com.seldalor.icons.IconService;

import java.lang.reflect.Method;

public class ForegroundNotifier implements IconService {

    static final String tag = ForegroundNotifier.class.getSimpleName();

    /**
     * If either lookup fails, both stay null, which sends both compat wrappers to the notification
     * manager path.
     */
    protected static Method startForegroundMethod, stopForegroundMethod;
    /**
     * Argument array refilled on each startForeground call instead of being allocated per call.
     */
    protected static final Object[] invokeArgs = new Object[2];
    /**
     * Passing true to stopForeground also removes the notification.
     */
    protected static final Object[] trueArgs = new Object[]{Boolean.TRUE};

    static {
        try {
            startForegroundMethod = Service.class.getMethod("startForeground", new Class[]{int.class, Notification.class});
            stopForegroundMethod = Service.class.getMethod("stopForeground", new Class[]{boolean.class});
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForegroundMethod = null;
        }
    }

    private final BatteryNotifierService service;
    private final Context context;
    protected final NotificationManager notificationManager;
    /**
     * This one Notification instance is changed and re-posted by every showIcon call.
     */
    protected final Notification notification = new Notification();
    private int redIconLevel, orangeIconLevel, blueIconLevel, statusIconFont, contentIconResId, hiddenContentIconResId;

    public ForegroundNotifier(BatteryNotifierService service) {
        this.service = service;
        this.context = service.getBaseContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens DashboardActivity; the request code and flags are zero.
        notification.contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, DashboardActivity.class), 0);
        notification.defaults = 0; // don't notify by default
    }

    /**
     * Thresholds are checked from red upward, so colours form bands only if red is the lowest.
     * Example with red 15, orange 30, blue 50: level 10 is red, 20 orange, 40 blue and 80 normal.
     * val indexes the per-font arrays directly, so it must be within their length.
     */
    public int getIconForLevel(int val){
        if (val <= redIconLevel)
            return StatusIcons.red[statusIconFont][val];
        if (val <= orangeIconLevel)
            return StatusIcons.orange[statusIconFont][val];
        if (val <= blueIconLevel)
            return StatusIcons.blue[statusIconFont][val];
        return StatusIcons.normal[statusIconFont][val];
    }

    @Override
    public void hideIcon() {
        // Uses the same id 1 that showIcon posts with.
        stopForegroundCompat(1);
    }

    @Override
    public void setIntOption(String key, int value) {
        // Keys that match none of these names are ignored.
        if ("red_icon_level".equals(key))
            redIconLevel = value;
        else if ("orange_icon_level".equals(key))
            orangeIconLevel = value;
        else if ("blue_icon_level".equals(key))
            blueIconLevel = value;
        else if ("status_icon_font".equals(key))
            statusIconFont = value;
    }

    @Override
    public void setStringOption(String key, String value) {
    }

    @Override
    public void setBooleanOption(String key, boolean value) {
        // Hiding stores the content icon view id so each showIcon sets that view GONE. Un-hiding
        // moves the id to hiddenContentIconResId, so the next showIcon makes the view VISIBLE once
        // and then forgets the id.
        if ("hide_notification_content_icon".equals(key)) {
            if (value) {
                hiddenContentIconResId = 0;
                contentIconResId = IconResolver.getContentIconViewId(context);
            } else if (contentIconResId > 0) {
                hiddenContentIconResId = contentIconResId;
                contentIconResId = 0;
            }
        }
    }

    @Override
    public IBinder asBinder() {
        // No binder is available; any caller that asks for one gets an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getApiVersion() {
        return 3;
    }

    @Override
    public void showIcon(int iconLevel, int chargeState, int iconType, String tickerText, String contentTitle, String contentText, long when, int flags, int ledColor, int ledOn, int ledOff) {
        // Icon types 1 to 3 select fixed drawables; any other value uses the level-based colour
        // icon.
        switch (iconType) {
            case 1:
                notification.icon = R.drawable.smiley_36px_34;
                break;
            case 2:
                notification.icon = R.drawable.smiley_sg_36px_34;
                break;
            case 3:
                notification.icon = R.drawable.battery_charged;
                break;
            default:
                notification.icon = getIconForLevel(iconLevel);
        }
        notification.tickerText = tickerText;
        notification.flags = flags;
        notification.when = when;
        notification.ledARGB = ledColor;
        notification.ledOnMS = ledOn;
        notification.ledOffMS = ledOff;

        // setLatestEventInfo rebuilds contentView, so the visibility changes below must come after
        // it.
        notification.setLatestEventInfo(this.context, contentTitle, contentText, notification.contentIntent);

        if (contentIconResId > 0) {
            notification.contentView.setViewVisibility(contentIconResId, View.GONE);
        } else if (hiddenContentIconResId > 0){
            notification.contentView.setViewVisibility(hiddenContentIconResId, View.VISIBLE);
            hiddenContentIconResId = 0;
        }

        startForegroundCompat(1, notification);
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    public void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (startForegroundMethod != null) {
            try {
                invokeArgs[0] = id;
                invokeArgs[1] = notification;
                // Failures are only logged, and the method still returns without falling back to
                // the notification manager.
                startForegroundMethod.invoke(this.service, invokeArgs);
            } catch (Exception e) {
                Log.e(tag, "Unable to invoke startForeground", e);
            }

            return;
        }

        // Fall back on the old API.
        notificationManager.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    public void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (stopForegroundMethod != null) {
            try {
                stopForegroundMethod.invoke(this.service, trueArgs);
            } catch (Exception e) {
                Log.e(tag, "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        notificationManager.cancel(id);
    }

}
