/*
 * Links the activity to the cache service. On connect it stores the service, marks it connected
 * and asks it to load the activity's own cache file. On disconnect it clears the flag and drops
 * the cache store.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.os.IBinder;

final class CacheServiceConnection2 implements android.content.ServiceConnection
{
	final Audio69865 activity;
	
	
	
	
	
	CacheServiceConnection2(final Audio69865 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		this.activity.cacheServiceConnected = true;
		
		this.activity.audioCacheService.requestLoad("Audio69865_cache.dat");
	}
	
	
	
	
	
	public void onServiceDisconnected(ComponentName name)
	{
		this.activity.cacheServiceConnected = false;
		this.activity.cacheStore = null;
	}
}
