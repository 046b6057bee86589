package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Takes the playback service on connect and syncs the playlists of activity and service.
 */
final class AudioServiceConnection22 implements android.content.ServiceConnection
{
	final Audio69866 activity;
	
	
	
	
	
	AudioServiceConnection22(final Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder holding an AudioService, or the cast throws.
		this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		
		if(this.activity.audioService.getState() == PlaybackState.Paused)
		{
			if(this.activity.timeUpdater != null) this.activity.timeUpdater.start();
		}
		
		if(this.activity.playlist != null && this.activity.audioService != null)
		{
			final Playlist servicePlaylist = this.activity.audioService.getPlaylist();
			
			// An empty or missing service playlist is seeded from the activity. The same playlist
			// with the same tracks is adopted from the service, so both share one object.
			if(servicePlaylist == null || servicePlaylist.size() == 0)
			{
				// Service was not previously initialized with a playlist.
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.refresh();
				this.activity.audioService.setCurrentIndex(this.activity.playlist.getCurrentIndex());
			}
			else if(this.activity.playlist.hasSameItems(servicePlaylist))
			{
				// The service holds this playlist with the same tracks.
				this.activity.playlist = servicePlaylist;
				// The list adapter must follow the replaced playlist, or rows show the old items.
				this.activity.audioService.refresh();
				this.activity.audioService.setCurrentIndex(this.activity.playlist.getCurrentIndex());
				
				// Update list adapter.
				final PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
				if(listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
			}
			
			// Playback starts only after the playlists are synced.
			if(this.activity.playlistChanged)
			{
				this.activity.playTrack(0);
				this.activity.playlistChanged = false;
			}
		}
		
		// Runs on every connect, even without a playlist.
		this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
		this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
	}
	
	
	
	
	
	public void onServiceDisconnected(ComponentName name)
	{
		// Only the flag is cleared. The audioService reference is kept.
		this.activity.serviceBound = false;
	}
}
