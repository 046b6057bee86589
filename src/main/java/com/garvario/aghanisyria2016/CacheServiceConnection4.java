package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service once bound and marks the activity ready; undoes both on disconnect.
 */
final class CacheServiceConnection4 implements ServiceConnection
{
  final Audio69923 audio;

  CacheServiceConnection4(Audio69923 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // The binder must be a ServiceBinder; anything else throws ClassCastException here.
    this.audio.audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    this.audio.ready = true;
    // Each activity loads its own cache file; Audio69974 uses a different name.
    this.audio.audioCacheService.requestLoad("Audio69923_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // Cleared first so nothing treats the service as usable while it is being released.
    this.audio.ready = false;
    this.audio.playlistExpandTask = null;
  }
}
