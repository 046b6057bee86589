package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hooks up the bound player service and matches its playlist with the one shown here.
 */
final class AudioServiceConnection implements ServiceConnection {

	AudioServiceConnection(Audio69723 audio) {
		this.player = audio;
    }

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
    	player.playerService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceBound = true;
        player.updateSeekBar();
    	player.refreshPlayerState();

        // A service found paused is resumed as soon as it connects.
        if (player.playerService.getState() == PlaybackState.Paused) {
        	player.resumePlayback();
        }
        
        if ((player.playlist != null) && (player.playerService != null)) {
            Playlist servicePlaylist = player.playerService.getPlaylist();
            // An empty service takes over this playlist, starting at getPlayingIndex.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            	player.playerService.setPlaylist(player.playlist);
                player.playerService.preparePlaylist();
                player.playerService.setCurrentIndex(player.getPlayingIndex());
            } else {
                // With the same items, the service's instance is adopted here and in the adapter
                // so both share one object; differing playlists are left alone.
                if (player.playlist.hasSameItems(servicePlaylist)) {
                    player.playlist = servicePlaylist;
                    player.playerService.preparePlaylist();
                    player.playerService.setCurrentIndex(player.getPlayingIndex());
                    
                    player.getPlayingIndex();
                    PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                    if (adapter != null) {
                    	adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            player.getPlayingIndex();
            // Saved track info and list state are restored only when playbackSynced is set.
            if (player.playbackSynced) {
            	player.restoreTrackInfo();
            	player.restorePlaylistState();
            }
        }

    	player.finishServiceSetup();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Only the bound flag is cleared; playerService keeps its last reference.
		player.serviceBound = false;
	}

    final Audio69723 player;
}
