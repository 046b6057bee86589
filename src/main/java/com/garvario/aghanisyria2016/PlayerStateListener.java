/*
 * Toggles the current-time view once per run, so it must be run repeatedly to produce a blink.
 */
package com.garvario.aghanisyria2016;

import android.view.View;

/**
 * Each run flips the current time view between visible and invisible, so the time blinks while
 * the player is paused.
 */
final class PlayerStateListener implements Runnable
{
    final Audio71036 activity;

    PlayerStateListener(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Without the view nothing changes, and the flag is not flipped either, so the blink
        // resumes in the same phase where it stopped.
        if (activity.timeCurrentView != null)
        {
            // blinkShowsTime decides what this run shows and is then inverted for the next run.
            if (activity.blinkShowsTime)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);

            activity.blinkShowsTime = !activity.blinkShowsTime;
        }
    }
}
