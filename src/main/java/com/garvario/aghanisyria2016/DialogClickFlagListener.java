/*
 * Clears the player's showingTrackInfo flag on a click of any of the dialog's buttons; the which
 * argument is ignored.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogClickFlagListener implements DialogInterface.OnClickListener {

	DialogClickFlagListener(Audio69719 audio) {
		this.player = audio;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.showingTrackInfo = false;
	}

    final Audio69719 player;
}
