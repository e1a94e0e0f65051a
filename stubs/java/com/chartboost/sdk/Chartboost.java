package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad SDK, an outside ad service that is not served here. It logs what
 * it is asked and keeps one interstitial "on screen" from showInterstitial (once started) until
 * back closes it; it shows no real ad.
 */
public final class Chartboost {

    private static final String TAG = "Chartboost";

    private static boolean started;
    private static String interstitial;

    private Chartboost() {}

    /**
     * appSignature is ignored here; the real SDK needs it with the app id to start.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId " + appId);
        started = true;
    }

    public static void setImpressionsUseActivities(boolean useActivities) {
        Log.i(TAG, "setImpressionsUseActivities " + useActivities);
    }

    public static void setAutoCacheAds(boolean autoCache) {
        Log.i(TAG, "setAutoCacheAds " + autoCache);
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
        interstitial = null;
    }

    public static void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial " + location);
        if (started) {
            interstitial = location;
        }
    }

    /** Closes the interstitial on screen and returns true; false when there is none. */
    public static boolean onBackPressed() {
        if (interstitial == null) {
            return false;
        }
        Log.i(TAG, "close interstitial " + interstitial);
        interstitial = null;
        return true;
    }
}
