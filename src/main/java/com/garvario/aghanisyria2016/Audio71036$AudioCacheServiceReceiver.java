package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for cache broadcasts. onReceive does not read the activity field.
 */
public class Audio71036$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio71036 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache broadcasts need no handling in this activity
	}
}
