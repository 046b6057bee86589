/*
 * Keeps Audio69919's seek bar and time label in step with the service position, and reposts itself
 * every second while audio is playing.
 */
package com.garvario.aghanisyria2016;

final class ProgressUpdateRunnable3 implements Runnable {
    final Audio69919 activity;

    ProgressUpdateRunnable3(Audio69919 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.audioService.getPosition();
                // If getPosition returns -1, the label shows "0:00", but the bar is still given
                // -1.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    activity.setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    activity.seekBar.setProgress(currentPos);
                    activity.setCurrentTimeText("0:00");
                }
                // Once playback stops, the loop ends; updates resume only when progressRunnable is
                // posted again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }
            }
        }
    }
}
