/*
 * Clears the player's showingTrackInfo flag whenever the dialog this is attached to is cancelled,
 * for example by a back press.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogCancelFlagListener implements DialogInterface.OnCancelListener {

	DialogCancelFlagListener(Audio69719 audio) {
		this.player = audio;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		player.showingTrackInfo = false;
	}

    final Audio69719 player;
}
