/*
 * Turns broadcasts from the audio service into updates on the owning Audio69887 activity: the
 * play/pause buttons, blinking, seek bar, elapsed time text and track title. onReceive reads the
 * intent action and acts only while the activity says it is playing its playlist. It then matches
 * the action string, and state changes are split further by PlaybackState. All work goes through
 * the activity passed to the constructor, so several of its views and its audioService field are
 * null-checked before use.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// the audio service notifies us of many different events
public class Audio69887$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once in the constructor; every branch reaches views and audioService through this
     * reference, never through the Context argument.
     */
    final Audio69887 activity;

    public Audio69887$AudioServiceReceiver(Audio69887 activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * Handles state, position, now-playing text, track and error broadcasts from the audio
     * service.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An action that matches none of the constants below falls through every branch and
        // changes nothing.
        String action = intent.getAction();

        // only react when the service is playing this activity's playlist
        if (activity.isPlayingPlaylist())
        {
            if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");
                intent.getIntExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                switch (PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        // The title comes from the service only when the reference is set;
                        // otherwise the previous title stays on screen.
                        if (activity.audioService != null)
                        {
                            // show the title of the track to be played while waiting
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        // Preparing counts as active, so the buttons show the playing state (true)
                        // before audio starts, and any pause blinking is stopped.
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();

                        if (activity.seekBar != null)
                        {
                            // Both the bar and the time text are reset, so a track being prepared
                            // always shows 0:00.
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // Unlike Preparing, the progress reset here is left to resetProgress, and
                        // the buttons switch to the not-playing state.
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopBlinking();

                        // clear the track title
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            activity.setTrackTitle("");

                        break;
                    }

                    case Playing:
                    {
                        // Playing syncs the seek bar through updateSeekBar instead of setting a
                        // position from the intent.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        activity.updatePlayPauseButtons(false);
                        // Paused is the only handled state that starts blinking; every other
                        // handled state stops it.
                        activity.startBlinking();
                        break;
                    }

                    default:
                        // Any other PlaybackState changes nothing here but still reaches the list
                        // refresh below.
                        break;
                }

                // The list is redrawn after every state change so rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);
                    // Example: a position of 75 sets the bar to 75 and the time text to
                    // TimeFormatter.format(75), so the bar and the text always agree.
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            // new text about the currently playing audio
            else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackStatus = intent.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is cleared when
                // the player is stopped and the title is not already the placeholder.
                if (trackStatus == null || trackStatus.length() == 0)
                    trackStatus = activity.getString(R.string.no_track);

                // a stopped player means the text is out of date
                else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    // Example: the service is Stopped and statusText shows an old title, so a new
                    // non-empty text becomes "" and the title is blanked. If statusText already
                    // equals no_track, the new text is shown as it is.
                    trackStatus = "";
                }

                // update the display
                activity.setTrackTitle(trackStatus);
            }

            else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // show an error in place of the track name
            else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action))
            {
                // The message is shown as the title exactly as received; this branch leaves the
                // buttons, the seek bar and the list unchanged.
                String errorMessage = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");

                // A missing message leaves the current title in place.
                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
