/*
 * Turns playback broadcasts from the audio service into UI updates on the Audio69980 screen it
 * holds. Every action is ignored unless the activity's playlist is the one the service is playing,
 * so broadcasts about another list change nothing here. State changes switch the play and pause
 * buttons, the paused blink and the seek bar, then redraw the list rows. Position, now-playing
 * text and error broadcasts each update a single view. The activity registers it in onStart and
 * unregisters it in onStop, so it only runs while the screen is started.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
  * This BroadcastReceiver reacts to audio service broadcasts
  *
  */
public class Audio69980$AudioServiceReceiver extends BroadcastReceiver {
    final Audio69980 activity;

    public Audio69980$AudioServiceReceiver(Audio69980 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (activity.isPlayingThisPlaylist()) {
            if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");
                intent.getIntExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                // There is no default branch, so any other constant only reaches the list redraw
                // below.
                switch (PlaybackState.valueOf(state)) {
                    case Playing:
                        activity.refreshSeekBar();
                        activity.updatePlayButtons(true);
                        activity.stopBlinking();
                        break;

                    case Paused:
                        activity.updatePlayButtons(false);
                        activity.startBlinking();
                        break;

                    case Stopped:
                        activity.resetProgress();
                        activity.updatePlayButtons(false);
                        activity.stopBlinking();
                        // The title is cleared on stop only when it is not already the no_track
                        // text, so a "no track" placeholder survives a stop.
                        if (activity.statusText != null &&
                                ! activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the pause button and a zeroed position before the
                        // service reports real progress.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayButtons(true);
                        activity.stopBlinking();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    }

                // Rows are redrawn after every state change so each row's playing indicator
                // follows the new state.
                BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }

            } else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (activity.seekBar != null) {
                    // The position uses the same units as the seek bar's max, which refreshSeekBar
                    // sets from getDuration.
                    int position = intent.getIntExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to no_track. Otherwise a stopped service blanks
                // the title unless it currently shows no_track, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    PlaybackState state = activity.audioService.getState();
                    if (state == PlaybackState.Stopped &&
                            activity.statusText != null &&
                            ! activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to do on a track change
            } else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }

        }
    }
}
