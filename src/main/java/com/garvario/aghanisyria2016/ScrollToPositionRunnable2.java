/*
 * Scrolls the given view to x 0 and Audio69887's stored trackInfoScrollY. The field is read when
 * run() executes, not when the runnable is built.
 */
package com.garvario.aghanisyria2016;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio69887 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio69887 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
