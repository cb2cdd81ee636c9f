/*
 * Repeats a task on the main thread every 500 ms: each tick runs the task and posts itself again,
 * until stop removes it.
 */
package com.elvabex.diamond;

import android.os.Handler;
import android.os.Looper;

// Runs a task on the main thread every half second until stopped.
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Removing the pending tick first means repeated start calls keep a single chain; the
        // first run comes one period later, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
