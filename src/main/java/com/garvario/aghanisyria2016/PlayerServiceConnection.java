package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
	final Audio69714 audio;

	PlayerServiceConnection(Audio69714 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
		audio.audioService = (AudioService) ((ServiceBinder)service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		if (audio.audioService.getState() == PlaybackState.Paused) {
			if (audio.blinkTimer != null) {
				audio.blinkTimer.start();
			}
		}
		
		// A non-empty service playlist with the same items as the activity's replaces it, so both
		// share one object; a different one is left alone. An empty one gets the activity's list.
		if (audio.playlist != null && audio.audioService != null) {
			Playlist audioServicePlaylist = audio.audioService.getPlaylist();
			if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
				if (audio.playlist.hasSameItems(audioServicePlaylist)) {
					audio.playlist = audioServicePlaylist;
					audio.audioService.refresh();
					audio.audioService.setCurrentIndex(audio.playlist.getCurrentIndex());
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setCurrentIndex(audio.playlist.getCurrentIndex());
			}
			// The first track is played after the lists are reconciled, on whichever list was kept.
			if (audio.restorePending) {
				audio.playTrackAt(0);
				audio.restorePending = false;
			}
		}
		
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceBound = false;
	}

}
