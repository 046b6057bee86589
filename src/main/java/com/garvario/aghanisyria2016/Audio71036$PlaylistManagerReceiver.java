/*
 * Applies the results of the playlist manager service to the activity. A load or expand result is
 * taken from Audio71036_PlaylistManager's static playlist holder and becomes the activity's
 * playlist, with the repeat and shuffle modes read from preferences. It is then synced to the
 * player service and redrawn; after a load it is also saved again and the seek bar and blinking
 * are refreshed. A failed load falls back to expanding from resources, and both an expand result
 * and an expand error end the refresh spinner.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71036$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio71036 activity;

    public Audio71036$PlaylistManagerReceiver(Audio71036 activity)
    {
        super();

        this.activity = activity;
    }

    @Override
	public void onReceive(Context context, Intent intent)
	{
        final String action = intent.getAction();

        if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, so it compares the service's list
			// with the list shown before this load. A service with no playlist counts as playing
			// this list.
			final boolean playingThisList =
						(activity.playerService != null &&
							(activity.playerService.getPlaylist() == null ||
								activity.playerService.getPlaylist().isSamePlaylist(activity.playlist)));

			// The saved settings overwrite the modes that came with the loaded list, so the user's
			// choices win over whatever was stored with the file.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// A null result means nothing was handed over, and the activity keeps its current
			// playlist.
			final Playlist savedPlaylist = Audio71036_PlaylistManager.getPlaylist();

			if (savedPlaylist != null)
			{
				activity.playlist = savedPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Audio71036.syncServicePlaylist(activity, activity.playlist);

				Audio71036.refreshListView(activity, activity.getListView());

				Audio71036.updateModeIcons(activity);

				// Sends the list back to the manager with the SAVE action; the manager answers
				// with PLAYLIST_SAVED, which needs no handling.
				activity.savePlaylist();

				if (playingThisList)
				{
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.refresh();
				}

				activity.updateSeekBar();

				// Restores the paused blinking for a service that is already paused on this list,
				// as a Paused state broadcast would.
				if (activity.playerService != null && activity.isPlayingPlaylist() &&
						activity.playerService.getState() == PlaybackState.Paused)
				{
					Audio71036.startBlinking(activity);
				}
			}
		}
        else if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Proceed directly to expand operation
			activity.expandPlaylist();
		}
        else if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			final boolean playingThisList =
						(activity.playerService != null &&
							(activity.playerService.getPlaylist() == null ||
								activity.playerService.getPlaylist().isSamePlaylist(activity.playlist)));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			final Playlist savedPlaylist = Audio71036_PlaylistManager.getPlaylist();

			if (savedPlaylist != null)
			{
				activity.playlist = savedPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Audio71036.syncServicePlaylist(activity, activity.playlist);

				Audio71036.refreshListView(activity, activity.getListView());

				Audio71036.updateModeIcons(activity);

				if (playingThisList)
				{
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.refresh();
				}
			}

			// Runs even when no playlist was handed over, so the spinner started by expandPlaylist
			// still stops.
			activity.hideProgressIndicator();
		}
        else if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to update once the playlist is saved
		}
        else if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.ERROR".equals(action))
		{
			final String statusName = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");

			if (statusName != null)
			{
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// changes the screen, by stopping the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);

				switch (status)
				{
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
