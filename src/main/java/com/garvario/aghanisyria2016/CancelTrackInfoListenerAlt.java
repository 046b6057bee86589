package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class CancelTrackInfoListenerAlt implements DialogInterface.OnCancelListener {

	CancelTrackInfoListenerAlt(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Acts only when a loader exists: cancels it, resets the track info and closes the progress dialog.
		if (player.infoTask != null) {
			player.infoTask.cancel(true);
			player.trackInfoItem = null;
			player.infoTask = null;
			player.removeDialog(Audio69723.DIALOG_TRACK_INFO_PROGRESS);
		}
	}

    final Audio69723 player;
}
