/*
 * Connects the Audio69723 screen to the cache service through its cacheService and
 * serviceAvailable fields.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect, loads the cache file; on disconnect, resets the local cache.
 */
final class CacheServiceConnectionAlt implements ServiceConnection {

	CacheServiceConnectionAlt(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
    	player.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    	player.serviceAvailable = true;
        // The load is asked for right after binding, so the screen's cache fills without a
        // separate call.
        player.cacheService.requestLoad("Audio69723_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
    	player.serviceAvailable = false;
        player.cacheStore = null;
	}

    final Audio69723 player;
}
