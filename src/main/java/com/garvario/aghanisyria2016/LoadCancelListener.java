package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog stops any running info task and clears the partly loaded track
 * info.
 */
final class LoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio69887 activity;

    LoadCancelListener(Audio69887 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no info task, nothing is reset and the loading dialog is not removed here.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(Audio69887.LOADING_TRACK_INFO_DIALOG_ID);
        }
    }
}
