package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the activity's playlist with the
 * service's playlist.
 */
final class AltPlayerServiceConnection implements ServiceConnection {
    final Audio69923 activity;

    AltPlayerServiceConnection(Audio69923 a) {
        this.activity = a;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        Playlist servicePlaylist;
        PlaylistAdapter playlistAdapter;
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.bound = true;
        activity.updateSeekBar();
        Audio69923.updateNowPlayingStatus();
        // A service that was already paused at bind time shows the paused state at once.
        if (activity.audioService.getState() == PlaybackState.Paused) {
            Audio69923.showPausedState(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            servicePlaylist = activity.audioService.getPlaylist();
            // An empty or missing service playlist takes over the activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.onPlaylistChanged();
                activity.audioService.setPlaybackMode(Audio69923.currentPlaybackMode());
            } else if (activity.playlist.hasSameSource(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.onPlaylistChanged();
                activity.audioService.setPlaybackMode(Audio69923.currentPlaybackMode());
                Audio69923.currentPlaybackMode();
                playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio69923.currentPlaybackMode();
            if (activity.startPlaybackPending) {
                Audio69923.restoreScrollPosition(activity);
                Audio69923.startProgressUpdates(activity);
            }
        }
        Audio69923.onPlaybackReady(activity);
    }

    /**
     * Only clears the flag; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName className) {
        activity.bound = false;
    }
}
