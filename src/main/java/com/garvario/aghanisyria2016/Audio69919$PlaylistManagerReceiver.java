/*
 * Applies the results of Audio69919_PlaylistManager requests to the activity; the playlist itself
 * comes from the manager's static getCurrentPlaylist, not from the intent. A loaded or expanded
 * playlist replaces activity.playlist, takes the repeat and shuffle modes stored in preferences,
 * is handed to the audio service and redrawn. A load that finds nothing starts an expansion
 * instead, and the refresh spinner started by that expansion is hidden when it returns or fails
 * with ERROR_EXPANDING.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69919$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Set once in the constructor; onStart registers this receiver and onStop unregisters it.
     */
    final Audio69919 activity;

    public Audio69919$PlaylistManagerReceiver(Audio69919 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // True when the service exists and either has no playlist or holds the same list as
            // the activity's current one, so a service playing another playlist is left alone. It
            // is computed before activity.playlist is replaced so the comparison uses the old
            // list.
            boolean shouldReplaceService = !(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // get properties
            RepeatMode repeatMode = activity.getRepeatMode();
            // Both modes come from the shared preferences, so the user's stored choice overrides
            // whatever the loaded playlist carried.
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // load
            Playlist loadedPlaylist = Audio69919_PlaylistManager.getCurrentPlaylist();
            // A null result skips the whole update.
            if (loadedPlaylist != null)
            {
                // restore
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // update server playlist
                activity.applyPlaylist(activity.playlist);

                // update local playlist UI
                activity.refreshList(activity.getListView());

                activity.refreshIndicators();
                // Writes the playlist back through the manager so the reapplied modes are stored
                // as well.
                activity.savePlaylist();

                // update service
                if (shouldReplaceService)
                {
                    // shouldReplaceService being true proves audioService is non-null here.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // update UI
                activity.updateSeekBar();

                // a paused player shows the current time blinking
                if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused)
                    activity.startBlinking();
            }
        }

        else if ("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // A failed load falls back to building the playlist from resources; that result
            // returns here as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        }

        else if ("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same check as for a loaded playlist, again taken before activity.playlist is
            // replaced.
            boolean shouldReplaceService = !(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // get properties
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // load
            Playlist loadedPlaylist = Audio69919_PlaylistManager.getCurrentPlaylist();
            // Whether or not a playlist came back, the refresh spinner is hidden after this block.
            if (loadedPlaylist != null)
            {
                // restore
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // No savePlaylist here, because expandPlaylist asked the manager to save after
                // expanding.
                activity.applyPlaylist(activity.playlist);

                // update local playlist UI
                activity.refreshList(activity.getListView());

                activity.refreshIndicators();

                // update service
                if (shouldReplaceService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // turn off the spinning status bar
            activity.hideRefreshProgress();
        }
        else if ("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // A missing extra is skipped, but PlaylistStatus.valueOf throws if the extra is not
            // the name of a constant.
            String statusValue = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");
            if (statusValue != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                switch (status)
                {
                    // Only an expansion error hides the spinner; other statuses change nothing.
                    case ERROR_EXPANDING:
                    {
                        activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
