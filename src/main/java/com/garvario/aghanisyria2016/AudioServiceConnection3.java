package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection
{
  final Audio69974 audio;

  AudioServiceConnection3(Audio69974 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.audio.audioService = ((AudioService)((ServiceBinder)paramIBinder).getService());
    this.audio.serviceBound = true;
    this.audio.updateSeekBar();
    Audio69974.updateProgress();
    // A paused service is shown as paused right away on connect.
    if (this.audio.audioService.getState() == PlaybackState.Paused)
      Audio69974.showPausedState(this.audio);
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist localPlaylist = this.audio.audioService.getPlaylist();
      if ((localPlaylist != null) && (localPlaylist.size() != 0))
      {
        // With the same content the activity adopts the service's playlist object, so both share
        // one instance. Different content leaves both untouched.
        if (this.audio.playlist.matchesContent(localPlaylist))
        {
          this.audio.playlist = localPlaylist;
          this.audio.audioService.refreshPlaylist();
          AudioService localAudioService2 = this.audio.audioService;
          Audio69974 localAudio69974 = this.audio;
          localAudioService2.setCurrentIndex(Audio69974.getCurrentIndex());
          Audio69974.getCurrentIndex();
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (localPlaylistAdapter != null)
            localPlaylistAdapter.setPlaylist(localPlaylist);
        }
      }
      else
      {
        // An empty or missing service playlist takes the activity's playlist.
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.refreshPlaylist();
        AudioService localAudioService1 = this.audio.audioService;
        Audio69974 localAudio69974 = this.audio;
        localAudioService1.setCurrentIndex(Audio69974.getCurrentIndex());
      }
      Audio69974.getCurrentIndex();
      // Pending list state is restored only after the service holds a playlist.
      if (this.audio.pendingListSync)
      {
        Audio69974.restorePendingList(this.audio);
        Audio69974.restorePendingPlayback(this.audio);
      }
    }
    // Runs on every connect, even without an activity playlist.
    Audio69974.onServiceReady(this.audio);
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.audio.serviceBound = false;
  }
}
