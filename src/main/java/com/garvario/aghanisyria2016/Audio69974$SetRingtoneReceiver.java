/*
 * Compares each delivered action with the ringtone service's two result actions and ignores
 * anything else. The activity given at construction is its only state.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Listens for RINGTONE_SET and ERROR results from SetRingtoneService and tells the user with a
 * long toast.
 */
public class Audio69974$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio69974 activity;
	
	public Audio69974$SetRingtoneReceiver(final Audio69974 context)
	{
		super();
		this.activity = context;
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Toasts are built on the held activity rather than on the context argument of
			// onReceive.
			Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(activity, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
		}
	}
}
