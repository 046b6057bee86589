/*
 * Removes Audio71036's getting-track-info dialog and shows a long toast with the
 * unable-to-get-track-info text in its place, so the user is left with no dialog open.
 */
package com.garvario.aghanisyria2016;

import android.widget.Toast;

/**
 * Posted when dialog 3 opens with no item: closes it and says no track info was found.
 */
final class PostNoItemRunnable implements Runnable
{
    final Audio71036 activity;

    PostNoItemRunnable(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio71036.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
