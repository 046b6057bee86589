/*
 * Clears showingTrackInfo on Audio71036 when OK is pressed; InfoCancelListener does the same for
 * cancelling.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

/**
 * OK on the track info dialog: the dialog is no longer showing.
 */
final class InfoOkListener implements DialogInterface.OnClickListener
{
    final Audio71036 activity;

    InfoOkListener(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }
}
