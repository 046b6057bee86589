/*
 * Turns user drags of the seek bar into seeks on the audio service and updates the time label.
 * Progress set by code, and any change made while no service exists, is ignored.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class PlayerSeekBarListenerAlt implements SeekBar.OnSeekBarChangeListener {

	PlayerSeekBarListenerAlt(Audio69723 audio) {
		this.player = audio;
    }

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	if (fromUser && (player.playerService != null)) {
            if (player.isPlayingPlaylist()) {
        		// Progress is passed to the service unchanged, so the seek bar and the service
        		// must use the same position units, as ProgressUpdateRunnable assumes.
        		player.playerService.seekTo(progress);
            }
            player.setCurrentTime(TimeFormatter.format(progress));
    	}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

    final Audio69723 player;
}
