/*
 * Turns the audio service's broadcasts into changes on the Audio69866 screen. onReceive branches
 * on the intent action and reads and writes the activity's package-visible fields directly:
 * audioService, seekBar, timeUpdater, timeCurrentView and statusText. Those fields are therefore
 * state shared between this receiver and the activity. The activity creates the receiver in
 * onStart, passing itself, and registers it for five actions. onStop unregisters it and drops the
 * cached seek bar and title view, so several branches null-check those fields or look them up
 * again. Playback state strings pass through parseState before the switch.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives broadcasts from the audio service and updates the UI.
 */
public class Audio69866$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor. Every branch of onReceive dereferences it without a null check,
	 * so it must never be null.
	 */
	final Audio69866 activity;

	public Audio69866$AudioServiceReceiver(Audio69866 activity) {
		this.activity = activity;
	}

	/**
	 * A missing or unknown state name yields null, and the broadcast is then ignored instead of
	 * throwing.
	 */
	private static PlaybackState parseState(String value) {
		if (value == null) {
			return null;
		}
		try {
			// valueOf matches the constant name exactly and is case-sensitive: "Paused" gives
			// PlaybackState.Paused, while "paused" throws and ends in the catch.
			return PlaybackState.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches none of the branches below, because each string literal is the
		// receiver of equals.
		String action = intent.getAction();
		// Broadcasts are ignored unless the service is playing this activity's playlist.
		if (activity.isPlayingPlaylist()) {

			if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent
						.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");
				intent.getIntExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);

				PlaybackState newState = parseState(stateValue);
				if (newState == null) {
					return;
				}
				switch (newState) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}
					// Passing true shows the pause button, because updatePlayPauseButtons also
					// requires isPlayingPlaylist, which already holds inside this branch.
					activity.updatePlayPauseButtons(true);
					if (activity.timeUpdater != null
							&& activity.timeCurrentView != null) {

						// Stopping the timer and forcing the time visible leaves the time display
						// steady.
						activity.timeUpdater.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						// A preparing track starts from zero, so the bar and the current-time text
						// are reset before any POSITION_CHANGED arrives.
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;

				case Stopped:
					// onStop drops the seek bar reference, so it is looked up again here.
					if (activity.seekBar == null) {
						activity.seekBar = ((SeekBar) activity
								.findViewById(R.id.seekbar));
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");

					activity.updatePlayPauseButtons(false);
					if (activity.timeUpdater != null
							&& activity.timeCurrentView != null) {

						activity.timeUpdater.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop, except when it already shows the no_track
					// placeholder.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {

						activity.setTrackTitle("");
					}
					break;

				case Playing:
					// updateSeekBar looks the bar up again and sets max, progress and both times
					// from the service. While the service is playing, it also schedules the next
					// progress tick.
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.timeUpdater != null
							&& activity.timeCurrentView != null) {

						activity.timeUpdater.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;

				case Paused:
					activity.updatePlayPauseButtons(false);

					if (activity.timeUpdater != null) {
						// A paused player starts the timer; Preparing, Stopped and Playing stop
						// it.
						activity.timeUpdater.start();
					}
					break;

				default:
					break;
				}
				// Any state change redraws the rows so per-track state follows.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// getListAdapter is null until refreshList has run, and the redraw is then
				// skipped.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, that is after onStop and
				// before the next updateSeekBar or Stopped lookup.
				if (activity.seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);
					// The bar's max was set from the service's getDuration, so this position must
					// use the same unit for the bar to read correctly.
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}

			else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While stopped, a real title is
				// blanked instead.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null)
						&& (activity.audioService.getState() == PlaybackState.Stopped)
						&& (activity.statusText != null)
						&& (!activity.statusText
								.equals(activity.getString(R.string.no_track)))) {

					nowPlaying = "";
				}
				activity.setTrackTitle(nowPlaying);
			}

			else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place instead of blanking it.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
