package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
  * This BroadcastReceiver receives ringtone service results; it takes no action on them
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

        // Both result actions are registered for in onStart, yet neither branch changes any state.
        if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

        } else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(intentAction)) {

        }
    }
}
