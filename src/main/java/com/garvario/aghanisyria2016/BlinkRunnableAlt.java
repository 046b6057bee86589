/*
 * Shares currentTimeView and timeHidden with the Audio69723 screen, and a missing view leaves the
 * flag unchanged.
 */
package com.garvario.aghanisyria2016;

import android.view.View;

/**
 * Each run toggles the view between VISIBLE and INVISIBLE and flips timeHidden to match; it must be
 * reposted to keep blinking.
 */
final class BlinkRunnableAlt implements Runnable {

	BlinkRunnableAlt(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public final void run() {
		if (player.currentTimeView != null) {
			// timeHidden true means the label is hidden now, so this run shows it.
			if (player.timeHidden) {
				player.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				player.currentTimeView.setVisibility(View.INVISIBLE);
	        }
			player.timeHidden = !player.timeHidden;
		}
	}

    final Audio69723 player;
}
