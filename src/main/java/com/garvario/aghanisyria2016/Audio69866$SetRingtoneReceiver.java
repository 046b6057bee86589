/*
 * Shows the outcome of a SetRingtoneService request. The activity's setTrackAs starts the service,
 * and this receiver turns the RINGTONE_SET or ERROR broadcast that comes back into a long toast
 * with a fixed string resource.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives broadcasts from the ringtone setting background service.
 */
public class Audio69866$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Set by the constructor and used as the toast's Context, so it must not be null.
	 */
	final Audio69866 activity;

	public Audio69866$SetRingtoneReceiver(Audio69866 activity) {
		this.activity = activity;
	}

	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts sent while the activity is
	 * stopped never arrive here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The filter built in onStart lists only these two actions, so no other action reaches the
		// branches below.
		String action = intent.getAction();
		// The success and the error broadcast each show a long toast.
		if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(activity, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
		}
	}
}
