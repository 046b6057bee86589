/*
 * Restores the track-info scroll view to the player's saved vertical offset, trackInfoScrollY; the
 * horizontal scroll is always set to 0.
 */
package com.garvario.aghanisyria2016;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {

	ScrollToEndRunnable(Audio69719 audio, ScrollView view) {
		this.player = audio;
        this.scrollView = view;
    }

	@Override
	public final void run() {
		scrollView.scrollTo(0, player.trackInfoScrollY);
	}

    final Audio69719 player;
    final ScrollView scrollView;
}
