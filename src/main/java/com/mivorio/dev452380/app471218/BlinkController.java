package com.mivorio.dev452380.app471218;

import android.os.Handler;

/**
 * Runs a Runnable over and over, every half second, from start() until stop(): the screens blink
 * the current time while playback is paused. Made and used on the main thread.
 */
public class BlinkController
{
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Handler() binds to the looper of the thread that creates it, so each blink runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable blink;

    public BlinkController(final Runnable runnable)
    {
        blink = new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
                // The runnable reposts itself, so the chain runs until removeCallbacks in stop()
                // or start() breaks it.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start()
    {
        // A second start() does not run a second blink alongside the first.
        handler.removeCallbacks(blink);
        handler.post(blink);
    }

    public void stop()
    {
        handler.removeCallbacks(blink);
    }
}
