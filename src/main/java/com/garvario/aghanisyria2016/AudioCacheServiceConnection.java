package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection
{
  final Audio69974 audio;

  AudioCacheServiceConnection(Audio69974 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // The binder must be a ServiceBinder; anything else throws ClassCastException here.
    this.audio.audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
    this.audio.audioReady = true;
    // Uses its own cache file, separate from Audio69923's.
    this.audio.audioCacheService.requestLoad("Audio69974_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // Cleared first so nothing treats the service as usable while it is being released.
    this.audio.audioReady = false;
    this.audio.playlistState = null;
  }
}
