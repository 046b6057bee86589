/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag, so the track info is no
 * longer marked as shown.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio69714 audio;
	
	DialogCancelListener(Audio69714 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
