/*
 * Failure step for an Audio69887 track-info lookup; it touches a dialog and a toast, so it runs on
 * the UI thread.
 */
package com.garvario.aghanisyria2016;

import android.widget.Toast;

final class ToastErrorRunnable2 implements Runnable {
    final Audio69887 activity;

    ToastErrorRunnable2(Audio69887 activity) {
        this.activity = activity;
    }

    /**
     * Closes the loading dialog and reports the failure in a long toast.
     */
    public final void run() {
        // removeDialog also discards the cached dialog instead of only hiding it.
        activity.removeDialog(Audio69887.LOADING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
