/*
 * Connects the player activity to the audio service. On connection it stores the service, marks it
 * bound and syncs the seek bar. It then reconciles the activity's playlist with the one the
 * service holds and refreshes the shuffle and repeat indicators. On disconnect only the bound flag
 * is cleared; playerService is not reset.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

	AudioServiceConnection(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
    	// The cast assumes the binder is this app's ServiceBinder.
    	player.playerService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceBound = true;
        player.updateSeekBar();

        // A service found paused starts the blinking time as soon as it connects.
        if (player.playerService.getState() == PlaybackState.Paused) {
        	if (player.progressTimer != null) {
        		player.progressTimer.start();
        	}
        }
        
        if ((player.playlist != null) && (player.playerService != null)) {
            Playlist servicePlaylist = player.playerService.getPlaylist();
            // An empty service takes over this playlist, starting at this playlist's current track.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            	player.playerService.setPlaylist(player.playlist);
                player.playerService.refresh();
                player.playerService.setCurrentIndex(player.playlist.getCurrentIndex());
            } else {
                // When the items match, the activity adopts the service's playlist object and the
                // adapter is pointed at it. setCurrentIndex then reapplies the service's own
                // index. When the items differ, nothing is changed.
                if (player.playlist.hasSameItems(servicePlaylist)) {
                    player.playlist = servicePlaylist;
                    player.playerService.refresh();
                    player.playerService.setCurrentIndex(player.playlist.getCurrentIndex());
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                    if (adapter != null) {
                    	adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // The first track is played only when startPlaybackOnLoad is set.
            if (player.startPlaybackOnLoad) {
            	// Always starts at index 0, whatever the playlist's current index. Clearing the
            	// flag keeps a later reconnect from restarting playback.
            	player.playTrack(0);
            	player.startPlaybackOnLoad = false;
            }
        }

    	player.updateShuffleIndicator(player.getPlaylistMode());
    	player.updateRepeatIndicator(player.getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		player.serviceBound = false;
	}

    final Audio69723 player;
}
