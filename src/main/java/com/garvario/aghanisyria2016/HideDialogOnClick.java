/*
 * Click listener that clears the player's showingTrackInfo flag whatever button (which) was
 * pressed, marking track info as not shown.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class HideDialogOnClick
implements DialogInterface.OnClickListener
{
    final Audio69974 player;

    HideDialogOnClick(final Audio69974 player)
    {
        this.player = player;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        player.showingTrackInfo = false;
    }
}
