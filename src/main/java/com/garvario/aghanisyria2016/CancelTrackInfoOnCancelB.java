/*
 * When the dialog is cancelled while a track-info loader is pending, this cancels the loader and
 * clears the pending item, the loader and dialog 3.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class CancelTrackInfoOnCancelB implements DialogInterface.OnCancelListener
{
    final Audio69980 player;

    CancelTrackInfoOnCancelB(Audio69980 player)
    {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // A null loader means nothing is pending, so cancelling then does nothing.
        if (player.trackInfoLoader != null)
        {
            player.trackInfoLoader.cancel(true);
            player.gettingTrackInfo = null;
            player.trackInfoLoader = null;
            player.removeDialog(3);
        }
    }
}
