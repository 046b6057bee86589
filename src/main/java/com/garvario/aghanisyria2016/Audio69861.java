/*
 * Shows a playlist of audio tracks in a list screen with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives a bound AudioService and AudioCacheService. The playlist
 * comes either straight from resource arrays or, when it is expandable, from
 * Audio69861_PlaylistManager, which loads, expands and saves it. The manager's results arrive as
 * broadcasts that the receiver classes apply through package-visible fields and static helpers
 * here. onStart binds both services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters, so service and broadcast work only happens while the activity is
 * started. Repeat and shuffle modes persist in named shared preferences, list position and
 * playback state in the activity's own preferences, and track-info dialog state in the saved
 * instance bundle.
 */
package com.garvario.aghanisyria2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio69861 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * The playlist shown on screen. The receivers replace it when the manager reports a load or
	 * expansion, and it can differ from the playlist the service is playing, which is what
	 * isPlayingPlaylist tests.
	 */
	Playlist playlist;
	SeekBar seekBar;
	TextView currentTimeView;
	AudioCacheStore cacheStore;
	private CacheSyncTaskA cacheSyncTask;
	private View trackInfoView;
	/**
	 * Cleared in onStop when the cache service is unbound.
	 */
	boolean cachePending;
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * Scroll offset of the track-info dialog; it is captured in onSaveInstanceState and read back
	 * in onCreate.
	 */
	int trackInfoScrollY;
	private TextView totalTimeView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called for the player, so onStart and playTrack do not bind
	 * twice and onStop unbinds even before serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Holds bindService's result for the cache service, so onStop unbinds only when that bind was
	 * accepted.
	 */
	private boolean cacheBindRequested = false;
	private boolean playlistExpandable;
	/**
	 * These flags gate both the context-menu entries and the handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Cleared in onCreate, and read and cleared by updateListAdapter, so it triggers playback at
	 * most once per set.
	 */
	boolean startPlaybackOnLoad;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. The progress helpers fall back to
	 * progressActive while it is null.
	 */
	private MenuItem refreshMenuItem;
	private static boolean sFirstLaunch = true;
	/**
	 * Held from onRestoreInstanceState until onResume applies it to the list view and clears it.
	 */
	private Parcelable listState;
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean timeHidden = false;
	/**
	 * Posts track-info error runnables to the thread that created the activity, so they run after
	 * the current call returns.
	 */
	private final Handler handler = new Handler();
	private Audio69861$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio69861$AudioServiceReceiver audioServiceReceiver;
	private Audio69861$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Display rotation recorded at the end of onCreate; it is -1 before that.
	 */
	private int lastRotation = -1;
	/**
	 * -1 means not resolved yet; onCreate asks ThemeHelper only in that case.
	 */
	int themeId = -1;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int positionOffset;

	/**
	 * Item whose info the progress dialog is fetching. It is saved in the instance bundle so that
	 * onCreate knows a fetch was pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Drives the blinking elapsed time through ProgressTickCallback; startBlinking starts it and
	 * stopBlinking stops it.
	 */
	ProgressTimer blinkTimer = new ProgressTimer(new ProgressTickCallback(this));
	/**
	 * updateSeekBar posts this on the seek bar one second ahead while the service is playing.
	 */
	Runnable progressRunnable = new ProgressRunnable(this);
	private static HomeAsUpChecker sHomeAsUpChecker = new HomeAsUpChecker();
	private TextView trackTitleView;
	/* package */String statusText;
	/**
	 * Builds the title, then a parenthesized, comma-separated list of whichever of artist, album
	 * and year are non-empty, in that order. For a remote item a space and the URI follow, and the
	 * whole text is wrapped in the listening_to string. For title "Song", artist "Band", empty
	 * album and year and a local item, the inner text is "Song (Band)". A null or empty title
	 * falls back to the URI alone, and a null item to an empty inner text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";

					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else {
						if (haveYear) {
							text += year;
						}
					}

					text += ")";
				}
				// Only a titled remote item gets its URI appended after the title text.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				// Without a title the URI is the whole inner text, or an empty string when there
				// is no URI either.
				String name = item.getUri();
				if (name != null && name.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
			/**
			 * Hands the item to SetRingtoneService, which does the work; its result comes back as
			 * a broadcast. Requires mounted external storage, a valid index and a non-live stream.
			 * `ringtoneType` must be a RingtoneManager ringtone, notification or alarm type, because
			 * getRingtoneTypeName throws IllegalArgumentException for any other value.
			 */
			private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// A live stream cannot be stored as a sound, so only a toast naming the sound
					// type is shown.
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// On a device without phone hardware only notification and alarm sounds
						// can be set. isCellularPhone also counts a missing TelephonyManager as a
						// phone.
						if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
		/**
		 * Each connection object is given this activity. Both are passed to bindService in onStart
		 * (and playTrack for the player) and to unbindService in onStop.
		 */
		private ServiceConnection playerConnection = new PlayerServiceConnectionA(this);
		private ServiceConnection cacheConnection = new CacheServiceConnectionA(this);
		/**
		 * Asks the playlist manager to load the saved JSON playlist and passes the maximum age it
		 * accepts, in milliseconds. The outcome comes back to Audio69861$PlaylistManagerReceiver
		 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and a not-loaded result leads to
		 * expandPlaylist.
		 */
		private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.garvario.aghanisyria2016.Audio69861.PlaylistManager.action.LOAD",
				null, this, Audio69861_PlaylistManager.class);
		intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
				"Audio69861_playlist.json");
		intent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}
	/**
	 * Creates the PlaylistAdapter on first use and otherwise swaps the playlist into the existing
	 * adapter. It then restores the list position that savePlaybackState stored. With a null list
	 * it does nothing at all.
	 */
	private void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio69861));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Both values default to 0, so the list starts at its top when nothing was saved.
				int index = prefs.getInt(LIST_INDEX, 0);
				int top = prefs.getInt(LIST_TOP, 0);

				// Restore the saved position in the list
				getListView().setSelectionFromTop(index, top);
			}

			// With startPlaybackOnLoad set and a connected service, track 0 plays if the service
			// is playing, or if it is active on a different playlist. The flag is then cleared
			// whether or not playback started.
			if (startPlaybackOnLoad && playlist != null && audioService != null) {
				boolean alreadyPlayingCurrent = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPlaying()
						|| (audioService.isActive() && !alreadyPlayingCurrent)) {
					playTrack(0);
				}
				startPlaybackOnLoad = false;
			}
		}
	}
	/**
	 * The mode saved by setRepeatMode under PREFS_NAME wins, and OFF is used when none was saved.
	 * RepeatMode.valueOf throws IllegalArgumentException if the stored text names no constant. The
	 * playlist, service and OFF fallbacks apply only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					REPEAT_MODE,
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Works like getRepeatMode: the stored PLAYLIST_MODE name wins, with SEQUENTIAL as the
	 * default, and valueOf throws on unknown text. The other sources are used only when
	 * getSharedPreferences returns null.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(prefs.getString(
					PLAYLIST_MODE,
					PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	/**
	 * Any mode other than SHUFFLE shows the off drawable; a layout without the indicator is
	 * skipped.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	/**
	 * Applies the mode to the activity playlist and shuffles it on SHUFFLE, then applies it to the
	 * service's playlist and updates the indicator. It stores the mode name under PLAYLIST_MODE
	 * and shows alertMessage as a toast when that text is non-empty. Menu paths pass null and so
	 * show no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String alertMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			// The service playlist is reshuffled only when there is no activity playlist or it
			// does not already have the activity playlist's order.
			if (playlistMode == PlaylistMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE,
						playlistMode.name());
				// commit writes synchronously, so the next getPlaylistMode call returns the new
				// mode.
				edit.commit();
			}
		}
		if (alertMessage != null && alertMessage.length() > 0) {
			showToast(alertMessage);
		}
	}
	/**
	 * Any value outside the three modes shows the off drawable; a layout without the indicator is
	 * skipped.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	/**
	 * Pushes the mode to the service and to the playlist when each is present, so either may be
	 * absent. It then updates the indicator and stores the name under REPEAT_MODE for
	 * getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String alertMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE,
						repeatMode.name());
				edit.commit();
			}
		}
		if (alertMessage != null && alertMessage.length() > 0) {
			showToast(alertMessage);
		}
	}
	/**
	 * Handles clicks from the five control buttons and the two indicator boxes registered in
	 * onCreate. A null view or any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first makes the service adopt this screen's playlist. It then starts
					// the service with the playlist's current index, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.garvario.aghanisyria2016.extra.PLAYER_TYPE",
							0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio69861");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When isPlayingPlaylist is true, audioService is non-null and the service changes
				// tracks. Otherwise only the on-screen cursor moves and the list is redrawn.
				boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Marked as a manual advance, as opposed to one caused by a track ending.
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Pause is shown and play hidden only when playing is true and the service is on this
	 * playlist; otherwise it is the reverse. Both views are looked up lazily and skipped when the
	 * layout lacks them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing ? isPlayingPlaylist() : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
			/**
			 * Moves the playlist cursor to index. If the adapter has an item there and the service
			 * is connected, it hands the playlist to the service and starts it with the play
			 * action and TRACK_INDEX. The list adapter must already be set, because
			 * getListAdapter() is dereferenced directly.
			 */
			private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem track = (AudioItem) getListAdapter().getItem(index);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing trackTitleView makes updateSeekBar look the title view up again and
				// refill it from the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	/**
	 * Gives newPlaylist to the service while keeping the service's place. If the service's
	 * playlist does not match the activity's playlist, the method returns unless that playlist is
	 * the same one as newPlaylist; in that case it points newPlaylist's cursor at the service's
	 * current item. Whenever the service has a playlist, newPlaylist takes over its playback
	 * state. Finally the service gets newPlaylist and is refreshed. A null service or newPlaylist
	 * does nothing.
	 */
	static void setServicePlaylist(Audio69861 audio, Playlist newPlaylist) {
		if (audio.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = null;
			servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(audio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Locate the service's current item in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is kept only when it still points at the
					// service's current item. Otherwise the item is searched in newPlaylist, first
					// as an item and then by URI. For example, if neither search finds it, index
					// stays -1 and the cursor is left unchanged.
					if (index == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(index),
									audio.audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem = audio.audioService
								.getCurrentItem();
						if (serviceCurrentItem != null) {
							index = newPlaylist.indexOf(serviceCurrentItem);
							if (index == -1) {
								index = newPlaylist
										.indexOfUri(serviceCurrentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audio.audioService.getState());
			}
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.refresh();
		}
	}
	/**
	 * Looks the total-time view up lazily and ignores the call if the layout has none.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * Maps the three RingtoneManager types to their display strings for toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}
	/**
	 * Looks the elapsed-time view up lazily and ignores the call if the layout has none.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Records the text in statusText even when the view is missing, so the value still reaches the
	 * receivers' comparisons and the saved state.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	/**
	 * Builds a playlist with no tracks that carries the current modes, and stores it as the
	 * manager's current playlist. It then asks the manager to fill the playlist from the four
	 * resource arrays and save it afterwards. The progress indicator stays up until
	 * Audio69861$PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status. If the builder returns null, a toast appears and the existing playlist is
	 * redisplayed.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.garvario.aghanisyria2016.Audio69861.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio69861_PlaylistManager.class);
		Playlist listPlaylist = new PlaylistBuilder(this).setFolder("Audio69861/playlist_491690_499528_69861")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName()).build();
		if (listPlaylist != null) {
			Audio69861_PlaylistManager.setCurrentPlaylist(listPlaylist);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio69861_track_files);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio69861_track_titles);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio69861_track_descriptions);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio69861_track_types);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
					"Audio69861_playlist.json");
			intent.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	/**
	 * Set when progress was requested before refreshMenuItem existed, so onCreateOptionsMenu can
	 * show it later. It is also saved across re-creation.
	 */
	private boolean progressActive;
	/**
	 * Keeps the refresh menu item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static final int DIALOG_ABOUT = 0;
	/* package */boolean showingTrackInfo;
	/* package */String trackInfoTitle;
	/* package */String trackInfoAlbum;
	/* package */String trackInfoArtist;

	/* package */String trackInfoYear;
	/* package */String trackInfoShoutcast;
	/* package */String trackInfoDescription;
	/**
	 * Keys in the activity-private preferences for playback state and current index, written by
	 * savePlaybackState.
	 */
	private static final String PLAYLIST_STATE = "playerState";
	private static final String PLAYLIST_INDEX = "currentTrack";
	/**
	 * Named preferences file holding the repeat and shuffle modes. It is separate from the
	 * getPreferences file that holds the list position and playback state.
	 */
	private static final String PREFS_NAME = "com.garvario.aghanisyria2016.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Instance-bundle keys written in onSaveInstanceState and read back in onCreate or
	 * onRestoreInstanceState.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String LIST_STATE = "listState";
	private static final String PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * List position keys, written by savePlaybackState and read by updateListAdapter.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";
	/**
	 * Set to true in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * The running info lookup; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Inflates the controls layout into the stub. setInflatedId(NO_ID) lets the inflated root
		// keep its own id, and a null result hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View trackLayout = controlsStub.inflate();
			if (trackLayout == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) trackLayout
						.findViewById(R.id.track_title);
				if (titleView != null) {
					// If parsing fails, the title keeps its layout colour.
					try {
						titleView.setTextColor(ColorParser
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}

		Analytics.init(this);
		// themeId is -1 only on a fresh instance, so the theme is resolved here just once.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.configureActionBar(actionBar, false,
					sHomeAsUpChecker.shouldUseHomeAsUp(this, "classic"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView list = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio69861_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean needTrackInfo = false;
		// Restores the track-info dialog state. needTrackInfo is true when the dialog was open or
		// a fetch was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			pendingTrackInfoItem = savedInstanceState.getParcelable(TRACK_INFO);
			needTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_EXPANDABLE);

		}

		// A load begun here never starts playback by itself.
		startPlaybackOnLoad = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file. The
		// maximum age is 86400000 ms (24 hours), or 0 when the track-info dialog is open or
		// pending. A playlist that is not expandable is built at once from the resource arrays and
		// shown.
		if (!Audio69861_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio69861_track_types,
					R.array.Audio69861_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo
						&& !needTrackInfo ? 86400000L
						: 0L);
			} else {
				playlist = new PlaylistBuilder(this)
						.setFolder("Audio69861/playlist_491690_499528_69861")
						.setTracks(this, R.array.Audio69861_track_files,
								R.array.Audio69861_track_titles,
								R.array.Audio69861_track_descriptions,
								R.array.Audio69861_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName()).build();
				updateListAdapter(list);
			}
		} else {
			// When the manager is busy, its broadcast delivers the playlist to the receiver
			// registered in onStart. Only a fresh start recomputes the expandable flag, and an
			// expansion in progress gets the progress indicator.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio69861_track_types,
						R.array.Audio69861_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio69861_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);
		ActivityHelper.setup(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	/**
	 * Returns true when there is no TelephonyManager or the phone type is anything but
	 * PHONE_TYPE_NONE. Only a device that reports no phone type counts as not cellular.
	 */
	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * When the service is prepared, uses its now-playing text, skipping empty text and the
	 * no_track placeholder, and appends the URI of a remote item. Otherwise it uses
	 * buildNowPlayingText for the playlist's current item. Empty text falls back to listening_to
	 * with the app name. The result is a plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String playingText = "";
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0) {
				if (!title.equals(getString(R.string.no_track))) {
					playingText = getString(R.string.listening_to, title);
				}
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isRemote()) {
					if (playingText.length() > 0) {
						playingText += " ";
					}
					playingText += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			playingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (playingText.length() == 0) {
			playingText = getString(R.string.listening_to,
					ThemeHelper.getAppName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, playingText);
		return intent;
	}
	/**
	 * Shows an indeterminate spinner in place of the refresh item. If the menu is not built yet,
	 * it sets progressActive so that onCreateOptionsMenu shows the spinner later.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}
	/**
	 * Reuses a single Toast and updates its text on each call; null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	/**
	 * Clears progressActive even without a menu, so that onCreateOptionsMenu does not show a
	 * spinner for an earlier request.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressActive = false;
	}
	/**
	 * Returns true only when both the service and the playlist exist and the screen's playlist is
	 * the same playlist the service holds.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
			playingPlaylist = true;
		}
		return playingPlaylist;
	}
	/**
	 * Refreshes the seek bar from the service and enables it only while the service is on this
	 * playlist. When the service is prepared it sets the maximum from the duration and the
	 * progress from the position, using 0 and "0:00" when either reports -1. It also refills the
	 * title if trackTitleView was cleared. A new SeekBarChangeListener is attached on each call,
	 * and with no service the bar is simply disabled.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					final int position;
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Only a playing service schedules the next refresh one second later; when
					// paused or stopped the bar stays where it is.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * Stores the playlist as the manager's current one, then sends the SAVE request for the same
	 * file name that loadPlaylist reads. The resulting PLAYLIST_SAVED broadcast is ignored by the
	 * receiver.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.garvario.aghanisyria2016.Audio69861.PlaylistManager.action.SAVE", null, this,
				Audio69861_PlaylistManager.class);
		intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
				"Audio69861_playlist.json");
		Audio69861_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Helpers used by the receivers and callbacks of this activity
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	static void updateListAdapter(Audio69861 audio, ListView list) {
		audio.updateListAdapter(list);
	}

	/**
	 * Returns true only when the cache service is bound, the URI is non-empty and a file exists at
	 * the path the service gives for it.
	 */
	static boolean isCached(Audio69861 audio, String uri) {
		return audio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audio.audioCacheService.getFilePath(uri)).exists();
	}

	static void updatePlayPauseButtons(Audio69861 audio, boolean playing) {
		audio.updatePlayPauseButtons(playing);
	}

	/**
	 * Each clear helper resets its field and returns the reset value: null, 0 or false.
	 */
	static AudioItem clearPendingTrackInfoItem(Audio69861 audio) {
		audio.pendingTrackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScrollY(Audio69861 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoTask clearTrackInfoTask(Audio69861 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	static void setCurrentTime(Audio69861 audio, String time) {
		audio.setCurrentTime(time);
	}

	/**
	 * Stops the blinking and makes the time visible again, but only once currentTimeView has been
	 * looked up; before that the call does nothing.
	 */
	static void stopBlinking(Audio69861 audio) {
		if (audio.blinkTimer != null && audio.currentTimeView != null) {
			audio.blinkTimer.stop();
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up if needed, then zeroes it and the elapsed-time text.
	 */
	static void resetSeekBar(Audio69861 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}

	static void startBlinking(Audio69861 audio) {
		if (audio.blinkTimer != null) {
			audio.blinkTimer.start();
		}
	}

	/**
	 * Reads both modes from preferences, so the indicators show the stored values.
	 */
	static void updateModeIndicators(Audio69861 audio) {
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio69861 audio) {
		audio.playTrack(0);
	}

	static boolean clearStartPlaybackOnLoad(Audio69861 audio) {
		audio.startPlaybackOnLoad = false;
		return false;
	}

	static AudioCacheStore clearCacheStore(Audio69861 audio) {
		audio.cacheStore = null;
		return null;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Group ids select the action, and item ids are the list positions set in onCreateContextMenu.
	 * An item id of -1 goes to the superclass. Every handled group reports true even when its
	 * action did nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			// For example, item id 4 with an offset of 0 acts on playlist index 4.
			int index = positionOffset + itemId;
			switch (item.getGroupId()) {
			case 1:
				// The enable flags are checked again here, not only when the menu is built.
				if (ringtoneEnabled) {
					setAsRingtone(index,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationEnabled) {
					setAsRingtone(index,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmEnabled) {
					setAsRingtone(index,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			// Share builds its text from the chosen row's item rather than the playing one, with
			// the app name as a fallback.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String playingText = buildNowPlayingText(audioItem);
							if (playingText.length() == 0) {
								playingText = getString(
										R.string.listening_to,
										ThemeHelper.getAppName(this,
												themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Track info stores the item and opens the progress dialog; onPrepareDialog then
			// starts the lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// Downloads with autoplay, only for cacheable items that are not live streams. It uses
			// the bound cache service when there is one, and otherwise starts the service with a
			// DOWNLOAD intent.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(),
									false, true);
						} else {
							Intent intent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.garvario.aghanisyria2016.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.garvario.aghanisyria2016.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio69861");
					}
				}
			}
				break;

			// Same as the case above, but without autoplay.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(),
									false, false);
						} else {
							Intent intent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.garvario.aghanisyria2016.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the choice is ignored.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
			}
				break;

			// Both of these groups play the chosen row.
			case 14:
				playTrack(index);
				Analytics.trackEvent("Audio", "Play", "Audio69861");
				break;

			case 15:
				playTrack(index);
				Analytics.trackEvent("Audio", "Play", "Audio69861");
				break;

			case 16: {
				// Pause, stop and rewind act only while the service plays this playlist and
				// isCurrentIndex(index) is true.
				boolean isPlaying = false;
				if (audioService != null && playlist != null) {
					isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist
							.isCurrentIndex(index) : false);
					if (isPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
				break;

			case 17: {
				boolean isPlaying = false;
				if (audioService != null && playlist != null) {
					isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist
							.isCurrentIndex(index) : false);
					if (isPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
				break;

			// When the chosen row is the current item of the playing playlist, rewind seeks the
			// service to 0 and resets that URI's cached progress. For any other row only the
			// cached progress is reset, and only with a bound cache service. The list is redrawn
			// when either happened.
			case 18: {
				boolean isPlaying = false;
				boolean didSomething = false;
				if (audioService != null && playlist != null) {
					isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist
							.isCurrentIndex(index) : false);
					if (isPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(index), 0);
						}
						didSomething = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(index), 0);
							didSomething = true;
						}
					}
					if (didSomething) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;

			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.garvario.aghanisyria2016.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			// Returning here skips setting handled, so an unknown group reports whatever the
			// superclass returns.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the long-press menu only for a valid playlist index: a track-info entry when the item
	 * exists, then one entry for each enabled sound type and for share. Each entry carries the
	 * list position as its item id and its action as its group id, which onContextItemSelected
	 * decodes. The ringtone entry also requires isCellularPhone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + positionOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isCellularPhone()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Builds each dialog on first use. DIALOG_TRACK_INFO keeps its inflated view in trackInfoView,
	 * so onPrepareDialog and onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO: {
			factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoPositiveListener(this))
					.setOnCancelListener(new TrackInfoCancelListenerA(this))
					.create();
		}
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Attaches a share intent, computed when the menu is built, to the share provider along with a
	 * history file, or removes the share item. The refresh item is kept only when
	 * needRefreshAction is set. Keeping it stores refreshMenuItem and shows a spinner that was
	 * requested earlier through progressActive.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) share
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider
							.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ThemeHelper.addMenuItems(mi, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Cancels any running info lookup and drops the references to the service and to the
	 * background image drawables. The unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	/**
	 * Tapping a row plays it; the only check on the offset index is that it is not negative.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		int index = positionOffset + pos;
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Audio", "Play", "Audio69861");
		}
		super.onListItemClick(l, v, pos, id);
	}
	/**
	 * Items not handled here go first to ThemeHelper.handleMenuItem and then to the superclass.
	 * The shuffle items change the mode but leave handled false, so the same item also reaches
	 * those handlers. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		// Refresh saves the list position, then expands the playlist again from resources.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio69861");
			Analytics.logEvent("Audio", "Refresh", null);
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
			// The inner break skips the toast when the service's current item is found in this
			// playlist; otherwise the toast reports that there is no current track.
			case R.id.goto_current_track: {
			if (playlist != null) {
				int index = isPlayingPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
				if (index != -1) {
					getListView().setSelection(index);
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
			break;
		default:
			handled = false;
			break;
		}
		return handled ? handled
				: ThemeHelper.handleMenuItem(this, item) ? true : super
						.onOptionsItemSelected(item);

	}
	/**
	 * Saves the list position and playback state each time the screen is paused.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}
	/**
	 * For the track-info dialog, fills the fields from the trackInfo values and hides each
	 * heading, divider and text whose value is empty. For the progress dialog, starts the lookup
	 * for pendingTrackInfoItem. Live streams go to RemoteInfoTask by URI, assets to AssetInfoTask
	 * through a descriptor opened under the playlist folder, and other items to UrlInfoTask. Each
	 * task reports through a callback bound to this activity.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The dialog is filled only when showingTrackInfo is set and the view exists.
			if (showingTrackInfo && null != trackInfoView) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll view is moved only after layout, through a posted runnable.
						final ScrollView view = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (view != null) {
							view.post(new ScrollToEndRunnableA(this, view));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					pendingTrackInfoItem = audioItem;
					RemoteTrackInfoCallback remoteCallback = new RemoteTrackInfoCallback(
							this, audioItem);
					RemoteInfoTask remoteTask = new RemoteInfoTask(remoteCallback);
					trackInfoTask = remoteTask;
					remoteTask.execute(audioItem.getUri());
				} else {
					pendingTrackInfoItem = audioItem;
					LocalTrackInfoCallback callback = new LocalTrackInfoCallback(
							this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String name = audioItem.getUri();
							// While the playlist is loading again, as after a rotation, the screen's own folder is used.
							String folder = (playlist != null) ? playlist.getFolder() : "Audio69861/playlist_491690_499528_69861";
							// For example, with folder "Audio69861/playlist_491690_499528_69861"
							// and URI "track.mp3" the asset name becomes the folder, a slash and
							// "track.mp3". An empty folder leaves the URI as it is.
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							// If openFd throws IOException, the task and pending item are cleared
							// and an error runnable is posted, so the failure is reported after
							// this call returns.
							AssetFileDescriptor fd = getAssets().openFd(name);
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnableA(this, audioItem));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(audioItem.getUri());
					}
				}
			} else {
				// A null item posts NullItemRunnable and logs the error instead of starting a
				// task.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_ABOUT) {
			AboutDialogs.refreshAboutDialog(dialog);
		}
	}
	/**
	 * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem shuffleModeItem = shuffleModeMenu
						.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeItemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeItem = repeatModeMenu
						.findItem(repeatModeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * For expandable playlists, resumes from the status the manager last recorded. EXPANDED
	 * expands again from resources, and SAVED reloads the file with a 24-hour maximum age; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio69861_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is only held here; onResume restores it into the list view.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Saves the list's own state, the pending info item, the dialog flag and scroll offset, and
	 * the fetched info fields. It also saves the progress, refresh, expandable and status values
	 * that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current song list position
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(PROGRESS_ACTIVE, progressActive);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	/**
	 * Refreshes the action bar theme and player type. It binds the player service unless it is
	 * already bound or requested, binds the cache service, and registers each of the three
	 * receivers unless it is already registered. It then refreshes the seek bar and starts an
	 * analytics session. Everything set up here is released in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
		streamMode = PodcastPreferences.getPlayerType(this);
		// bindRequested prevents a second bind when playTrack has already asked for one.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.garvario.aghanisyria2016.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// Stores whether the bind was accepted, so a refused bind is tried again on the next
			// onStart and never unbound.
			cacheBindRequested = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio69861$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio69861$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69861.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio69861$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// If the service has not connected yet, updateSeekBar only disables the bar.
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync task, unbinds both services, unregisters the receivers and forgets
	 * the cached views. The flags are reset so that the next onStart binds and registers again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean skipSave = Audio69861_PlaylistManager
					.isSavingOrExpanding(this);
			if (!skipSave) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cachePending = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so that setTrackTitle and updateSeekBar look the views up afresh.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}
	/**
	 * Stores the first visible row and the pixel offset of its top, which updateListAdapter later
	 * passes to setSelectionFromTop. For example, row 5 scrolled up by 12 pixels is stored as
	 * index 5 and top -12. With a playlist, its playback state name and current index are saved as
	 * well.
	 */
	private void savePlaybackState() {
		// Save the current song list position
		int pos = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		// An empty list has no child, so the offset is 0.
		int offset = child == null ? 0 : child.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt(LIST_INDEX, pos);
				edit.putInt(LIST_TOP, offset);
				if (playlist != null) {
					edit.putString(PLAYLIST_STATE, playlist.getPlaybackState().name());
					edit.putInt(PLAYLIST_INDEX, playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
