package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receiver for events broadcast by the ringtone setting service.
 */
public class Audio69923$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio69923 activity;
	
	/**
	 * Created and registered in the activity's onStart and unregistered in onStop. Both actions it
	 * listens for show a toast.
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
			 * The ringtone was set.
			 */
			Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
			
			/*
			 * The sound could not be set.
			 */
			Toast.makeText(activity, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
		}
	}
	
}
