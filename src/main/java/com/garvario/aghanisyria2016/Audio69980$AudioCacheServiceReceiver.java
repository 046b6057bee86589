package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
  * Receives audio cache broadcasts; currently takes no action on them.
  *
  */
public class Audio69980$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * No constructor sets this field, so it stays null unless assigned from the same package.
     */
    Audio69980 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
