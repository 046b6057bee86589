/*
 * Cancelling the dialog stops a running track-info task (interrupting it if needed), clears the
 * task and pending item, and removes the dialog with id 3. If no task is set, nothing happens.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio69714 audio;
	
	DialogCancelTaskListener(Audio69714 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.trackInfoItem = null;
			audio.trackInfoTask = null;
			audio.removeDialog(3);
		}
	}
}
