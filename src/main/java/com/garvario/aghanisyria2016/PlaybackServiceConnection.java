/*
 * On connect, stores the service and marks the activity bound, then decides which playlist wins.
 * An empty service takes the activity's playlist; a service with the same items has its instance
 * adopted by the activity and adapter; a different service playlist is left as it is. A pending
 * start request then plays track 0, and the shuffle and repeat indicators are redrawn last.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the activity's playlist with the
 * service's playlist.
 */
final class PlaybackServiceConnection implements ServiceConnection {
    final Audio69923 activity;

    PlaybackServiceConnection(Audio69923 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        Playlist servicePlaylist;
        PlaylistAdapter playlistAdapter;
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.bound = true;
        activity.updateSeekBar();
        // A service that was already paused at bind time shows the paused state at once.
        if (activity.audioService.getState() == PlaybackState.Paused) {
            if (activity.seekTimer != null) {
                activity.seekTimer.start();
            }
        }
        // Only a null playlist, or a null service from getService, skips this block; the
        // indicators below update either way.
        if (activity.playlist != null && activity.audioService != null) {
            servicePlaylist = activity.audioService.getPlaylist();
            // An empty or missing service playlist takes over the activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                // The index comes from the activity's playlist, so the service resumes at the
                // track the screen showed.
                activity.audioService.setCurrentIndex(activity.playlist.getCurrentIndex());
            } else if (activity.playlist.hasSameItems(servicePlaylist)) {
                // Both sides now hold one Playlist object, so a change made through either is seen
                // by the other.
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setCurrentIndex(activity.playlist.getCurrentIndex());
                playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // Checked in all three cases, so playTrack(0) runs even when the service kept a
            // different playlist.
            if (activity.startPlaybackPending) {
                activity.playTrack(0);
                activity.startPlaybackPending = false;
            }
        }
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Only clears the flag; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName className) {
        activity.bound = false;
    }
}
