/*
 * Builds a self-reposting tick around a task: start posts the first tick one period later, each
 * tick runs the task and reposts itself while running is set, and stop clears the flag and removes
 * any pending tick.
 */
package com.garvario.aghanisyria2016;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread again and again, half a second apart, between start and stop.
 * The screens use it to blink the current time while the player is paused.
 */
public class ProgressTimer
{
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    ProgressTimer(Runnable task)
    {
        this.task = task;
    }

    void start()
    {
        // A second start while running adds no extra tick chain, so the task still runs only once
        // every 500 ms.
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
