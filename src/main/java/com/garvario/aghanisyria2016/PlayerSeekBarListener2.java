/*
 * Turns user drags on the seek bar into seeks on the audio service and updates the time label to
 * match.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class PlayerSeekBarListener2
implements SeekBar.OnSeekBarChangeListener
{
    final Audio69974 player;

    PlayerSeekBarListener2(Audio69974 player)
    {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Changes made in code arrive with fromUser false and cause no seek.
        if (fromUser && player.audioService != null)
        {
            if (player.isPlaybackActive())
            {
                player.audioService.seekTo(progress);
            }

            // The label follows the thumb even when playback is inactive and no seek is sent.
            player.setCurrentTime(TimeFormatter.format(progress));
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
