package com.privotia.tariqhabibLmstNfsy;

import android.os.Handler;
import android.os.Looper;

/**
 * Callers post task on handler and set running; task runs the given runnable and reposts itself
 * every interval ms until running is cleared.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                runnable.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
