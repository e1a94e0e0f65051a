package com.batch.android.module;

import android.graphics.Bitmap;

/**
 * Notification look overrides: a small icon resource (0 keeps the app icon) and a large icon (null
 * for none).
 */
public final class NotificationConfig {

    /**
     * One shared instance, so these overrides apply to every notification.
     */
    private static final NotificationConfig instance = new NotificationConfig();

    /**
     * 0 keeps the app icon and a null largeIcon shows none; these are the defaults.
     */
    private int smallIconResourceId;
    private Bitmap largeIcon;

    private NotificationConfig() {}

    public static NotificationConfig getInstance() {
        return instance;
    }

    public int getSmallIconResourceId() {
        return smallIconResourceId;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }
}
