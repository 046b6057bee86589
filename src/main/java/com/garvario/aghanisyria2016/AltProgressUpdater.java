/*
 * Copies the player's position into the seek bar and the current-time text. While the player is
 * playing, it reposts the activity's seekUpdateRunnable one second later, so updates stop once
 * playback stops.
 */
package com.garvario.aghanisyria2016;

final class AltProgressUpdater implements Runnable {
	final Audio69719 audio;
	
	AltProgressUpdater(Audio69719 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		if (audio.playerService != null) {
			if (audio.seekBar != null) {
				int position = audio.playerService.getPosition();
				// A position of -1 is still passed to the seek bar unchanged, but the text shows
				// 0:00 instead of a formatted value.
				if (position != -1) {
					audio.seekBar.setProgress(position);
					audio.setCurrentTime(TimeFormatter.format(position));
				} else {
					audio.seekBar.setProgress(position);
					audio.setCurrentTime("0:00");
				}
				if (audio.playerService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekUpdateRunnable, 1000);
				}
			}
		}
	}
}
