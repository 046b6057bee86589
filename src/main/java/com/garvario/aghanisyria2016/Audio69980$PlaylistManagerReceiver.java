/*
 * Applies playlist-manager results to the Audio69980 screen. A loaded or expanded playlist is read
 * from the manager's static current playlist and given the repeat and shuffle modes stored in
 * preferences. It is then attached to the service and shown in the list. If the service was
 * playing this list, or had none, the playlist is also pushed to the service. A failed load starts
 * an expansion, whose result comes back here as PLAYLIST_EXPANDED or as an ERROR status.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
  * This BroadcastReceiver reacts to playlist manager broadcasts
  *
  */
public class Audio69980$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio69980 activity;

    public Audio69980$PlaylistManagerReceiver(Audio69980 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if ("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
            // This is computed before the activity's playlist is replaced, so it compares against
            // the old list. A null service gives false, and a service without a playlist gives
            // true.
            boolean playingThisList = (activity.audioService != null &&
                                  (activity.audioService.getPlaylist() == null ||
                                  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

            // The stored preference modes overwrite whatever modes the manager's playlist carries,
            // so the user's current settings win.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playOrder = activity.getPlaylistMode();

            Playlist audioPlaylist = Audio69980_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the screen unchanged.
            if (audioPlaylist != null) {
                activity.playlist = audioPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playOrder);
                activity.attachPlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.refreshIndicators();
                // Only the load path saves again. The expand path relies on the
                // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                activity.savePlaylist();
                if (playingThisList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.refreshSeekBar();
                // refreshSeekBar does not start the blink, so a paused service gets its blinking
                // time restored here.
                if (activity.audioService != null &&
                        activity.isPlayingThisPlaylist() &&
                        activity.audioService.getState() == PlaybackState.Paused) {
                    activity.startBlinking();
                }

            }
        } else if ("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
            // When nothing could be loaded, the list is rebuilt by expandPlaylist, which sends
            // EXPAND and shows the refresh spinner.
            activity.expandPlaylist();
        } else if ("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
            boolean playingThisList = (activity.audioService != null &&
                                  (activity.audioService.getPlaylist() == null ||
                                   activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playOrder = activity.getPlaylistMode();

            Playlist audioPlaylist = Audio69980_PlaylistManager.getCurrentPlaylist();
            if (audioPlaylist != null) {
                activity.playlist = audioPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playOrder);
                activity.attachPlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.refreshIndicators();
                if (playingThisList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // This runs even when no playlist came back, so the spinner started by expandPlaylist
            // stops once expansion reports.
            activity.hideExpandProgress();
        } else if ("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            // nothing to do once the playlist is saved
        } else if ("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
            String statusMessage = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");
            if (statusMessage != null) {
                // valueOf throws on a STATUS value that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideExpandProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
