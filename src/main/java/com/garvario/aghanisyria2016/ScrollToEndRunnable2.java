/*
 * Scrolls the given view to x 0 and Audio69919's trackInfoScrollY. The info callbacks reset that
 * value to 0, so new dialogs start at the top.
 */
package com.garvario.aghanisyria2016;

import android.widget.ScrollView;

final class ScrollToEndRunnable2 implements Runnable {
    final Audio69919 activity;
    final ScrollView scrollView;

    ScrollToEndRunnable2(Audio69919 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
