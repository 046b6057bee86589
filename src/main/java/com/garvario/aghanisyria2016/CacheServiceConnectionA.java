/*
 * Connect stores the service and raises cachePending; disconnect lowers it and has the Audio69861
 * screen clear its cache store.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Takes the cache service on connect and asks it to load this activity's own cache file.
 */
final class CacheServiceConnectionA implements android.content.ServiceConnection
{
	final Audio69861 activity;
	
	
	
	
	
	CacheServiceConnectionA(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast expects the bound service to hand back a ServiceBinder; any other binder throws
		// ClassCastException here.
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// Stays true from the load request until the service disconnects.
		this.activity.cachePending = true;
		
		this.activity.audioCacheService.requestLoad("Audio69861_cache.dat");
	}
	
	
	
	
	
	public void onServiceDisconnected(ComponentName name)
	{
		this.activity.cachePending = false;
		Audio69861.clearCacheStore(this.activity);
	}
}
