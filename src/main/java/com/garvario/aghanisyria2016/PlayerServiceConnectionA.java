/*
 * Follows the same flow as the other service connections, but records binding in serviceBound and
 * never passes a current index to the service. It reaches the activity's playback and indicator
 * code through static Audio69861 helpers that take the activity. Seeding and adopting a playlist
 * both end with a service refresh, and a service holding a different playlist is left untouched.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Takes the playback service on connect and syncs the playlists of activity and service.
 */
final class PlayerServiceConnectionA implements android.content.ServiceConnection
{
	final Audio69861 activity;
	
	
	
	
	
	PlayerServiceConnectionA(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder; another IBinder throws ClassCastException before
		// serviceBound is set.
		this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		
		// A service found paused gets the paused display at once.
		if(this.activity.audioService.getState() == PlaybackState.Paused)
		{
			Audio69861.startBlinking(this.activity);
		}
		
		if(this.activity.playlist != null)
		{
			final Playlist servicePlaylist = this.activity.audioService.getPlaylist();
			
			// An empty or missing service playlist is seeded from the activity. The same playlist
			// with the same tracks is adopted from the service, so both share one object.
			if(servicePlaylist == null || servicePlaylist.size() == 0)
			{
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.refresh();
			}
			else if(this.activity.playlist.hasSameItems(servicePlaylist))
			{
				this.activity.playlist = servicePlaylist;
				this.activity.audioService.refresh();
				
				final PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
				if(listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
			}
			
			// Playback requested before the service was bound starts once the playlists are synced.
			if(this.activity.startPlaybackOnLoad)
			{
				Audio69861.playFirstTrack(this.activity);
				Audio69861.clearStartPlaybackOnLoad(this.activity);
			}
		}
		
		// Runs even when the activity has no playlist, so the indicators always follow the service
		// just bound.
		Audio69861.updateModeIndicators(this.activity);
	}
	
	
	
	
	
	public void onServiceDisconnected(ComponentName name)
	{
		this.activity.serviceBound = false;
	}
}
