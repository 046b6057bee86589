package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop, so results arriving while the activity is
 * stopped are never received.
 */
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

        // Neither result is shown to the user
        if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
        else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
