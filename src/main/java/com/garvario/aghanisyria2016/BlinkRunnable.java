package com.garvario.aghanisyria2016;

import android.view.View;

/**
 * Each run toggles the current-time view's visibility and flips blinkVisible, so repeated runs
 * make the time text blink; a null view leaves both unchanged.
 */
final class BlinkRunnable implements Runnable {
	final Audio69714 audio;
	
	BlinkRunnable(Audio69714 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);				
			}
			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
