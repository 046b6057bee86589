/*
 * Scrolls the given view to trackInfoScrollY, reading the value when it runs rather than when it
 * is constructed.
 */
package com.garvario.aghanisyria2016;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
	final Audio69714 audio;
	final ScrollView scrollView;
	
	ScrollRunnable(Audio69714 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
