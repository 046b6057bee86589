/*
 * Declares a BroadcastReceiver subclass with an activity back-reference field and an empty
 * onReceive, so a broadcast delivered to it changes no state in the activity or its views.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Could receive audio cache service broadcasts but does nothing.
 */
public class Audio69866$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * onReceive does not read this field.
	 */
	Audio69866 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are ignored.
	}

}
