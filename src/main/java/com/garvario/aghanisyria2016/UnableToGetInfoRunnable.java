/*
 * Removes the dialog with id 3 and shows a long toast saying the track info could not be fetched.
 * The task and item fields are left as they are.
 */
package com.garvario.aghanisyria2016;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio69714 audio;
	
	UnableToGetInfoRunnable(Audio69714 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}
}
