/*
 * Turns player-service broadcasts into updates of the owning Audio69723 screen. State changes
 * drive the play and pause buttons, seek bar, current-time text, progress timer and track title.
 * Position broadcasts move the seek bar, and text and error broadcasts set the title. Every action
 * is dropped unless the activity's playlist is the one the service is playing, so a screen showing
 * another playlist never mirrors that playback. The receiver writes straight into the activity's
 * package-private fields and calls its methods, so it relies on being delivered on the main
 * thread, which is the default for registerReceiver.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio69723$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio69723 audio;

    /**
     * The activity is kept so each broadcast can reach its views; the activity's onStart creates
     * and registers one instance, and onStop unregisters it and drops the reference.
     */
    public Audio69723$AudioServiceReceiver(Audio69723 audio)
    {
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or plays a different playlist,
        // so broadcasts that arrive before binding, or that concern another list, change nothing
        // here.
        if (audio.isPlayingPlaylist())
        {
            if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");
                intent.getIntExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException when the STATE extra is missing, so senders must always
                // supply a valid state name.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the service's now-playing text and the pause button, then
                    // zeroes the seek bar and time because the new track has no position yet.
                    case Preparing:
                        if (audio.playerService != null)
                        {
                            String nowPlayingText = audio.playerService.getNowPlayingText();
                            audio.setTrackTitle(nowPlayingText);
                        }
                        audio.updatePlayPauseButtons(true);
                        // The timer is stopped and the time view forced visible as a pair, and
                        // only when both exist; a layout without the time view leaves the timer as
                        // it was.
                        if ((audio.progressTimer != null) && (audio.currentTimeView != null))
                        {
                            audio.progressTimer.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (audio.seekBar != null)
                            audio.seekBar.setProgress(0);
                        audio.setCurrentTime("0:00");
                        break;
                        
                    // updateSeekBar pulls duration and position from the service and, while it is
                    // playing, schedules progressRunnable one second later.
                    case Playing:
                        audio.updateSeekBar();
                        audio.updatePlayPauseButtons(true);
                        if ((audio.progressTimer != null) && (audio.currentTimeView != null))
                        {
                            audio.progressTimer.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                        
                    // Paused is the only state that starts progressTimer; Preparing, Playing and
                    // Stopped all stop it.
                    case Paused:
                        audio.updatePlayPauseButtons(false);
                        if (audio.progressTimer != null)
                            audio.progressTimer.start();
                        break;
                        
                    case Stopped:
                        // The activity's onStop nulls seekBar, so it is looked up again before
                        // being reset to zero.
                        if (audio.seekBar == null)
                            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
                        if (audio.seekBar != null)
                            audio.seekBar.setProgress(0);
                        audio.setCurrentTime("0:00");
                        audio.updatePlayPauseButtons(false);
                        if ((audio.progressTimer != null) && (audio.currentTimeView != null))
                        {
                            audio.progressTimer.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last value given to setTrackTitle; the title is
                        // blanked only when it shows something other than the no-track text.
                        if ((audio.statusText != null) && !audio.statusText.equals(audio.getString(R.string.no_track)))
                            audio.setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list rows; the cast requires the list adapter to
                // be a BaseAdapter, and a missing adapter is skipped.
                BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action))
            {
                SeekBar seekBar = audio.seekBar;
                if (seekBar != null)
                {
                    // Get the new position from the broadcast
                    int position = intent.getIntExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);
                    // The position goes straight onto the seek bar, so it must use the same units
                    // as the maximum that updateSeekBar takes from getDuration; a missing extra
                    // gives 0.
                    seekBar.setProgress(position);
                    
                    // Display it as current time
                    String positionStr = TimeFormatter.format(position);
                    audio.setCurrentTime(positionStr);
                }
            }
            else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string; a real text is blanked
                // instead when the service has stopped and the title does not already show the
                // no-track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = audio.getString(R.string.no_track);
                else
                {
                    // Once stopped, clear the title unless it shows the default text
                    if ((audio.playerService != null) && (audio.playerService.getState() == PlaybackState.Stopped)
                            && (audio.statusText != null) && !audio.statusText.equals(audio.getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                audio.setTrackTitle(nowPlayingText);
            }
            else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");
                if (message != null)
                    audio.setTrackTitle(message);
            }
        }
    }
}
