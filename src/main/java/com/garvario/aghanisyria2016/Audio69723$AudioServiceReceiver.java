package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the player controls from AudioService broadcasts. Every broadcast is ignored unless the
 * service holds this activity's playlist.
 */
public class Audio69723$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio69723 audio;

    public Audio69723$AudioServiceReceiver(Audio69723 audio)
    {
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Audio69723 player = audio;
        if (player.isPlayingPlaylist())
        {
            if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");
                intent.getIntExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows pause, stops the blinking time and resets the progress to
                    // 0:00.
                    case Preparing:
                        if (player.playerService != null)
                        {
                            String nowPlayingText = player.playerService.getNowPlayingText();
                            player.setTrackTitle(nowPlayingText);
                        }
                        player.updatePlayPauseButtons(true);
                        if ((player.progressTimer != null) && (player.currentTimeView != null))
                        {
                            player.progressTimer.stop();
                            player.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (player.seekBar != null)
                            player.seekBar.setProgress(0);
                        player.setCurrentTime("0:00");
                        break;
                        
                    case Playing:
                        player.updateSeekBar();
                        player.updatePlayPauseButtons(true);
                        if ((player.progressTimer != null) && (player.currentTimeView != null))
                        {
                            player.progressTimer.stop();
                            player.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                        
                    // While paused the current time blinks.
                    case Paused:
                        player.updatePlayPauseButtons(false);
                        if (player.progressTimer != null)
                            player.progressTimer.start();
                        break;
                        
                    case Stopped:
                        // The seek bar field can be null here, so it is looked up again.
                        if (player.seekBar == null)
                            player.seekBar = (SeekBar)player.findViewById(R.id.seekbar);
                        if (player.seekBar != null)
                            player.seekBar.setProgress(0);
                        player.setCurrentTime("0:00");
                        player.updatePlayPauseButtons(false);
                        if ((player.progressTimer != null) && (player.currentTimeView != null))
                        {
                            player.progressTimer.stop();
                            player.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if ((player.statusText != null) && !player.statusText.equals(player.getString(R.string.no_track)))
                            player.setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their indicators match the new
                // state.
                BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action))
            {
                SeekBar seekBar = player.seekBar;
                if (seekBar != null)
                {
                    // Get the new position from the broadcast
                    int position = intent.getIntExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    seekBar.setProgress(position);
                    
                    // Display it as current time
                    String positionStr = TimeFormatter.format(position);
                    player.setCurrentTime(positionStr);
                }
            }
            else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = player.getString(R.string.no_track);
                else
                {
                    // Once stopped, clear the title unless it shows the default text
                    if ((player.playerService != null) && (player.playerService.getState() == PlaybackState.Stopped)
                            && (player.statusText != null) && !player.statusText.equals(player.getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                player.setTrackTitle(nowPlayingText);
            }
            else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (message != null)
                    player.setTrackTitle(message);
            }
        }
    }
}
