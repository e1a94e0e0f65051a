package com.batch.android.core;

import android.util.Log;

/**
 * The SDK's logger. The forms with a leading boolean say whether the message is meant for the
 * developer using the SDK (true) or is internal (false); both are written to the Batch tag.
 */
public final class Logger {

    private static final String TAG = "Batch";

    private Logger() {}

    public static void error(String message) {
        // Every level writes under one tag, so filtering on "Batch" shows all SDK output.
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /**
     * forDeveloper does not change what is written.
     */
    public static void error(boolean forDeveloper, String message) {
        Log.e(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void warning(boolean forDeveloper, String message) {
        Log.w(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(boolean forDeveloper, String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
