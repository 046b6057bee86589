/*
 * Binds the player to the audio cache service. On connect it stores the service, raises the bound
 * flag and asks the service to load a cache file; on disconnect it clears both.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5
implements ServiceConnection
{
    final Audio69980 player;

    CacheServiceConnection5(final Audio69980 player)
    {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
		player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        player.cacheServiceBound = true;
		// The load is requested only after the reference is stored.
		player.audioCacheService.requestLoad("Audio69980_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        player.cacheServiceBound = false;
        player.audioCacheService = null;
    }
}
