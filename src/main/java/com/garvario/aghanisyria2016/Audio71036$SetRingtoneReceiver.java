/*
 * Turns SetRingtoneService result broadcasts into long toasts on the activity: one confirms the
 * sound was set, the other reports failure.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Audio71036$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio71036 activity;

    public Audio71036$SetRingtoneReceiver(Audio71036 activity)
    {
        super();

        this.activity = activity;
    }

    @Override
	public void onReceive(Context context, Intent intent)
	{
        final String action = intent.getAction();

        // Other actions are ignored; onStart registers this receiver for only these two.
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
