/*
 * Runs a tick on the main thread now and then every 500 ms by re-posting one Runnable to a
 * main-looper Handler, until stop() removes it.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override public void run()
        {
            tick.run();
            // Re-posting after the tick keeps the loop going. The 500 ms delay counts from the end
            // of the tick, not from a fixed start.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        // Removing any pending loop first means that calling start() twice never runs two loops at
        // the same time.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
