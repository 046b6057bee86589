/*
 * Applies the playlist manager's results to the activity. On PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * it takes the manager's current playlist and carries over the stored repeat and shuffle modes. It
 * then hands that playlist to the service through replaceServicePlaylist and redraws the list and
 * mode indicators. LOADED also saves the playlist and restarts the seek timer when the service is
 * paused. EXPANDED and an ERROR_EXPANDING status hide the refresh progress, and
 * PLAYLIST_NOT_LOADED makes the activity expand the playlist from its resource arrays.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for events broadcast by the playlist manager service.
 */
public class Audio69923$PlaylistManagerReceiver extends BroadcastReceiver {
	
	/**
	 * The activity whose playlist and views each broadcast updates; set once by the constructor.
	 */
	final Audio69923 activity;
	
	public Audio69923$PlaylistManagerReceiver(Audio69923 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// changePlaylists is worked out before activity.playlist is replaced, because it compares
		// the service's playlist with the old one. It is true when the service has no playlist or
		// is on the old one, and false when audioService is null.
		if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// Was the audio service playing the old playlist?
			boolean changePlaylists = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
			// Save the user's shuffle and repeat settings.
			RepeatMode repeatMode = activity.getRepeatMode();
			// Both modes come from the shared preferences file, so the user's choices carry over
			// to the new playlist object instead of whatever it was saved with.
			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			// Get the new playlist from the playlist manager
			Playlist newPlaylist = Audio69923_PlaylistManager.getCurrentPlaylist();
			
			// A null playlist from the manager leaves the activity, service and seek bar
			// untouched.
			if (newPlaylist != null) {
				// Use the new playlist.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				// activity.playlist already refers to the new playlist here, so inside
				// replaceServicePlaylist its argument and the playlist field are the same object.
				activity.replaceServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Sets the manager's current playlist and sends a SAVE action; the EXPANDED branch
				// does not save, because its expand intent asks the manager to save after
				// expanding.
				activity.savePlaylist();
				
				// Give the service the loaded playlist if it was playing the
				// old one.
				if (changePlaylists) {
					// Hands the new playlist to a service that had none or was on the old one,
					// even if replaceServicePlaylist returned early.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				if ((activity.audioService != null) && activity.isPlaylistActive()) {
					PlaybackState state = activity.audioService.getState();
					// A paused service gets the blink timer restarted, as a Paused state broadcast
					// would.
					if (state == PlaybackState.Paused) {
						if (activity.seekTimer != null) {
							activity.seekTimer.start();
						}
					}
				}
			}
		} else if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			
			/*
			 * Expand the playlist from the assets.
			 */
			activity.expandPlaylist();
			
		} else if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			// Computed before the swap for the same reason as in the LOADED branch.
			boolean changePlaylists = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			Playlist newPlaylist = Audio69923_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.replaceServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (changePlaylists) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Progress is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		} else if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		} else if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			String statusString = intent.getStringExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");
			
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for an unknown status name; only
				// ERROR_EXPANDING needs handling here.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
