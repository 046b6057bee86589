package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for events broadcast by the ringtone setting service.
 */
public class Audio69923$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio69923 activity;
	
	/**
	 * Created and registered in the activity's onStart and unregistered in onStop. Both actions it
	 * listens for are ignored.
	 */
	public Audio69923$SetRingtoneReceiver(Audio69923 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
			/*
			 * The ringtone was set; no feedback is shown.
			 */
			
		} else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
			
			/*
			 * Errors are not reported.
			 */
		}
	}
	
}
