/*
 * Receives the binding to AudioCacheService for Audio69974. On connect it stores the service,
 * marks it ready and asks it to load this screen's own cache file; on disconnect it clears the
 * ready flag and drops the screen's cacheStore.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection
{
  final Audio69974 audio;

  AudioCacheServiceConnection(Audio69974 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    // Both casts require the binder to be a ServiceBinder whose service is an AudioCacheService,
    // or ClassCastException is thrown.
    this.audio.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
    this.audio.cacheServiceReady = true;
    this.audio.audioCacheService.requestLoad("Audio69974_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.cacheServiceReady = false;
    // The cached data belonged to the lost service, so it is dropped along with the ready flag.
    this.audio.cacheStore = null;
  }
}
