/*
 * Connects Audio69974 to AudioService and reconciles the two playlists once the binding arrives.
 * If the service's playlist has the same items, the screen adopts the service's object and points
 * the list adapter at it. If the service has no playlist or an empty one, the screen pushes its
 * own. A pending first-track request is then played, and the shuffle and repeat indicators are
 * redrawn.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection
{
  final Audio69974 audio;

  AudioServiceConnection3(Audio69974 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    this.audio.audioService = ((AudioService)((ServiceBinder)service).getService());
    this.audio.serviceBound = true;
    // The seek bar can only be filled once audioService is set on the line above.
    this.audio.updateSeekBar();
    // A paused service starts the blinking time right away on connect.
    if ((this.audio.audioService.getState() == PlaybackState.Paused) && (this.audio.progressTimer != null))
      this.audio.progressTimer.start();
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // When the service holds a non-empty playlist with different items, neither side is
        // changed.
        if (this.audio.playlist.hasSameItems(servicePlaylist))
        {
          this.audio.playlist = servicePlaylist;
          this.audio.audioService.refresh();
          // After the swap above, this reads the current index from the service's own playlist
          // object, so the service keeps its position.
          this.audio.audioService.setCurrentIndex(this.audio.playlist.getCurrentIndex());
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (playlistAdapter != null)
            playlistAdapter.setPlaylist(servicePlaylist);
        }
      }
      else
      {
        // The service has no usable playlist here, so the screen's list and its current index
        // become the service's.
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.refresh();
        this.audio.audioService.setCurrentIndex(this.audio.playlist.getCurrentIndex());
      }
      // The first track is played only after the service holds a playlist.
      if (this.audio.pendingListSync)
      {
        this.audio.playTrack(0);
        this.audio.pendingListSync = false;
      }
    }
    // Runs on every connect, even when the screen has no playlist.
    this.audio.updateShuffleIndicator(this.audio.getPlaylistMode());
    this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.serviceBound = false;
  }
}
