/*
 * Applies the playlist manager's broadcasts to the activity. A loaded or expanded playlist is
 * taken from Audio69861_PlaylistManager.getCurrentPlaylist and given the repeat and shuffle modes
 * stored in preferences. It is then passed to the service through setServicePlaylist and shown in
 * the list. A not-loaded result starts an expansion, and a finished expansion or an expansion
 * error hides the progress indicator.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69861$PlaylistManagerReceiver extends BroadcastReceiver {
		/* package */final Audio69861 activity;

		public Audio69861$PlaylistManagerReceiver(Audio69861 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceNeedsReset can only become true when audioService is non-null, so the
				// reset below only ever calls a live service. A service with no playlist always
				// gets reset.
				boolean serviceNeedsReset = false;
				if (activity.audioService != null) {
					serviceNeedsReset = (activity.audioService.getPlaylist() != null) ? activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) : true;
				}
				// Both modes are read from preferences and applied to the incoming playlist,
				// replacing whatever modes it carried.
				RepeatMode savedRepeatMode = activity.getRepeatMode();
				PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Audio69861_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the screen untouched.
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(savedRepeatMode);
					activity.playlist.setPlaylistMode(savedPlaylistMode);
					Audio69861.setServicePlaylist(activity, activity.playlist);
					Audio69861.updateListAdapter(activity, activity.getListView());
					Audio69861.updateModeIndicators(activity);
					// Only a loaded playlist is saved here; the expand request already carries
					// SAVE_AFTER_EXPANDING.
					activity.savePlaylist();
					if (serviceNeedsReset) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					// After a load the seek bar is refreshed, and a paused service on this
					// playlist makes the elapsed time blink again.
					activity.updateSeekBar();
					if (activity.audioService != null && activity.isPlayingPlaylist()) {
						PlaybackState state = activity.audioService.getState();
						if (state == PlaybackState.Paused) {
							Audio69861.startBlinking(activity);
						}
					}
				}
			} else if ("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				activity.expandPlaylist();
			} else if ("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceNeedsReset = false;
				if (activity.audioService != null) {
					serviceNeedsReset = (activity.audioService.getPlaylist() != null) ? activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) : true;
				}
				RepeatMode savedRepeatMode = activity.getRepeatMode();
				PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
				Playlist newPlaylist = Audio69861_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(savedRepeatMode);
					activity.playlist.setPlaylistMode(savedPlaylistMode);
					Audio69861.setServicePlaylist(activity, activity.playlist);
					Audio69861.updateListAdapter(activity, activity.getListView());
					Audio69861.updateModeIndicators(activity);
					if (serviceNeedsReset) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				// The indicator is hidden even if no playlist came back.
				activity.hideProgressIndicator();
			} else if ("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent
						.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// ends the progress indicator; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}
