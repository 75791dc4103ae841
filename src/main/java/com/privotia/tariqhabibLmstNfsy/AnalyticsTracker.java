/*
 * Static logging hooks for analytics: each call writes one info line to the Android log under TAG,
 * naming the package on init, the screen on start and stop, and the category, action and label of
 * an event joined by slashes.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: screens and events are written to the log, nothing is sent.
 */
public final class AnalyticsTracker {

    private static final String TAG = "Analytics";

    private AnalyticsTracker() {
    }

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void startScreen(Activity activity, String screenName) {
        Log.i(TAG, "screen start: " + screenName);
    }

    public static void stopScreen(Activity activity) {
        // Logs the activity's simple class name, not the name that was passed to startScreen.
        Log.i(TAG, "screen stop: " + activity.getClass().getSimpleName());
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "log event: " + category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "track event: " + category + " / " + action + " / " + label);
    }
}
