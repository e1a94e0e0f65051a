/*
 * Wraps one private SharedPreferences file on the application context, so the store is the same
 * whichever Context is passed in.
 */
package com.batch.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's string settings, kept in its own shared preferences file.
 */
public final class Preferences {

    private static final String FILE_NAME = "com.batch.android.preferences";

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static Preferences getInstance(Context context) {
        return new Preferences(context.getApplicationContext());
    }

    /**
     * Returns null when the key was never set.
     */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void set(String key, String value) {
        // commit writes synchronously, so the value is stored before set returns.
        preferences.edit().putString(key, value).commit();
    }
}
