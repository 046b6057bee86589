/*
 * Copies the player's position into the seek bar and the current-time text. While the player is
 * playing, it reposts seekUpdateRunnable after one second, so updates stop once playback stops.
 */
package com.garvario.aghanisyria2016;

final class ProgressUpdater implements Runnable {
	final Audio69714 audio;
	
	ProgressUpdater(Audio69714 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int position = audio.audioService.getPosition();
				// A position of -1 still goes to the seek bar unchanged, but the text shows 0:00
				// instead of a formatted value.
				if (position != -1) {
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekUpdateRunnable, 1000);
				}
			}
		}
	}
}
