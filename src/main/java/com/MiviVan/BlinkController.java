/*
 * Posts a repeating Runnable to a main-looper Handler. start() schedules the first tick one
 * interval later. Each run calls the given tick and then posts itself again. stop() clears the
 * flag and removes pending posts, which ends the loop.
 */
package com.MiviVan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop(); the screens flip the
 * current-time label with it while a track is paused.
 */
public class BlinkController
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // The next post is queued only after tick returns, so a slow tick pushes every later
            // tick back.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * A second start while running keeps the one loop.
     */
    public void start()
    {
        if (running)
        {
            return;
        }
        running = true;
        // The first tick comes one full interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
