/*
 * Updates the player views of the activity it holds from the audio service's broadcasts. State
 * changes reset or refresh the buttons, seek bar, time and title; position changes move the seek
 * bar; text and error broadcasts set the title. Every broadcast is ignored unless the service is
 * playing this screen's playlist.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio69974$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio69974 activity;
	
	public Audio69974$AudioServiceReceiver(final Audio69974 context)
	{
		super();
		this.activity = context;
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Broadcasts that arrive while the service is unbound, or is on a different playlist, are
		// dropped here.
		if (activity.isPlaybackActive()) {
			if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");
				final int playerTypeCode = intent.getIntExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
        				
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				final PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
				// A track is starting, so the title comes from the service and the seek bar and
				// current time go back to zero.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					// Stopping the progress timer and forcing the current-time view visible undoes
					// whatever the timer did while paused. Without a time view the timer is left
					// running.
					if (activity.progressTimer != null) {
						if (activity.timeCurrentView != null) {
							activity.progressTimer.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;

				// updateSeekBar reads max and position from the service, and it reposts the
				// progress runnable while playing.
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.progressTimer != null) {
						if (activity.timeCurrentView != null) {
							activity.progressTimer.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
  		  		break;
  		  		
				// Pausing starts the progress timer, which the other three states stop.
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressTimer != null) {
						activity.progressTimer.start();
					}
					break;

				case Stopped:
					// onStop may have set the seek bar to null, so it is looked up again before
					// being reset.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressTimer != null) {
						if (activity.timeCurrentView != null) {
							activity.progressTimer.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared unless it already shows the no_track text. For example,
					// after a stop a track title becomes empty, while no_track stays as it is.
					if (activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

  		  		default:
  		  			break;
				}
        				
				// Every state broadcast redraws the list so the rows can reflect the new state.
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action)) {
				final SeekBar seekBar = activity.seekBar;
				if (seekBar != null) {
					// The position extra serves both as the seek-bar progress and, once formatted,
					// as the current time. A missing extra gives 0.
					final int seekPosition = intent.getIntExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Real text is replaced by an empty one while the
				// service is stopped and the title isn't no_track, so a stopped player keeps its
				// cleared title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
					nowPlaying = "";
				}
				activity.setTrackTitle(nowPlaying);
			} else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				final String message = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");	        				
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
