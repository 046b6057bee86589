/*
 * Turns user drags on the seek bar into seeks on the audio service, but only for this playlist,
 * and updates the time label.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class PlayerSeekBarListenerB implements SeekBar.OnSeekBarChangeListener
{
    final Audio69980 player;

    PlayerSeekBarListenerB(Audio69980 player)
    {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Calls to setProgress from code, such as in ProgressUpdateTask, arrive with fromUser
        // false and trigger no seek.
        if (fromUser && player.audioService != null)
        {
            if (player.isPlayingThisPlaylist())
            {
                player.audioService.seekTo(progress);
            }

            // The label follows the thumb even when no seek is sent.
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
