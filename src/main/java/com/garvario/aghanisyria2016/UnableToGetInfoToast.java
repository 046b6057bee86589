/*
 * Removes the getting-track-info dialog, then shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.garvario.aghanisyria2016;

import android.widget.Toast;

final class UnableToGetInfoToast
implements Runnable
{
    final Audio69974 activity;

    UnableToGetInfoToast(final Audio69974 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio69974.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
