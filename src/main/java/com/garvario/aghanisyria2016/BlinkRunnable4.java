package com.garvario.aghanisyria2016;

import android.view.View;

final class BlinkRunnable4 implements Runnable {
    final Audio69887 activity;

    BlinkRunnable4(Audio69887 activity) {
        this.activity = activity;
    }

    /**
     * Each run shows the label when listLoaded is set and hides it otherwise, then flips the flag,
     * so repeated runs make it blink.
     */
    public final void run() {
        boolean z = true;
        if (activity.currentTimeView != null) {
            if (activity.listLoaded) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio69887 audio69887 = activity;
            if (activity.listLoaded) {
                z = false;
            }
            audio69887.listLoaded = z;
        }
    }
}
