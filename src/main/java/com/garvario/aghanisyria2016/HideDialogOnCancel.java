/*
 * Cancel listener that only clears the player's showingTrackInfo flag, so track info no longer
 * counts as shown.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class HideDialogOnCancel
implements DialogInterface.OnCancelListener
{
    final Audio69974 player;

    HideDialogOnCancel(final Audio69974 player)
    {
        this.player = player;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        player.showingTrackInfo = false;
    }
}
