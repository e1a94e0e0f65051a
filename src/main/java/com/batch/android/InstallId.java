/*
 * Returns a random UUID that is made once and then read back from the SDK preferences on every
 * later call.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.core.Preferences;

import java.util.UUID;

/**
 * This install's id, made on first use and kept in the preferences.
 */
public final class InstallId {

    private static final String INSTALL_ID_KEY = "install_id";

    private final Context context;

    public InstallId(Context context) {
        this.context = context;
    }

    public String get() {
        // Locks the class rather than the instance, so two InstallId objects racing on first use
        // cannot store different ids.
        synchronized (InstallId.class) {
            Preferences preferences = Preferences.getInstance(context);
            String id = preferences.get(INSTALL_ID_KEY);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.set(INSTALL_ID_KEY, id);
            }
            return id;
        }
    }
}
