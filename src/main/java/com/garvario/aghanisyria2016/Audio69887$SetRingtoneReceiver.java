/*
 * Shows a long toast on the activity for each result broadcast by SetRingtoneService. The activity
 * registers it in onStart for RINGTONE_SET and ERROR and unregisters it in onStop.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// receives the results broadcast by SetRingtoneService
public class Audio69887$SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * Used as the toast context in place of the context passed to onReceive.
     */
    final Audio69887 activity;

    public Audio69887$SetRingtoneReceiver(Audio69887 activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * Both the ringtone-set and error actions are matched here, and each shows a long toast on the
     * activity.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
        }
        else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action))
        {
            Toast.makeText(activity, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
        }
    }
}
