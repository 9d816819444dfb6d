/*
 * Repeats a given task on the main looper: start posts a self-rescheduling loop, and stop both
 * clears the running flag and removes the queued post. The flag is checked inside the loop, so a
 * tick already dequeued when stop runs does nothing and schedules nothing.
 */
package com.mivorio.dev844351.app976472;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(). A start while running
 * keeps the one chain.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(loop);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
