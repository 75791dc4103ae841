package com.privotia.tariqhabibLmstNfsy;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the app framework's lifecycle helper: a stopped screen is only written to the log.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    public static void onActivityStopped(Activity activity) {
        Log.i("ActivityHelper", "stopped: " + activity.getClass().getSimpleName());
    }
}
