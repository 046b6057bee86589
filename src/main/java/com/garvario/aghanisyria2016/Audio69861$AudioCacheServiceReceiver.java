/*
 * A broadcast receiver that holds an activity reference and does nothing in onReceive, whatever
 * intent it is given.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69861$AudioCacheServiceReceiver extends BroadcastReceiver {
	/* package */Audio69861 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
