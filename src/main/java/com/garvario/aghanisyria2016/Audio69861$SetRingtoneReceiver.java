package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results. RINGTONE_SET and ERROR are both matched, and neither
 * triggers any action.
 */
public class Audio69861$SetRingtoneReceiver extends BroadcastReceiver {
        /* package */final Audio69861 activity;

        public Audio69861$SetRingtoneReceiver(Audio69861 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
