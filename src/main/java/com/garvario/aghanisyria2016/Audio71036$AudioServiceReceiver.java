/*
 * Drives the activity's player controls from player-service broadcasts, but only while the
 * activity's playlist is the one the service is playing; any broadcast arriving otherwise is
 * dropped. A state change switches the play/pause buttons, seek bar, elapsed time and paused
 * blinking, then redraws the list. Position changes move the seek bar and time text. Now-playing
 * text and error messages both reach the track title through setTrackTitle, which also keeps
 * activity.statusText current for the no-track checks made here.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio71036$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose views and fields this receiver updates; it is set once in the
     * constructor.
     */
    final Audio71036 activity;

    public Audio71036$AudioServiceReceiver(Audio71036 activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent)
    {
        final String action = intent.getAction();
        // Checked once per broadcast, so a screen whose list is not the one the service plays
        // never has its controls moved by these events.
        final boolean weAreTheActivePlayer = activity.isPlayingPlaylist();

        if (weAreTheActivePlayer)
        {
	        if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action))
	        {
	            // Figure out our new state
				final String stateName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");

				intent.getIntExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant, since
				// valueOf takes it as is.
				final PlaybackState playbackState = PlaybackState.valueOf(stateName);

	            switch (playbackState)
	            {
	                // Preparing shows the title the service now reports, puts the buttons in
	                // playing form and zeroes progress, so a previous track's position is not left
	                // on screen.
	                case Preparing:
                        if (activity.playerService != null)
                        	activity.setTrackTitle(activity.playerService.getNowPlayingText());

						Audio71036.showPlayingButtons(activity, true);
						Audio71036.stopBlinking(activity);

			            if (activity.seekBar != null)
			            	activity.seekBar.setProgress(0);

			            Audio71036.showCurrentTime(activity, "0:00");
	    				break;
	
	                case Stopped:
	                	Audio71036.resetSeekBar(activity);
					    Audio71036.showPlayingButtons(activity, false);
					    Audio71036.stopBlinking(activity);

		            	// On stop the title is blanked, unless it already shows the no-track text,
		            	// which stays.
		            	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
		            		activity.setTrackTitle("");
	    				break;
	
	                case Playing:
	                    // Playing reloads duration and position from the service through
	                    // updateSeekBar, which also schedules the periodic progress update.
	                    activity.updateSeekBar();
	                    Audio71036.showPlayingButtons(activity, true);
	                    Audio71036.stopBlinking(activity);
	                    break;
	
	                case Paused:
					    Audio71036.showPlayingButtons(activity, false);
					    // Paused shows the play button and starts the blinking time, which lasts
					    // until a later Preparing, Stopped or Playing state calls stopBlinking.
					    Audio71036.startBlinking(activity);
	    				break;

	                default:
	                	break;
	            }
	
	            // The list is redrawn after every state change, including states the switch
	            // ignores.
	            BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
	            if (listAdapter != null)
	            {
	                listAdapter.notifyDataSetChanged();
	            }
            }
	        else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action))
	        {
				if (activity.seekBar != null)
				{
					// The position is used both as seek bar progress and as elapsed time; it uses
					// the same scale as the max taken from the service duration in updateSeekBar.
					final int seekPosition = intent.getIntExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);

					activity.seekBar.setProgress(seekPosition);
					Audio71036.showCurrentTime(activity, Audio71036.formatTime(seekPosition));
				}
    		}
	        else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
				String nowPlayingText = intent.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");

				// An absent or empty text falls back to the no-track string. A real text that
				// arrives while the service is stopped becomes an empty title, unless the title
				// already reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = activity.getString(R.string.no_track);
				else
		        {
					if (activity.playerService != null && activity.playerService.getState() == PlaybackState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
		        }

				activity.setTrackTitle(nowPlayingText);
    		}
	        else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action))
	        {
	        	// Track changes are reflected through the state broadcasts
		    }
	        else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action))
	        {
	        	// A null message leaves the current title unchanged.
	        	String errorMessage = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");

	        	if (errorMessage != null)
	        		activity.setTrackTitle(errorMessage);
    		}
        }
    }
}
