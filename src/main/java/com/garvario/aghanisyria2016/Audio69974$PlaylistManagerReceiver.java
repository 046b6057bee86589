/*
 * Applies the playlist manager's results to the activity it holds. A loaded or expanded playlist
 * is taken from the manager's static current playlist and replaces the activity's playlist. It
 * takes the stored shuffle and repeat modes, is synced to the service, and refreshes the list and
 * indicators. A failed load starts an expansion, and an expansion error hides the refresh spinner.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69974$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio69974 activity;
	
	public Audio69974$PlaylistManagerReceiver(final Audio69974 context) {
		super();
		this.activity = context;
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// the service only takes the new playlist when it has none or is on the same one
			boolean playlistSync = activity.audioService != null;
			if (playlistSync) {
				// playlistSync is judged against the old playlist, before that playlist is
				// replaced below.
				if (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					playlistSync = false;
				}
			}
			// The stored preferences override whatever modes the loaded playlist carried.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			// A null result leaves the activity's playlist and views untouched.
			final Playlist newPlaylist = Audio69974_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// Only the loaded path saves here. The expanded path relies on the
				// SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
				activity.savePlaylist();

				if (playlistSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// When the service is paused on this playlist, the progress timer is restarted,
				// matching the Paused branch of the audio receiver.
				if (activity.audioService != null &&
						activity.isPlaybackActive() &&
						activity.audioService.getState() == PlaybackState.Paused) {
					if (activity.progressTimer != null) {
						activity.progressTimer.start();
					}
				}
			}
		} else if ("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to expandPlaylist, which asks the manager to fill a
			// playlist from the resource arrays.
			activity.expandPlaylist();
		} else if ("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// the service only takes the new playlist when it has none or is on the same one
			boolean playlistSync = activity.audioService != null;
			if (playlistSync) {
				if (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					playlistSync = false;
				}
			}
			
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();

			final Playlist newPlaylist = Audio69974_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
	
				activity.updateListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (playlistSync) {
					activity.audioService.setPlaylist(newPlaylist);
					activity.audioService.refresh();
				}
			}

			// The spinner is hidden even when the manager returned no playlist.
			activity.hideRefreshSpinner();
		} else if ("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusMessage = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");
			if (statusMessage != null) {
				// valueOf throws if the status extra isn't a PlaylistStatus name. Only
				// ERROR_EXPANDING has any effect.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}
}
