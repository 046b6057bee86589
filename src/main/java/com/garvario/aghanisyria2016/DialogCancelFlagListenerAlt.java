/*
 * Resets showingTrackInfo to false on the Audio69723 player when its dialog is cancelled rather
 * than closed by a button.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogCancelFlagListenerAlt implements DialogInterface.OnCancelListener {

	DialogCancelFlagListenerAlt(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		player.showingTrackInfo = false;
	}

    final Audio69723 player;
}
