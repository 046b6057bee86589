/*
 * On connect, the activity stores the cache service, marks it bound, and asks it to load the
 * activity's cache file. On disconnect, only the bound flag and cacheStore are cleared, and
 * audioCacheService keeps its last reference.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Audio69714 audio;

	CacheServiceConnection(Audio69714 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast requires the binder to be a ServiceBinder whose service is an
		// AudioCacheService; anything else throws ClassCastException.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		audio.cacheServiceBound = true;			
		audio.audioCacheService.requestLoad("Audio69714_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// The flag is cleared before cacheStore is dropped.
		audio.cacheServiceBound = false;
		audio.cacheStore = null;
	}
}
