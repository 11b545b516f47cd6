/*
 * Calls a given Runnable every 500 ms on the main thread while started.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class TitleBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Re-posts itself after each tick, so the chain runs until stop() removes it.
     */
    private final Runnable repeat = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a second start does not add a second chain.
     */
    public void start() {
        handler.removeCallbacks(repeat);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
