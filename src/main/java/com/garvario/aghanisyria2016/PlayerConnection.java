/*
 * Audio71036's binding callbacks. On connect, the service reference and bound flag are stored
 * first; the seek bar update, paused-state blinking, playlist reconciling and a pending
 * first-track play follow in that order. Reconciling runs only when the screen has a playlist, and
 * the mode icons are refreshed in every case. Disconnect only clears serviceBound and leaves
 * playerService set.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the screen to the player service and brings the playlist and controls in line with it.
 */
final class PlayerConnection implements ServiceConnection
{
    final Audio71036 activity;

    PlayerConnection(Audio71036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast requires the binder to be a ServiceBinder.
        activity.playerService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();

        // A service found paused starts the blinking time at once.
        if (activity.playerService.getState() == PlaybackState.Paused)
            Audio71036.startBlinking(activity);

        if (activity.playlist != null)
        {
            final Playlist servicePlaylist = activity.playerService.getPlaylist();

            // An empty service takes this playlist at its current track. With the same items the
            // service's instance is adopted here and in the adapter; another playlist is left alone.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.playerService.setPlaylist(activity.playlist);
                activity.playerService.refresh();
                // The service starts at the track the screen already had selected.
                activity.playerService.setCurrentIndex(activity.playlist.getCurrentIndex());
            }
            else if (activity.playlist.hasSameItems(servicePlaylist))
            {
                // Both sides now share one Playlist object, so the adapter is pointed at it too.
                activity.playlist = servicePlaylist;
                activity.playerService.refresh();
                activity.playerService.setCurrentIndex(activity.playlist.getCurrentIndex());

                final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }

            if (activity.needsSync)
            {
                // Runs after reconciling, so the first track plays from whichever playlist the
                // screen now holds.
                Audio71036.playFirstTrack(activity);
                // Cleared after the play, so a later reconnect does not start playback again.
                activity.needsSync = false;
            }
        }

        Audio71036.updateModeIcons(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.serviceBound = false;
    }
}
