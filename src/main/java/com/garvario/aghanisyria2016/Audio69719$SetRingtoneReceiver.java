/*
 * Turns the ringtone service's result broadcasts into long toasts shown on the activity.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Registered in the activity's onStart for the ringtone-set and error broadcasts from
 * SetRingtoneService, and unregistered again in onStop.
 */
public class Audio69719$SetRingtoneReceiver extends BroadcastReceiver
    {
        final Audio69719 audio;
        
        /**
         * The activity is used only as the context of each toast.
         */
        public Audio69719$SetRingtoneReceiver(Audio69719 audio)
        {
            this.audio = audio;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any other action, even one that gets through the filter, shows nothing.
            if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(audio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
            }
            else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(audio, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }
