package net.mivorio.dev734430.app824050;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the UI thread every half second until stopped (it blinks the paused time). */
class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task reposts itself after each run, so only stop() ends it. The first run comes
            // half a second after start(), not at once.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing first means that calling start twice does not make two chains run.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
