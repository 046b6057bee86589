/*
 * A list screen that shows one bundled playlist of audio tracks and plays them through a bound
 * AudioService. It also offers per-track actions such as setting a ringtone, sharing, downloading
 * to cache and showing track info. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these, so the service references and cached views are only
 * live between those calls. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio69974_PlaylistManager, whose broadcasts hand the result
 * back through its static current playlist. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local playlist and the service. Track-info lookups start from
 * onPrepareDialog, and their results sit in fields that survive rotation through the saved
 * instance state.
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

public class Audio69974 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static boolean sDefaultFlag = true;

	private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();
	/**
	 * -1 means not resolved yet. onCreate asks ThemeHelper only while it is still -1, and the id
	 * is then passed to the theme and app-name helpers.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private RefreshCacheTask refreshCacheTask;
	/**
	 * This screen's playlist, which can differ from the one the service holds; isPlaybackActive
	 * compares the two. It is null until the playlist is built, loaded or expanded.
	 */
	Playlist playlist;
	AudioCacheStore cacheStore;
	AudioCacheService audioCacheService;
	/**
	 * Added to adapter positions to get playlist indexes in the list-click and context-menu
	 * handlers, and subtracted when scrolling to the current track.
	 */
	private int listOffset;
	private Audio69974$PlaylistManagerReceiver playlistReceiver;
	/**
	 * The audio-service receiver also reads and writes this. updateSeekBar finds it again on each
	 * call, and onStop sets it to null.
	 */
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Found lazily by setCurrentTime. The state receiver makes it visible again after stopping the
	 * progress timer.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Cached title view. playTrack and onStop set it to null so that the next updateSeekBar with a
	 * prepared service takes the title from the service.
	 */
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private Audio69974$AudioServiceReceiver audioServiceReceiver;
	private Audio69974$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * The refresh menu entry, or null before the options menu exists or when that entry was
	 * removed.
	 */
	private MenuItem refreshItem;
	private View trackInfoView;
	boolean cacheServiceReady;
	/**
	 * Set when a spinner is requested before refreshItem exists. onCreateOptionsMenu replays the
	 * request, and the flag is saved across rotation.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * Whether the options menu keeps the refresh entry. It is set from Playlist.isExpandable in
	 * onCreate or restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * One toast, created on first use and reused by showToast.
	 */
	private Toast toast = null;
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	/**
	 * The running track-info lookup; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track-info results shown by the info dialog. Each one is written to the saved instance state
	 * and read back in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	
	/**
	 * onStop clears this after unbinding. While it is false, playTrack binds instead of refreshing
	 * the seek bar.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Holds the result of the last cache bindService call, so onStop unbinds only a binding that
	 * was accepted.
	 */
	private boolean cacheBindRequested = false;
	/**
	 * Feature switches checked when building and handling the context menu and the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * When set, and updateListAdapter runs with a bound service, playback of track 0 may start and
	 * the flag is cleared. onCreate resets it to false.
	 */
	boolean pendingListSync;		
	boolean timeViewHidden = false;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedConfig;
	AudioService audioService;
	
	/**
	 * Display rotation read in onCreate, or -1 if no default display was available.
	 */
	private int displayRotation = -1;
	
	private final Handler mainHandler = new Handler();
	/**
	 * The audio receiver starts this on a pause and stops it on the other states. The runnable it
	 * wraps is given this activity.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new BlinkIndicatorRunnable(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new ServicePlaybackProgressRunnable(this);
	
	/**
	 * The last text given to setTrackTitle. The receivers compare it with the no_track string, and
	 * it is kept across rotation.
	 */
	String statusText;

	/**
	 * Both connections are given this activity. The audio one is bound in onStart or playTrack,
	 * the cache one in onStart, and both are unbound in onStop.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection3(this);			
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	
	/**
	 * Builds the share and "listening to" text for one item. If the item has a title, artist,
	 * album and year are appended in that order, each only if non-empty. Example: title
	 * "Song", artist "A", no album, year "C", link URI "u" gives "Song (A, C) u" inside
	 * the listening_to format. An item with no title falls back to its URI, with no extras and no
	 * link suffix. A null item formats an empty name.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			nowPlaying = audioItem.getTitle();
			if (nowPlaying == null || nowPlaying.length() <= 0) {
				String playingText = audioItem.getUri();
				if (playingText != null && playingText.length() > 0) {
					nowPlaying = audioItem.getUri(); 
				} else {
					nowPlaying = "";
				}
			} else {
				final String trackArtist = audioItem.getArtist();
				final String trackAlbum = audioItem.getAlbum();
				final String trackYear = audioItem.getYear();
				final boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				final boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				final boolean haveYear = (trackYear != null && trackYear.length() > 0);
				// Absent fields are skipped without stray commas. For example, no artist with
				// album "B" and year "C" gives "Title (B, C)", and year "C" alone gives "Title
				// (C)".
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += trackArtist;
						if (haveAlbum) {
							nowPlaying += (", " + trackAlbum);
						}
						if (haveYear) {
							nowPlaying += (", " + trackYear);
						}
					} else if (haveAlbum) {
						nowPlaying += trackAlbum;
						if (haveYear) {
							nowPlaying += (", " + trackYear);
						}
					} else if (haveYear) {
						nowPlaying += trackYear;
					}
					nowPlaying += ")";
				}
				// Remote items get their URI appended after a space, so the text carries the link.
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);		
	}
	
	/**
	 * Each check is tried in order and the first failure shows a long toast: storage mounted,
	 * playlist present, valid index, not a live stream, and for TYPE_RINGTONE only, isCellularPhone.
	 * SetRingtoneService does the work; its result arrives as a broadcast.
	 */
	private void setAsRingtone(final int position, final int ringtoneType) {
		final String externalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				
				// An out-of-range position leaves audioItem null and ends at the
				// could-not-get-item toast instead of reaching getItem.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						// getTypeLabel throws for any type other than ringtone, notification or
						// alarm, so callers pass only those three RingtoneManager constants.
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getTypeLabel(ringtoneType)), 
								Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);					
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();					
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getTypeLabel(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Starts the playlist manager with a LOAD request for the screen's JSON file. maxAgeMillis is
	 * 86400000 (24 hours) from onRestart and onCreate, or 0 from onCreate when track info is being
	 * restored. The outcome arrives as a broadcast to the playlist receiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent loadPlaylistIntent = new Intent("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.action.LOAD", 
				null, this, Audio69974_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69974_playlist.json");				
		loadPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels for toast messages. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	/**
	 * Creates the PlaylistAdapter on first use and afterwards only swaps in the current playlist.
	 * It then restores the row and pixel offset saved by savePlaybackPosition. A null listView
	 * does nothing.
	 */
	void updateListAdapter(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69974));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// These preferences come from getPreferences, this activity's own file, not the shared
			// file that holds the modes.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
			    final int index = prefs.getInt("listIndex", 0);
			    final int top = prefs.getInt("listTop", 0);
			    getListView().setSelectionFromTop(index, top);
			}

			// A pending sync starts track 0 when the service is idle, or when it is active on a
			// different playlist. Either way the flag is cleared, so this runs at most once per
			// request.
			if (pendingListSync  &&
					playlist != null &&
					audioService != null) {
				final boolean playlistSync = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() ||
						(audioService.isActive() && !playlistSync)) {
					playTrack(0);
				}
				pendingListSync = false;
			}
		}
	}
	
	/**
	 * Only SHUFFLE shows the on image; every other mode shows off. A null mode makes the switch
	 * throw.
	 */
	void updateShuffleIndicator(final PlaylistMode playlistMode) {
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist, saves it under
	 * PLAYLIST_MODE and refreshes the indicator. A null or empty message shows no toast, which the
	 * menu path relies on.
	 */
	private void setShuffleMode(final PlaylistMode playlistMode, final String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		final Playlist mainPlaylist;
		if (audioService != null) {
			mainPlaylist = audioService.getPlaylist();
		} else {
			mainPlaylist = null;
		}
		if (mainPlaylist != null) {
			mainPlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service's list is shuffled unless a local playlist exists and already has
				// the same order.
				if (! ((playlist != null) && (mainPlaylist.hasSameOrder(playlist)))) {
					mainPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		// Stored in the same preference file that getPlaylistMode reads, so this value outranks
		// the playlist's own mode later on.
		final SharedPreferences sharedPrefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();				
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);		
		}
	}
	
	/**
	 * Any mode outside the three known ones shows the off image.
	 */
	void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:				
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Repeat mode goes to the service itself and to the local playlist, whereas shuffle mode is
	 * set on the service's playlist object. It is saved under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);
		final SharedPreferences sharedPrefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);		
		}
	}
	
	/**
	 * Null or empty text shows nothing. Otherwise the single toast is reused with the new text.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist, so a service busy with another playlist still shows play here.
	 * Both buttons are found lazily.
	 */
	void updatePlayPauseButtons(final boolean playing) {
		final boolean activeAndPlaying = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activeAndPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activeAndPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty uri, and an existing file at the path the
	 * cache service gives for that uri.
	 */
	final boolean isTrackCached(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Moves the local playlist to position, hands it to the service and sends the play action with
	 * the position as TRACK_INDEX. With no adapter item or no service nothing is sent, though the
	 * local index has already moved.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && 
				audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Auto-resume is turned off before the play request is sent.
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view makes the next updateSeekBar take the title from the
			// service.
			trackTitleView = null;
			// Without a live connection, the same play intent is used to bind.
			// serviceBindRequested then blocks a second bind from onStart.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Positions the new playlist on the track the service is playing and hands it to the service.
	 */
	final void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceMainPlaylist = audioService.getPlaylist();
			if (serviceMainPlaylist != null) {
				// If the service already holds a matching playlist, only the playback state is
				// copied. A service playlist that is a different playlist altogether returns at
				// once and is not replaced.
				if (!serviceMainPlaylist.matches(playlist)) {
					if (!serviceMainPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only when it points at the service's
					// current item. Otherwise that item is looked up in the new list, first with
					// indexOf and then with indexOfUri.
					int idx = serviceMainPlaylist.getCurrentIndex();
					if (idx == -1 ||
							!AudioItem.isSameItem(serviceMainPlaylist.getItem(idx), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							idx = newPlaylist.indexOf(audioItem);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							idx = -1;
						}
					}
					// An index that is still -1, or out of range, leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	private void setTotalTime(final String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}
	
	void setCurrentTime(final String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}
	
	/**
	 * Also records the text in statusText, which the receivers test against no_track and
	 * onSaveInstanceState keeps.
	 */
	final void setTrackTitle(final String titleString) {
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}
	
	/**
	 * Builds a playlist for the screen's folder with the stored modes and no setTracks call, and
	 * publishes it as the manager's current playlist. It then asks the manager to fill that
	 * playlist from the four resource arrays and save the result. The playlist receiver hides the
	 * spinner shown here on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status. If the builder
	 * yields null, the user is told and the list is refreshed with the existing playlist.
	 */
	final void expandPlaylist() {
		final Intent expandPlaylistIntent = new Intent("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio69974_PlaylistManager.class);

		final Playlist newPlaylist = new PlaylistBuilder(this)
		.setFolder("Audio69974/playlist_491690_499528_69974")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();
		if (newPlaylist != null) {	
			Audio69974_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69974_track_files);
			expandPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69974_track_titles);
			expandPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio69974_track_descriptions);
			expandPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69974_track_types);			
			expandPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69974_playlist.json");				
			expandPlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandPlaylistIntent);

			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The stored name, defaulting to OFF, is used whenever preferences are available. The playlist
	 * and service fallbacks run only if getSharedPreferences returned null. A stored string that
	 * is not a RepeatMode name makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			repeatMode = RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", 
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
	 * Same order as getRepeatMode: stored PLAYLIST_MODE (defaulting to SEQUENTIAL), then the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			playlistMode = PlaylistMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", 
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
	 * Saves the first visible row and its top offset, which updateListAdapter gives back to
	 * setSelectionFromTop. For example, row 5 scrolled 12 px past the top stores 5 and -12. With a
	 * playlist, its playback state and current index are saved too.
	 */
	private void savePlaybackPosition() {
		final int idx = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		final int top = (v == null) ? 0 : v.getTop();
			
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", idx);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}		
	}
	
	/**
	 * True only when this screen's playlist is the same playlist the service holds; a null service
	 * or local playlist gives false. Prev, next, the receivers and the seek bar use this to decide
	 * whether to drive the service or only the local playlist.
	 */
	final boolean isPlaybackActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Returns false only on devices that report no phone radio (PHONE_TYPE_NONE). Every other
	 * device counts as a phone.
	 */
	private boolean isCellularPhone() {
		boolean isPhone = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = false;
		}
		return isPhone;
	}
	
	/**
	 * With a prepared service, the text is the service's now-playing text inside listening_to,
	 * skipped if it equals no_track, plus the URI of a remote current item. Without one, it
	 * formats the local current item. If the text is still empty, it names the app.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if (audioService != null && 
				audioService.isPrepared()) {
			final String statusText = audioService.getNowPlayingText();
			if (statusText != null &&
					statusText.length() > 0 &&
					!statusText.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, statusText);
			}

			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isRemote()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += audioItem.getUri();
			}
		} else if (playlist != null &&
				playlist.getCurrentIndex() != -1) {
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}

	/**
	 * With no menu item yet, the request is parked in refreshSpinnerPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}
	
	/**
	 * Also drops a parked request, so a spinner asked for before the menu existed never appears.
	 */
	final void hideRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * Looks the seek bar up on every call and enables it only while the service is on this
	 * playlist. Once the service is prepared, max, progress, current time and total time come from
	 * it, with -1 shown as 0:00. A new seek-bar listener and the play/pause state are set on each
	 * active call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
				isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set here only after the title view was dropped, so a title
					// already on screen is kept.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int endMillis = audioService.getDuration();
					if (endMillis != -1) {
						setTotalTime(TimeFormatter.format(endMillis));
					} else {
						setTotalTime("0:00");
					}	
					if (audioService.isPlaying()) {
						// Only a playing service schedules the progress runnable; a paused one
						// shows a fixed position.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new PlayerSeekBarListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager's static current playlist is set first because the SAVE intent carries only the
	 * file name.
	 */
	final void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.action.SAVE", 
				null, this, Audio69974_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69974_playlist.json");
		Audio69974_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * A null view gives id -1, and nothing happens.
	 */
	@Override
	public void onClick(View view) {
		final int viewId = view != null ? view.getId() : -1;
		
		if (viewId != -1) {
			if (viewId == R.id.play) {
				// Play always hands the local playlist to the service first. The service then
				// switches to this screen's list and starts at its current index, or at 0 without
				// a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio69974");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Prev and next go through the service only when it is on this playlist. Otherwise
				// they only move the local current index and redraw the list, or show a toast when
				// there is no playlist.
				if (isPlaybackActive()) {
					final Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				} else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();					
				}
			} else if (viewId == R.id.next) {
				if (isPlaybackActive()) {
					final Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				} else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();					
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// The stored preference, not the playlist, decides which way the toggle goes.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));					
				}					
			} else if (viewId == R.id.indicator_repeat_box) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
				// tap while ONE_TRACK is stored sets ALL_TRACKS.
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				default:
					break;				
				}
			}
		}
	}

	/**
	 * The group id picks the action, and the item id holds the adapter position, which becomes a
	 * playlist index once listOffset is added. Any item id other than -1 counts as handled, unless
	 * the group is unknown, in which case the superclass decides.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
		boolean result = false;
        
		final int index = menuItem.getItemId();
		if (index != -1) {
			result = true;
			
			int trackIndex = index + listOffset;
    	
			switch (menuItem.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // notification
				if (notificationEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // alarm
				if (alarmEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: // share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Only the item is stored and the progress dialog shown; onPrepareDialog starts the
			// lookup task for it.
			case 6: // track info
				{
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;

			case 11: // download and play
			{
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && 
							audioItem.isCacheable() &&
							!audioItem.getType().isLiveStream()) {
						// Uses the bound cache service directly, or starts it with a DOWNLOAD
						// intent whose AUTOPLAY extra is true here and false in the plain download
						// case below. Live streams and items that aren't cacheable are skipped.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(),
									false, true);
						} else {
							final Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio69974");
					}
				}
			}
				break;

			case 12: // download
			{
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && 
							audioItem.isCacheable() &&
							!audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(),
									false, false);
						} else {
							final Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
				break;

			case 13: // cancel download
			{
				// Cancelling needs the bound cache service; without one, the tap has no effect.
				if (playlist != null &&
						audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
			}
				break;

			case 19: // delete from cache
			{
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deleting works like downloading: a direct call when the cache service is
						// bound, otherwise a DELETE intent that starts it.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							final Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
			}
				break;

			// Groups 14 and 15 both play the row.
			case 14: // play
			{
				playTrack(trackIndex);
				Analytics.trackEvent("Audio", "Play", "Audio69974");
			}
				break;

			case 15: // play
			{
				playTrack(trackIndex);
				Analytics.trackEvent("Audio", "Play", "Audio69974");
			}
				break;

			case 16: // pause
			{
				// Pause and stop act only when the row is the local current index and the service
				// is on this playlist. Any other row does nothing.
				if (audioService != null &&
						playlist != null) {
					final boolean playlistSync = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistSync &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
			}
				break;

			case 17: // stop
			{
				if (audioService != null &&
						playlist != null) {
					final boolean playlistSync = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistSync &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
			}
				break;

			// When the row is the local current index and the service is on this playlist, this
			// rewinds the service to 0 and, with a cache service, clears the row's cached
			// progress. Otherwise it only clears the cached progress, which needs the cache
			// service. The list is redrawn only when one of these ran.
			case 18: // reset
			{
				if (audioService != null &&
						playlist != null) {
					boolean refresh = false;
					
					final boolean playlistSync = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistSync &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						refresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							refresh = true;
						}
					}

					if (refresh) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;

			default:
				result = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		
		return result;
	}
	
	/**
	 * Sets up the controls, theme and background and restores the saved track-info state, then
	 * obtains the playlist. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);				

		// The stub is filled with the music controls layout before the control lookups below,
		// which depend on it.
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps its own root id.
			musicControls.setInflatedId(ViewStub.NO_ID);
			final View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				final TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// An IllegalArgumentException from the parser is ignored, and the title keeps
					// its layout colour.
					try {
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));					
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		final View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		Analytics.init(this);

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.configureActionBar(ab, false, homeAsUpChecker.shouldUseHomeAsUp(this, "classic"));
			
			ThemeHelper.applyTheme(this, ab, themeId);
		}
		
	    final ListView listView = getListView();
	    registerForContextMenu(listView);

	    backgroundImage = (ImageView)findViewById(R.id.background_image);
	    if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio69974_background_image);
	    }
	    
	    final View frosting = findViewById(R.id.background_frosting);
	    if (frosting != null) {
	    	frosting.setBackgroundColor(0x7f333333);
	    }

		boolean trackInfoStateSaved = false;
	    // Restores the track-info fields, status text and menu flags. A saved trackInfoItem marks
	    // that track info was in progress.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoStateSaved = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
		// If the manager is idle, an expandable playlist is loaded from its saved file, and any
		// other playlist is built at once from the resource arrays. If the manager is busy, its
		// later broadcast supplies the playlist. A fresh start still works out the refresh flags,
		// and the spinner is shown while expansion runs.
		pendingListSync = false;
		if (!Audio69974_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio69974_track_types, R.array.Audio69974_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// a cached playlist is accepted for up to a day unless track info is being restored
				long maxAge = 86400000;
				if (showingTrackInfo || trackInfoStateSaved) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this)
				.setFolder("Audio69974/playlist_491690_499528_69974")
				.setTracks(this, R.array.Audio69974_track_files, R.array.Audio69974_track_titles, R.array.Audio69974_track_descriptions, R.array.Audio69974_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();			
				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio69974_track_types, R.array.Audio69974_track_files);
			}
			if (Audio69974_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
				
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate(this);
		ActivityHelper.setup(this);

	    final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
	}
	
	/**
	 * Menu item ids carry the adapter position, not the playlist index. onContextItemSelected adds
	 * listOffset back. Nothing is added when there is no playlist or the index is invalid, and the
	 * ringtone entry needs isCellularPhone.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Uses the same listOffset as onContextItemSelected, so both sides agree on which track a
		// row means.
		final int trackIndex = adapterMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());	
				// Group ids match the cases in onContextItemSelected: 6 info, 1 ringtone, 2
				// notification, 3 alarm, 4 share. The item id carries the row position.
				menu.add(6, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				// An item that can't be read still gets the menu, with a generic header but no
				// info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isCellularPhone()) {
				menu.add(1, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled ) {
				menu.add(2, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Creates each managed dialog on its first use; the per-show content is filled in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
	switch (id) {
    case DIALOG_ABOUT:
    	dialog = AboutDialogs.createAboutDialog(this);
    	break;
    	
	case DIALOG_TRACK_INFO:
	{		
		final LayoutInflater trackInfoInflater = LayoutInflater.from(this);
		// The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
		// can read its scroll offset.
		trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
		dialog =  new AlertDialog.Builder(this)
		.setTitle(R.string.track_info_dialog_title)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new HideDialogOnClick(this))
		.setOnCancelListener(new HideDialogOnCancel(this))
		.create();
		break;
	}
	
	case DIALOG_GETTING_TRACK_INFO:
	{
		dialog = new ProgressDialog(this);
		((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
		((ProgressDialog)dialog).setIndeterminate(true);
		// Cancelling the progress dialog goes to CancelTrackInfoOnCancel with this activity.
		dialog.setOnCancelListener(new CancelTrackInfoOnCancel(this));
		break;
	}
	
    default:
        dialog = super.onCreateDialog(id);
    }
		
	return dialog;
	}
	
	/**
	 * The share intent is built when the menu is created, so its text reflects the track at that
	 * moment.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) { 
		final MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
	                // With sharing enabled, the provider records its history in share_history.xml.
	                final ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
	                if (actionProvider != null) {
	                	actionProvider.setShareHistoryFileName("share_history.xml");
	                    final Intent shareIntent = createShareIntent();
	                    actionProvider.setShareIntent(shareIntent);
	                }
			}
		} else {
			menu.removeItem(R.id.share);			
		}
		ThemeHelper.addMenuItems(inflater, menu);
		
		// The refresh entry is kept only when needed, and a parked spinner request is replayed now
		// that the entry exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);			
			if (refreshSpinnerPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
	    	menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels the track-info task, drops the item and the service reference, and releases the
	 * background image drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Tapping a row plays it right away and logs a play event.
	 */
	@Override
	protected void onListItemClick(final ListView listView, final View view, final int index, final long id) {
		int position = index + listOffset;
		if (position >= 0) {
			playTrack(position);
			Analytics.trackEvent("Audio", "Play", "Audio69974");
		}
		super.onListItemClick(listView, view, index, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean result = false;
		switch (menuItem.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			result = true;
			break;
							
		// The scroll position is saved before the playlist is expanded again.
		case R.id.refresh:
		{
			savePlaybackPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio69974");
			Analytics.logEvent("Audio", "Refresh", null);
			result = true;
		}
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
			
		// These shuffle entries return false, so ThemeHelper and the superclass still see the item
		// below.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			result = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
			break;

		// Without a playlist, the repeat entries are not handled here and fall through to
		// ThemeHelper and the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
			
		// Scrolls to the service's current item when the service is on this playlist and the item
		// is found. Every other case shows a no-current-track toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				final int index = isPlaybackActive() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
				if (index != -1) {
					getListView().setSelection(index - listOffset);
					result = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		default:
			result = false;
		}
		
		if (!result) {
			result = ThemeHelper.handleMenuItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
		}
		
		return result;
	}
	
	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainedConfig = false;
	}
	
	/**
	 * For the info dialog, each optional field's heading, line and text are shown only when the
	 * value is non-empty. For the progress dialog, the lookup starts here: live streams use
	 * RemoteInfoTask on the URI, assets use AssetInfoTask on the opened asset file, and anything
	 * else uses UrlInfoTask on the URI.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
	   	if (id == DIALOG_TRACK_INFO) {
	    	if (showingTrackInfo) {
				if (trackInfoView != null) {
					final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted, so it runs on a later pass of the message loop
							// after the text has been set.
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new ScrollToPosition(this, scroller));
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
	   	} else if (id == DIALOG_GETTING_TRACK_INFO) {
	   		if (trackInfoItem != null) {
	    		if (trackInfoItem.getType().isLiveStream()) {
		   			final AudioItem audioItem = trackInfoItem;
	    			trackInfoItem = audioItem;    				
	    			final StreamInfoListener2 callback = new StreamInfoListener2(this, audioItem);
					final RemoteInfoTask task = new RemoteInfoTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.getUri());
	    		} else {
	    			final AudioItem audioItem = trackInfoItem;
	    			trackInfoItem = audioItem;
	    			final Audio69974TrackInfoCallback callback = new Audio69974TrackInfoCallback(this, audioItem);
	    			if (audioItem.isAsset()) {
		    			final AssetInfoTask task = new AssetInfoTask(callback);
		    			trackInfoTask = task;
		   				try {
		   					String fromUri = audioItem.getUri();
		   					// While the playlist is loading again, as after a rotation, the screen's own folder is used.
		   					final String folder = (playlist != null) ? playlist.getFolder() : "Audio69974/playlist_491690_499528_69974";
		   					if (folder != null && !"".equals(folder)) {
		   						// Asset paths are relative to the folder. For example, folder F
		   						// and URI x.mp3 open F/x.mp3, while an empty folder uses the URI
		   						// as it is.
		   						fromUri = folder + "/" + fromUri;
		   					}
							task.execute(getAssets().openFd(fromUri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
		    				trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoErrorTask(this, audioItem));
							}
						}
	    			} else {
		    			final UrlInfoTask task = new UrlInfoTask(callback);
		    			trackInfoTask = task;
	    				task.execute(audioItem.getUri());
	    			}
	    		}
	    	} else {
				// With no item there is nothing to look up, so a toast is posted and the error
				// logged.
				if (mainHandler != null) {
					mainHandler.post(new UnableToGetInfoToast(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	    	}
	    } else if (id == DIALOG_ABOUT) {
	    	AboutDialogs.refreshAboutDialog(dialog);
	    }
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, with off as the
	 * default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu shuffleMenuItems = shuffleMenu.getSubMenu();
			if (shuffleMenuItems != null) {
				final boolean checkedShuffleMode;
				checkedShuffleMode = (getPlaylistMode() == PlaylistMode.SEQUENTIAL);
				final MenuItem menuItem = shuffleMenuItems.findItem(checkedShuffleMode ? 
						R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu repeatMenuItems = repeatMenu.getSubMenu();
			if (repeatMenuItems != null) {
				final int checkedItemId;
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					checkedItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedItemId = R.id.repeat_mode_all;
					break;
				default:
					checkedItemId = R.id.repeat_mode_off;
				}
				final MenuItem menuItem = repeatMenuItems.findItem(checkedItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
    
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Acts only for an expandable playlist. An EXPANDED status expands again, SAVED reloads with
	 * the one-day limit, and any other status leaves the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

	    if (playlistExpandable) {
	    	LifecycleTracker.onRestart();

	    	final PlaylistStatus status = Audio69974_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
	    	}
	    }
	}
		
	/**
	 * The list state is only stored here; onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * The saved list state is applied once and then cleared, so a later resume keeps the user's
	 * scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleTracker.onResume(this);
	}
    
	/**
	 * Marks that a configuration change is retaining state; onPause clears the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * The track-info scroll offset is written only while the info dialog is showing. Otherwise the
	 * key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; serviceBindRequested also stops a second bind while a bind from
		// playTrack is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.garvario.aghanisyria2016.audio.action.START",
					null, this, AudioService.class);
			// This START intent is used only for binding, and it carries player type 0.
			intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service, which loads this screen's cache file once connected
		if (!cacheBindRequested) {
			final Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBindRequested holds the result of bindService so that onStop unbinds only an
			// accepted binding. unbindService throws for a connection that is not bound.
			cacheBindRequested = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field to null, so a start and stop pair never registers twice.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio69974$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio69974$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvario.aghanisyria2016.Audio69974.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio69974$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// The seek bar is refreshed at once because onStop dropped it.
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();

	    // The playlist is saved only when it is expandable and the manager isn't already saving or
	    // expanding.
	    if (playlistExpandable && !Audio69974_PlaylistManager.isSavingOrExpanding(this)) {
	    	savePlaylist();
	    }
        // A running cache refresh task is cancelled when the screen stops.
        if (refreshCacheTask != null) {
        	refreshCacheTask.cancel(true);
        	refreshCacheTask = null;
        }
		// Both flags are reset so the next onStart binds again.
		if (serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceReady = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes later lookups find them again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();

		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}


	@Override
	protected void onUserLeaveHint() {
	}
}
