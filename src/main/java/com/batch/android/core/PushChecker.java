package com.batch.android.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Tells whether a push can be shown here: the user has not turned this app's notifications off.
 */
public final class PushChecker {

    private PushChecker() {}

    public static boolean canHandlePush(Context context, Intent intent) {
        // areNotificationsEnabled exists from API 24; older devices always pass this check.
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled()) {
                Logger.info(false, "Batch.Push : notifications are disabled for this app, push ignored");
                return false;
            }
        }
        return true;
    }
}
