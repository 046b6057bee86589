package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class PlaybackCancelListener implements DialogInterface.OnCancelListener {
    final Audio69919 activity;

    PlaybackCancelListener(Audio69919 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no info task, nothing is reset and the loading dialog is not removed here.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.infoTask = null;
            activity.removeDialog(Audio69919.LOADING_TRACK_INFO_DIALOG_ID);
        }
    }
}
