package com.galbenia.music.wahyudev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), which the audio
 * screens use to flash the elapsed time while playback is paused.
 */
class BlinkScheduler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {

        @Override
        public void run() {
            if (!running)
                return;
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }

    };

    BlinkScheduler(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the ticks; a second start while running does nothing, so the pace never doubles.
     */
    void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
