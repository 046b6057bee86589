/*
 * Cancelling the track-info progress dialog stops the running info task, clears the pending item
 * and the task, and removes the progress dialog; if no task exists, nothing happens.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {

	CancelTrackInfoListener(Audio69719 audio) {
		this.player = audio;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (player.infoTask != null) {
			player.infoTask.cancel(true);
			player.trackInfoItem = null;
			player.infoTask = null;
			player.removeDialog(Audio69719.DIALOG_TRACK_INFO_PROGRESS);
		}
	}

    final Audio69719 player;
}
