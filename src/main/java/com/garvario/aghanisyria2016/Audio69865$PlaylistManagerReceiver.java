/*
 * Reacts to the playlist manager's broadcasts for the owning Audio69865 screen. A loaded or
 * expanded playlist is read from the manager's static current playlist, given the modes stored in
 * preferences, passed to the service through applyPlaylist and shown in the list. A failed load
 * falls back to expanding the playlist from resources. The refresh spinner is hidden when
 * expansion finishes or fails with ERROR_EXPANDING.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager service and updates the
 * playlist UI and backend as necessary.
 */
public class Audio69865$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio69865 activity;

	public Audio69865$PlaylistManagerReceiver(Audio69865 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Worked out before the playlist field is replaced, so it compares the service with the
		// old playlist. It is true when the service is bound and either has no playlist or plays
		// the same one.
		boolean passToService = (activity.audioService != null)
				&& ((activity.audioService.getPlaylist() == null) || (activity.audioService
						.getPlaylist().isSamePlaylist(activity.playlist)));
		if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// The modes come from preferences before the swap, so the new playlist takes the
			// user's current choice rather than whatever was stored with it.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio69865_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				/*
				 * Replace the "now playing" playlist with the saved/expanded
				 * one we just got.
				 */
				Audio69865.applyPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				/*
				 * Update UI.
				 */
				activity.updateShuffleIndicator(activity.getPlaylistMode());

				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only the loaded path saves again here; expandPlaylist asks the manager to save
				// after expanding.
				activity.savePlaylist();
				if (passToService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// Starts the pause timer when the service is paused on this playlist, as a Paused
				// state broadcast would.
				if ((activity.audioService != null)
						&& (activity.isPlayingPlaylist())
						&& (activity.audioService.getState() == PlaybackState.Paused)
						&& (activity.timeUpdater != null)) {

					activity.timeUpdater.start();
				}
			}
		} else if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A playlist that could not be loaded is rebuilt from the resource arrays; the result
			// arrives later as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio69865_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				/*
				 * Replace the "now playing" playlist with the saved/expanded
				 * one we just got.
				 */
				Audio69865.applyPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				/*
				 * Update UI.
				 */
				activity.updateShuffleIndicator(activity.getPlaylistMode());

				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (passToService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when the manager has no current playlist, so the spinner never stays after
			// an expansion broadcast.
			activity.hideRefreshProgress();
		} else if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusValue = intent
					.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");

			// The status is matched by its exact enum name; an unknown name and every status other
			// than ERROR_EXPANDING are ignored.
			if (statusValue != null) {
				PlaylistStatus status = null;
				try {
					status = PlaylistStatus.valueOf(statusValue);
				} catch (IllegalArgumentException e) {
					status = null;
				}
				if (status != null) {
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}

			}
		}
	}
}
