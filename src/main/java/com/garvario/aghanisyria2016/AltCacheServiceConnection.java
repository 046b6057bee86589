package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
	final Audio69719 audio;

	AltCacheServiceConnection(Audio69719 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		audio.bound = true;			
		// Each activity loads its own cache file; Audio69714 uses a different name.
		audio.audioCacheService.requestLoad("Audio69719_cache.dat");
		
		Audio69719.getPlaybackOptions();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// The flag is cleared before releaseCacheState runs.
		audio.bound = false;
		Audio69719.releaseCacheState(audio);
		
		Audio69719.getPlaybackOptions();
	}
}
