package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
  * This BroadcastReceiver receives ringtone service results and shows each as a toast
  *
  */
public class Audio69980$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio69980 activity;

    public Audio69980$SetRingtoneReceiver(Audio69980 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // Both result actions are registered for in onStart.
        if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
        } else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(intentAction)) {
            Toast.makeText(activity, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
        }
    }
}
