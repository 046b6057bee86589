package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles results from Audio69723_PlaylistManager. The new playlist is taken from the manager's
 * static slot, not from the intent.
 */
public class Audio69723$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio69723 audio;
    
    public Audio69723$PlaylistManagerReceiver(Audio69723 audio)
    {
        this.audio = audio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	boolean samePlaylist = false;
        String action = intent.getAction();

        if ("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Check whether the service is playing our playlist
            if (audio.playerService != null)
            {
                Playlist currentPlaylist = audio.playerService.getPlaylist();
                // samePlaylist is decided against the activity's old playlist, before it is replaced;
                // a service with no playlist also counts. It can be true only when playerService
                // is non-null, which the later call relies on.
                if ((currentPlaylist == null) || currentPlaylist.isSamePlaylist(audio.playlist))
                {
                    samePlaylist = true;
                }
            }

            // Keep the shuffle and repeat modes saved before loading began
            RepeatMode repeatmode = audio.getRepeatMode();
            PlaylistMode playlistMode = audio.getPlaylistMode();
            
            // Get the loaded playlist
            Playlist playlist = Audio69723_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                // The loaded playlist replaces the activity's. The modes read from preferences
                // before the switch are reapplied, so the file's modes do not override the user's
                // choice.
                audio.playlist = playlist;
                
                audio.playlist.setRepeatMode(repeatmode);
                audio.playlist.setPlaylistMode(playlistMode);

                // Hand the new playlist to the player service
                audio.syncWithService(audio.playlist);

                // Update the list of tracks
                audio.updatePlaylistView(audio.getListView());

                // Update the shuffle and repeat indicators
                audio.updateShuffleIndicator(audio.getPlaylistMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());

                // Save the playlist in internal storage
                audio.savePlaylist();

                if (samePlaylist)
                {
                    // The service is handed the new playlist object directly when it was on this
                    // playlist before.
                    audio.playerService.setPlaylist(audio.playlist);
                    audio.playerService.refresh();
                }
                audio.updateSeekBar();

                if ((audio.playerService != null) && audio.isPlayingPlaylist())
                {
                    // A paused track starts the blinking time again after the reload.
                    if (audio.playerService.getState() == PlaybackState.Paused)
                    {
                        if (audio.progressTimer != null)
                            audio.progressTimer.start();
                    }
                }
            }
        }
        else if ("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	// Expand the playlist
        	audio.expandPlaylist();
        }
        else if ("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Check whether the service is playing our playlist
            if (audio.playerService != null)
            {
                Playlist currentPlaylist = audio.playerService.getPlaylist();
                if ((currentPlaylist == null) || currentPlaylist.isSamePlaylist(audio.playlist))
                {
                    samePlaylist = true;
                }
            }

            // Keep the shuffle and repeat modes saved before expanding began
            RepeatMode repeatmode = audio.getRepeatMode();
            PlaylistMode playlistMode = audio.getPlaylistMode();
            
            // Get the expanded playlist
            Playlist playlist = Audio69723_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                // Unlike the loaded case, no save is requested here, because the expand request
                // asked the manager to save.
                audio.playlist = playlist;
                
                audio.playlist.setRepeatMode(repeatmode);
                audio.playlist.setPlaylistMode(playlistMode);

                // Hand the new playlist to the player service
                audio.syncWithService(audio.playlist);

                // Update the list of tracks
                audio.updatePlaylistView(audio.getListView());

                // Update the shuffle and repeat indicators
                audio.updateShuffleIndicator(audio.getPlaylistMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());

                if (samePlaylist)
                {
                    audio.playerService.setPlaylist(audio.playlist);
                    audio.playerService.refresh();
                }
            }

            // Stop the animated progress indicator
            audio.hideRefreshProgress();
        }
        else if ("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        	// Don't do anything...
        }
        else if ("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.ERROR".equals(action))
        {
        	// Handle error
            String status = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");
        	if (status != null)
        	{
        		// valueOf throws for an unknown status string. Only ERROR_EXPANDING is handled,
        		// and it stops the refresh spinner.
        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
                	default:
                		break;
                		
                	case ERROR_EXPANDING:
                		audio.hideRefreshProgress();        // Stop animating the progress
                        break;
                }
            }
    	}
    }
}
