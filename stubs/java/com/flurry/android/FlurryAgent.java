package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Flurry analytics SDK (the served versions lack onStartSession(Context, String)).
 * It logs each session and event, with its parameters, through android.util.Log; nothing is sent.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {}

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        // Sorted keys give a fixed order: {score=10, time=3}.
        Log.i(TAG, "event " + event + " " + new TreeMap<String, String>(parameters));
    }
}
