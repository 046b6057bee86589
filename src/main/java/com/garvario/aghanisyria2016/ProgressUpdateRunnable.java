/*
 * Copies the service's playback position into the seek bar and the time label. It then reposts
 * player.progressRunnable on the seek bar after 1000 ms, but only while the service is playing.
 * When playback stops, the loop ends by itself.
 */
package com.garvario.aghanisyria2016;

final class ProgressUpdateRunnable implements Runnable {

	ProgressUpdateRunnable(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public final void run() {
		if (player.playerService != null) {
			if (player.seekBar != null) {
				int currentPosition = player.playerService.getPosition();
		        // A position of -1 is passed to the seek bar unchanged, but the label shows "0:00"
		        // instead of formatting -1.
		        if (currentPosition != -1) {
		        	player.seekBar.setProgress(currentPosition);
		            player.setCurrentTime(TimeFormatter.format(currentPosition));
		        } else {
		        	player.seekBar.setProgress(currentPosition);
		        	player.setCurrentTime("0:00");
		        }
		    	if (player.playerService.isPlaying()) {
		        	player.seekBar.postDelayed(player.progressRunnable, 1000);
		        }
			}
		}
	}

    final Audio69723 player;
}
