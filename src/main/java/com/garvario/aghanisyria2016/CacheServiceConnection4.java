/*
 * Same cache binding as for Audio69974, but for Audio69923. On connect it stores the service, sets
 * the ready flag and requests this screen's own cache file; on disconnect it clears the flag and
 * cacheStore.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection
{
  final Audio69923 audio;

  CacheServiceConnection4(Audio69923 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    // Requires a ServiceBinder whose service is an AudioCacheService; any other binder makes a
    // cast throw.
    this.audio.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
    this.audio.cacheServiceReady = true;
    this.audio.audioCacheService.requestLoad("Audio69923_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.cacheServiceReady = false;
    // The cache data of the lost service is not kept.
    this.audio.cacheStore = null;
  }
}
