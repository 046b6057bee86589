/*
 * Clears Audio71036's showingTrackInfo flag when the track info dialog is cancelled.
 * InfoOkListener does the same for the OK button.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

/**
 * Back or an outside touch on the track info dialog: the dialog is no longer showing.
 */
final class InfoCancelListener implements DialogInterface.OnCancelListener
{
    final Audio71036 activity;

    InfoCancelListener(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
