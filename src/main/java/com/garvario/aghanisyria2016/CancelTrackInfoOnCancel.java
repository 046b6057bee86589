/*
 * When the dialog is cancelled while a track-info lookup is pending, this cancels the task and
 * clears the pending item, the task and the dialog.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class CancelTrackInfoOnCancel
implements DialogInterface.OnCancelListener
{
    final Audio69974 player;

    CancelTrackInfoOnCancel(Audio69974 player)
    {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // A null task means nothing is pending, so cancelling then does nothing.
        if (player.trackInfoTask != null)
        {
            player.trackInfoTask.cancel(true);
            player.trackInfoItem = null;
            player.trackInfoTask = null;
            player.removeDialog(Audio69974.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
