/*
 * Responds only to changes made by the user; progress set from code is ignored. The time text
 * follows the drag, but the player seeks only while the activity is playing its playlist.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio69714 audio;
	
	SeekBarListener(Audio69714 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, 
			                      boolean fromUser) {
		// With no player service bound, even the time text stays as it is.
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) { }

}
