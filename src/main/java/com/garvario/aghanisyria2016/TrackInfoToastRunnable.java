/*
 * Ends a failed track-info lookup by removing the progress dialog and showing a long toast; unlike
 * a cancellation, it leaves infoTask and trackInfoItem untouched.
 */
package com.garvario.aghanisyria2016;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {

	TrackInfoToastRunnable(Audio69719 audio) {
		this.player = audio;
    }

	@Override
	public final void run() {
		player.removeDialog(Audio69719.DIALOG_TRACK_INFO_PROGRESS);
    	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Audio69719 player;
}
