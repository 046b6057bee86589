/*
 * Seek bar listener for Audio71036 that sends each dragged position straight to the player service
 * as a seekTo target and mirrors it in the current time label via formatTime. Its touch callbacks
 * are empty, so seeking follows the thumb continuously.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

/**
 * Applies user drags on the seek bar; progress set from code reports fromUser false and never
 * seeks.
 */
final class SeekPositionListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio71036 activity;

    SeekPositionListener(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // With no service bound the drag changes nothing, not even the label.
        if (fromUser && activity.playerService != null)
        {
            // Seeks only while the service plays this playlist; the label follows the thumb anyway.
            if (activity.isPlayingPlaylist())
                activity.playerService.seekTo(progress);

            Audio71036.showCurrentTime(activity, Audio71036.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
