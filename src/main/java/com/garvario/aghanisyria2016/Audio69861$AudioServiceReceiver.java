/*
 * Updates the player controls from the audio service's broadcasts, but only while the activity's
 * playlist is the one the service is playing; it ignores every broadcast otherwise. State changes
 * drive the seek bar, the play and pause buttons and the blinking elapsed time, and then redraw
 * the list. Position, now-playing text and error broadcasts update the seek bar, the time text and
 * the track title through the activity's package-visible fields and static helpers.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio69861$AudioServiceReceiver extends BroadcastReceiver {
		/* package */final Audio69861 activity;

		public Audio69861$AudioServiceReceiver(Audio69861 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingPlaylist()) {
				if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action)) {
					String stateValue = intent
							.getStringExtra("com.garvario.aghanisyria2016.extra.STATE");
					intent.getIntExtra(
							"com.garvario.aghanisyria2016.extra.PLAYER_TYPE",
							0);
					// The STATE extra must name a PlaybackState constant, because valueOf throws
					// for any other text.
					PlaybackState state = PlaybackState.valueOf(stateValue);
					switch (state) {
					case Stopped:
						Audio69861.resetSeekBar(activity);
						Audio69861.updatePlayPauseButtons(activity, false);
						Audio69861.stopBlinking(activity);
						// On stop the title is blanked, unless it already shows the no_track text,
						// which stays.
						if (activity.statusText != null
								&& !activity.statusText.equals(activity
										.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getNowPlayingText());
						}
						// Passing true shows the pause button while the track prepares.
						Audio69861.updatePlayPauseButtons(activity, true);
						Audio69861.stopBlinking(activity);
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						Audio69861.setCurrentTime(activity, "0:00");
						break;
					case Playing:
						activity.updateSeekBar();
						Audio69861.updatePlayPauseButtons(activity, true);
						Audio69861.stopBlinking(activity);
						break;
					case Paused:
						Audio69861.updatePlayPauseButtons(activity, false);
						// Paused makes the elapsed time blink until a later Stopped, Preparing or
						// Playing state stops it.
						Audio69861.startBlinking(activity);
						break;
					default:
						break;
					}
					// The list is redrawn after every state change so that its rows reflect the
					// new state.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra(
								"com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						Audio69861.setCurrentTime(activity, Audio69861
								.formatTime(position));
					}
				} else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nextText = intent
							.getStringExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");
					// Empty or null text becomes the no_track string. Non-empty text is replaced
					// by an empty title when the service is stopped and the current title is not
					// no_track.
					if (nextText == null || nextText.length() == 0) {
						nextText = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null) {
							if (activity.audioService.getState() == PlaybackState.Stopped) {
								if (activity.statusText != null
										&& !activity.statusText
												.equals(activity.getString(R.string.no_track))) {
									nextText = "";
								}
							}
						}
					}
					activity.setTrackTitle(nextText);
				} else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action)) {
					// A null message leaves the title unchanged.
					String errorMessage = intent
							.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
