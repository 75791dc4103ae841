/*
 * Wraps one activity start as a Runnable: each call to run starts the stored intent from the
 * stored context.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.content.Context;
import android.content.Intent;

/**
 * Starts its intent when run.
 */
public class LaunchAction implements Runnable {

    private final Context context;
    private final Intent intent;

    public LaunchAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
