/*
 * Broadcast receiver that holds an Audio69723 reference; its onReceive does nothing with any
 * intent it gets.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69723$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio69723 audio;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
