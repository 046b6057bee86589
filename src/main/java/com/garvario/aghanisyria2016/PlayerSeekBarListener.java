package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class PlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	PlayerSeekBarListener(Audio69719 audio) {
		this.player = audio;
    }

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	// Programmatic setProgress calls arrive with fromUser false and are ignored.
    	if (fromUser && (player.playerService != null)) {
            // When the service is not on this playlist, only the time label moves; no seek is sent.
            if (player.isPlayingPlaylist()) {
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

    final Audio69719 player;
}
