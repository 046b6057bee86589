package com.garvario.aghanisyria2016;

import android.view.View;

/**
 * Each run toggles the view between VISIBLE and INVISIBLE and flips dismissed to match; it must be
 * reposted to keep blinking.
 */
final class BlinkRunnable implements Runnable {

	BlinkRunnable(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public final void run() {
		if (player.blinkView != null) {
			if (player.dismissed) {
				player.blinkView.setVisibility(View.VISIBLE);
			} else {
				player.blinkView.setVisibility(View.INVISIBLE);
	        }
			player.dismissed = !player.dismissed;
		}
	}

    final Audio69723 player;
}
