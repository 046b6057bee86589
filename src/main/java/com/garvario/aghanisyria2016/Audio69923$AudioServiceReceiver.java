/*
 * Keeps the activity's playback controls in step with broadcasts from the audio service. onReceive
 * drops every event while the activity's playlist is not the one the service holds. It then
 * branches on the action. State changes update the play/pause buttons, seek bar, time text and
 * seek timer, and then redraw the list. Position events move the seek bar, and text and error
 * events set the track title. It reads and writes the activity's package-private fields (seekBar,
 * seekTimer, currentTimeView, statusText, audioService) directly, null-checking most of them
 * first.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receiver for events broadcast by the audio service.
 */
public class Audio69923$AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * The activity whose fields and methods each event updates; set once by the constructor.
	 */
	final Audio69923 activity;
	
	public Audio69923$AudioServiceReceiver(
			Audio69923 activity)
			{
		super();
		this.activity = activity;
			}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// isPlaylistActive is false when audioService or playlist is null or the service holds
		// another playlist, so every branch below runs with audioService non-null at the time of
		// the check.
		if (!activity.isPlaylistActive()) {
			// Ignore event if we are not the active playlist.
			return;
		} else if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action)) {
			/*
			 * The audio service has changed its state. Update the controls.
			 */
			String state = intent.getStringExtra(
					"com.garvario.aghanisyria2016.extra.STATE");
			
			@SuppressWarnings("unused")
			int playerType = intent.getIntExtra(
					"com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
			
			// PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
			// constant, and NullPointerException if the STATE extra is missing.
			switch (PlaybackState.valueOf(state)) {
			
			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
				activity.updatePlayPauseButtons(true);
				
				// Stopping the seek timer and forcing the current time view visible ends the
				// blinking that the Paused branch starts.
				if ((activity.seekTimer != null)
						&& (activity.currentTimeView != null)) {
					activity.seekTimer.stop();
					activity.currentTimeView.setVisibility(View.VISIBLE);
				}
				
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
				
				break;
			
			// Paused is the only state that starts the seek timer, which drives the blink runnable
			// on the current time view.
			case Paused:
				activity.updatePlayPauseButtons(false);
				if (activity.seekTimer != null) {
					activity.seekTimer.start();
				}
				break;
			
			case Stopped:
				// onStop clears seekBar, so it is looked up again here; the other branches just
				// skip the seek bar when it is null.
				if (activity.seekBar == null) {
					activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
				}
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
				activity.updatePlayPauseButtons(false);
				
				if ((activity.seekTimer != null)
						&& (activity.currentTimeView != null)) {
					activity.seekTimer.stop();
					activity.currentTimeView.setVisibility(View.VISIBLE);
				}
				
				// The title is emptied on stop unless it already shows the no_track text, so that
				// placeholder survives a stop.
				if ((activity.statusText != null)
						&& !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					activity.setTrackTitle("");
				}
				
				break;
			
			case Playing:
				
				// Update the seek bar for the current track
				activity.updateSeekBar();
				
				// Set the play/pause button images
				activity.updatePlayPauseButtons(true);
				
				// Stop the timer and show the current time
				if ((activity.seekTimer != null)
						&& (activity.currentTimeView != null)) {
					activity.seekTimer.stop();
					activity.currentTimeView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			
			// Every state change redraws the rows, so per-row playing markers follow the new
			// state.
			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			
		} else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action)) {

			 // Position events are dropped while seekBar is null, so the time text is not updated
			 // either; the same value sets both the bar and the formatted text.
			 if (activity.seekBar != null) {
				 int pos = intent.getIntExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION",
						 0);
				 activity.seekBar.setProgress(pos);
				 activity.setCurrentTime(TimeFormatter.format(pos));
			}
		} else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			
			String nowPlaying = intent.getStringExtra(
					"com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
			
			// A null or empty text becomes the no_track string. Otherwise, a stopped service gives
			// an empty title unless the title already shows no_track.
			if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
				nowPlaying = activity.getString(R.string.no_track);
			} else if (activity.audioService != null) {
				PlaybackState state = activity.audioService.getState();
				// Clear the title while playback is stopped.
				if ((state == PlaybackState.Stopped)
						&& (activity.statusText != null)
						&& !activity.statusText.equals(
								activity.getString(R.string.no_track))) {
					nowPlaying = "";
				}
			}
			activity.setTrackTitle(nowPlaying);
		} else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action)) {
			
			/*
			 * The player has moved to another track; nothing to do here.
			 */
		} else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action)) {
			
			/*
			 * The player has encountered an error.
			 */
			String errorMessage = intent.getStringExtra(
					"com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");
			// A broadcast without a message leaves the title as it was.
			if (errorMessage != null) {
				activity.setTrackTitle(errorMessage);
			}
		}
	}
}
