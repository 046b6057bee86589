/*
 * A cancel listener for the progress dialog shown while track info loads. It undoes the lookup
 * state so that a later request starts fresh.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 stops the pending track info lookup and closes the dialog.
 */
final class InfoCancelRunnable implements DialogInterface.OnCancelListener
{
    final Audio71036 activity;

    InfoCancelRunnable(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Nothing runs when no lookup is pending.
        if (activity.infoLoadTask != null)
        {
            activity.infoLoadTask.cancel(true);
            // Both fields are nulled so a later request does not see this lookup as still pending.
            activity.pendingInfoItem = null;
            activity.infoLoadTask = null;
            activity.removeDialog(Audio71036.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
