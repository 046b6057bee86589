package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for events broadcast by the audio cache service.
 */
public class Audio69923$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * The owning activity; onReceive below does not use it.
	 */
	Audio69923 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service events need no handling here.
	}
}
