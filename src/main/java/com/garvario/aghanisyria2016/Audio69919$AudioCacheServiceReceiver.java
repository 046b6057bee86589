/*
 * Broadcast receiver with a field for the Audio69919 screen; its onReceive takes no action for any
 * intent.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69919$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio69919 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
