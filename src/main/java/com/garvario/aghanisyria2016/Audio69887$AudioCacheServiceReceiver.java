/*
 * Declares a broadcast receiver whose onReceive does nothing for any intent, so receiving a
 * broadcast never changes the activity.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache service broadcasts; its onReceive ignores every intent.
 */
public class Audio69887$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio69887 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
