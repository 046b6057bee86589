/*
 * Sets showingTrackInfo to false on the Audio69723 player for every dialog button click, whichever
 * button was pressed.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogClickFlagListenerAlt implements DialogInterface.OnClickListener {

	DialogClickFlagListenerAlt(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.showingTrackInfo = false;
	}

    final Audio69723 player;
}
