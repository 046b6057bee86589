/*
 * Blinks the Audio69887 screen's current-time label. Each run applies blinkVisible to the label
 * and then inverts the flag; the run does not post itself again.
 */
package com.garvario.aghanisyria2016;

import android.view.View;

final class BlinkRunnable4 implements Runnable {
    final Audio69887 activity;

    BlinkRunnable4(Audio69887 activity) {
        this.activity = activity;
    }

    /**
     * Each run shows the label when blinkVisible is set and hides it otherwise, then flips the flag,
     * so repeated runs make it blink.
     */
    public final void run() {
        // The flag turns false only when the label was just shown; with no label view the flag
        // stays as it is.
        boolean nextVisible = true;
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            if (activity.blinkVisible) {
                nextVisible = false;
            }
            activity.blinkVisible = nextVisible;
        }
    }
}
