package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds this screen to the playback service and brings the playlist and UI in line with it.
 */
final class PlayerServiceConnection2
implements ServiceConnection
{
    final Audio69980 player;

    PlayerServiceConnection2(final Audio69980 player)
    {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast assumes the binder is a ServiceBinder.
        final AudioService ns = (AudioService) ((ServiceBinder) service).getService();
        // The service field and the flag are set before the UI refreshes, so those calls already
        // see the service.
        player.audioService = ns;
        player.serviceConnected = true;
        player.refreshSeekBar();
        Audio69980.syncPlaybackUi();

        if (player.audioService.getState() == PlaybackState.Paused)
        {
            player.restorePausedState();
        }

        if (player.playlist != null && player.audioService != null)
        {
            Playlist audioPlaylist = player.audioService.getPlaylist();

            // A service with no tracks takes this screen's playlist and current track index.
            if (audioPlaylist == null || audioPlaylist.getCount() == 0)
            {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refreshPlaylist();
                player.audioService.setCurrentTrack(Audio69980.getCurrentTrackIndex());
            }
            else if (player.playlist.matches(audioPlaylist))
            {
                // Matching playlists: this screen adopts the service's instance and points the
                // adapter at it, so both share one object. Any other playlist held by the service
                // is left unchanged.
                player.playlist = audioPlaylist;
                player.audioService.refreshPlaylist();
                player.audioService.setCurrentTrack(Audio69980.getCurrentTrackIndex());
                Audio69980.getCurrentTrackIndex();
                PlaylistAdapter pa = ((PlaylistAdapter) player.getListAdapter());

                if (pa != null)
                {
                    pa.setPlaylist(audioPlaylist);
                }
            }

            Audio69980.getCurrentTrackIndex();

            // The saved list and view state are restored only when a first sync is pending.
            if (player.pendingInitialSync)
            {
                player.restoreListState();
                player.restorePlaylistView();
            }
        }

        // Runs even when no playlist is set.
        player.finishConnect();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared. audioService keeps its last reference.
        player.serviceConnected = false;
    }
}
