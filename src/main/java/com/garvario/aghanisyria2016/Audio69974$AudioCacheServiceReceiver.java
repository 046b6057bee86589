/*
 * A broadcast receiver whose onReceive does nothing, so any intent delivered to it has no effect.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69974$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio69974 activity;

    public Audio69974$AudioCacheServiceReceiver()
    {
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
