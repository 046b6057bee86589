package com.garvario.aghanisyria2016;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure by toast; no info dialog opens.
 */
final class TrackInfoToastRunnableAlt implements Runnable {

	TrackInfoToastRunnableAlt(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public final void run() {
		player.removeDialog(Audio69723.DIALOG_TRACK_INFO_PROGRESS);
    	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Audio69723 player;
}
