package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlayerServiceConnection implements ServiceConnection {
	final Audio69719 audio;

	AltPlayerServiceConnection(Audio69719 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
		audio.audioService = (AudioService) ((ServiceBinder)service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		Audio69719.refreshPlaybackState();
		if (audio.audioService.getState() == PlaybackState.Paused) {
			Audio69719.onPausedState(audio);
		}
		
		// A non-empty service playlist that differs from the activity's replaces it. Otherwise the
		// activity's list is pushed to the service.
		if (audio.playlist != null && audio.audioService != null) {
			Playlist audioServicePlaylist = audio.audioService.getPlaylist();
			if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
				if (audio.playlist.differsFrom(audioServicePlaylist)) {
					audio.playlist = audioServicePlaylist;
					audio.audioService.applyChanges();
					audio.audioService.setPlaybackOptions(Audio69719.getPlaybackOptions());
					Audio69719.getPlaybackOptions();
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.applyChanges();
				audio.audioService.setPlaybackOptions(Audio69719.getPlaybackOptions());
			}
			Audio69719.getPlaybackOptions();
			// The restore runs after the lists are reconciled, on whichever list was kept.
			if (audio.restorePending) {
				Audio69719.restorePlaylistView(audio);
				Audio69719.restoreTrackInfoDialog(audio);
			}
		}
		
		Audio69719.refreshControls(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceBound = false;
	}

}
