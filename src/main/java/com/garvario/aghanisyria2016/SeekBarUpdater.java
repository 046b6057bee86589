/*
 * Runnable for Audio71036 whose loop runs through the activity's progressRunnable field, reposted
 * on the seek bar's handler; it reads playerService for both the position and the playing state.
 */
package com.garvario.aghanisyria2016;

/**
 * Moves the seek bar and time label to the service position, and runs again a second later while
 * the service plays.
 */
final class SeekBarUpdater implements Runnable
{
    final Audio71036 activity;

    SeekBarUpdater(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // A missing service or seek bar ends the loop, since nothing is reposted.
        if (activity.playerService != null && activity.seekBar != null)
        {
            final int pos = activity.playerService.getPosition();

            // A position of -1 means there is none; the label then shows 0:00.
            activity.seekBar.setProgress(pos);
            Audio71036.showCurrentTime(activity, pos != -1 ? Audio71036.formatTime(pos) : "0:00");

            if (activity.playerService.isPlaying())
                activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
        }
    }
}
