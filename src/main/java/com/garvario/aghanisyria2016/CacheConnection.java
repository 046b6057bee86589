/*
 * Keeps the Audio69071036 screen's cacheService and cacheAvailable fields matching the binding;
 * the flag is true exactly while the field holds a connected service.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and has it load this screen's cache file as soon as it connects.
 */
final class CacheConnection implements ServiceConnection
{
    final Audio71036 activity;

    CacheConnection(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheAvailable = true;
        // The load is asked for right after the fields are set, so the screen needs no separate
        // call to fill its cache.
        activity.cacheService.requestLoad("Audio71036_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.cacheAvailable = false;
        activity.cacheService = null;
    }
}
