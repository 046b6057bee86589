/*
 * Syncs the player with the playback service when it binds. It stores the service, refreshes the
 * seek bar and blink state, and reconciles the two playlists. It then plays the first track if a
 * first sync is pending and refreshes the indicators.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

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
        // The cast assumes the binder is a ServiceBinder. The service field and the flag are set
        // before the UI refreshes, so those calls already see the service.
        player.audioService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceConnected = true;
        player.refreshSeekBar();

        // When the service is paused, the player starts blinking.
        if (player.audioService.getState() == PlaybackState.Paused)
        {
            player.startBlinking();
        }

        if (player.playlist != null && player.audioService != null)
        {
            Playlist audioPlaylist = player.audioService.getPlaylist();

            // A service with no playlist, or an empty one, takes the player's list and its current
            // index.
            if (audioPlaylist == null || audioPlaylist.size() == 0)
            {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refresh();
                player.audioService.setCurrentIndex(player.playlist.getCurrentIndex());
            }
            else if (player.playlist.hasSameItems(audioPlaylist))
            {
                player.playlist = audioPlaylist;
                player.audioService.refresh();
                player.audioService.setCurrentIndex(player.playlist.getCurrentIndex());
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(audioPlaylist);
                }
            }

            // The first track is played only when a first sync is pending.
            if (player.pendingInitialSync)
            {
                player.playTrack(0);
                player.pendingInitialSync = false;
            }
        }

        player.refreshIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; the service field keeps its value.
        player.serviceConnected = false;
    }
}
