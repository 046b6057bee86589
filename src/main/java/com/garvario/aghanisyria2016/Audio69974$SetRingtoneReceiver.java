package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for RINGTONE_SET and ERROR results from SetRingtoneService. Both branches take no
 * action.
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
		} else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
