/*
 * The activity registers this receiver in onStart and unregisters it in onStop, so only results
 * arriving while the activity is started produce a toast.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives SetRingtoneService results and toasts whether the sound was set.
 */
public class Audio69861$SetRingtoneReceiver extends BroadcastReceiver {
        /* package */final Audio69861 activity;

        public Audio69861$SetRingtoneReceiver(Audio69861 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Toasts are shown with the activity, not the receiver's context, as their context;
            // any other action is ignored.
            if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
            } else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(activity, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }
