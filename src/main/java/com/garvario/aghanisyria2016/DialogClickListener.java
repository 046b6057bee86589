/*
 * A press on any dialog button, whatever which is, clears showingTrackInfo, the same as cancelling
 * through DialogCancelListener.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final Audio69714 audio;
	
	DialogClickListener(Audio69714 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
