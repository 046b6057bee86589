/*
 * Plays a playlist of audio tracks through a bound AudioService, with an AudioCacheService for
 * downloads. onCreate builds the playlist from resource arrays or, when it is expandable, asks
 * Audio69919_PlaylistManager to load or expand it; results return as broadcasts to the receiver
 * classes, which call back into this activity's package-visible members. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * service events reach the screen only while it is started. Shuffle and repeat modes live in a
 * shared preferences file and are copied into both the local and the service's playlist.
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
import android.graphics.drawable.Drawable;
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

public class Audio69919 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * File name sent with every LOAD, SAVE and EXPAND request this class makes to the playlist
	 * manager.
	 */
	static final String PLAYLIST_FILENAME = "Audio69919_playlist.json";
	/**
	 * Passed to the ShareActionProvider in onCreateOptionsMenu as the file for its share history.
	 */
	private static final String SHARE_HISTORY_FILENAME = "share_history.xml";

	/**
	 * Dialog ids for showDialog, built in onCreateDialog and filled in onPrepareDialog; preparing
	 * the loading dialog is what starts the metadata fetch.
	 */
	private static final int ABOUT_DIALOG_ID = 0;
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int LOADING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Context menu group ids: onCreateContextMenu adds each item under one of these groups with
	 * the row position as its item id, and onContextItemSelected switches on the group id.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * These values share the group-id switch in onContextItemSelected, so none may equal a group
	 * id above.
	 */
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_TO_DEVICE = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;

	// menu commands for media playback, applied only when the playing track is also the selected track
	private static final int MENU_PLAY_CURRENT = 14;
	private static final int MENU_RESTART_CURRENT = 15;
	private static final int MENU_PAUSE_CURRENT = 16;
	private static final int MENU_STOP_CURRENT = 17;
	private static final int MENU_REPLAY_CURRENT = 18;
	private static final int MENU_DELETE_CACHED_TRACK = 19;

	private static boolean enabledByDefault = true;
	/**
	 * Static, so shared by all instances; onCreate asks it whether the home button should act as
	 * up for the classic style.
	 */
	private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

	// listens for playlist manager events
	private Audio69919$PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when onCreateDialog builds the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Track info shown by onPrepareDialog; each value is saved and restored under a TrackInfo key,
	 * and a null or empty value hides that section's heading, line and text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is fetched when the loading dialog is prepared; saved as GettingTrackInfo,
	 * and a restored non-null value makes onCreate treat the track info as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, cancelled with interruption in onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Decides whether onCreate loads or builds the playlist, whether onStop saves it and whether
	 * onRestart reloads it; kept across recreation as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;

	// plays the first track once the list is shown
	boolean autoPlayPending;

	/** true while the instance is being retained for a configuration change */
	private boolean configRetained;

	/**
	 * List scroll state taken from the bundle in onRestoreInstanceState and applied once in
	 * onResume, then cleared.
	 */
	private Parcelable listState;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item and null again when needRefreshAction
	 * removes it; refreshInProgress remembers a spinner request made while the item does not
	 * exist.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * Added to a row position to get a playlist index and subtracted when selecting a row; at its
	 * default of 0 rows and indices are equal.
	 */
	private int listOffset;

	/**
	 * Replaced by the playlist manager receiver when a load or expansion finishes; may be null
	 * until then.
	 */
	Playlist playlist;

	AudioCacheStore cacheStore;

	/**
	 * Package-visible views that the receivers use after null checks; updateSeekBar and
	 * resetProgress look the seek bar up again, and onStop clears it.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text given to setTrackTitle, compared with the no_track string by the receivers and
	 * saved as StatusText.
	 */
	String statusText;

	/**
	 * Null until the service connection supplies it and again after onDestroy, so nearly every use
	 * checks it first.
	 */
	AudioService audioService;

	// receives playback events from the audio service
	private Audio69919$AudioServiceReceiver audioServiceReceiver;

	boolean cacheServiceBound;

	/**
	 * When null, downloads and deletions fall back to intents started on AudioCacheService.
	 */
	AudioCacheService audioCacheService;

	// listens for ringtone events
	private Audio69919$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper.
	 */
	int themeStyle = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so each new mode message replaces the text of the last.
	 */
	private Toast statusToast = null;

	/**
	 * serviceConnected and bindingInProgress keep onStart from binding twice; cacheBindRequested
	 * holds the result of the cache bind so onStop unbinds only a bind that was accepted.
	 */
	boolean serviceConnected = false;
	private boolean bindingInProgress = false;
	private boolean cacheBindRequested = false;

	/**
	 * Feature switches, all on here; the context menu adds and handles its items only when the
	 * matching switch is true.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;

	boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity; onPrepareDialog posts its error runnables
	 * through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Passed to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection audioServiceConnection = new PlayerServiceConnection3(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);

	/**
	 * Drives the blinking current time while paused; startBlinking and stopBlinking start and stop
	 * it.
	 */
	ProgressTimer blinkTimer = new ProgressTimer(new BlinkRunnable3(this));

	/**
	 * Posted on the seek bar by updateSeekBar one second after a refresh while the service is
	 * playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable3(this);

	/**
	 * Builds listening_to text for a track. With a title, the non-empty album, artist and year
	 * follow in parentheses, comma-separated in that order, and a remote item adds its uri after a
	 * space: title Song, album A, no artist, year 1999, local, gives Song (A, 1999). Without a
	 * title the uri alone is used, and a null item gives an empty title.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String title = "";

		if (item != null)
		{
			// track name always goes first
			title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", ";
							title += artist;
						}
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.getUri();
				}
			}
			else
			{
				String source = item.getUri();
				if (source != null && source.length() > 0)
					title = item.getUri();
				else
					title = "";
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as a phone. The ringtone menu item and ringtone requests depend on it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the playlist manager's LOAD with an age limit in milliseconds; onCreate passes 0
	 * while track info is showing or pending and 86400000, 24 hours, otherwise, and onRestart
	 * passes 86400000.
	 */
	private void loadPlaylistIfStale(long maximumAge)
	{
		Intent intent = new Intent("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.action.LOAD", null, this, Audio69919_PlaylistManager.class);
		intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	/**
	 * Shows the current playlist: the first call sets a new PlaylistAdapter and later calls give
	 * the existing adapter the new playlist. It then restores the scroll position saved by
	 * saveListPosition and, if autoPlayPending is set, may start the first track.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69919));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// restore the saved list position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Missing keys default to 0, so a first run shows the top of the list.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isIdle() || (isActive() && !isSamePlaylist): track 0 starts when the
				// service is idle or busy with another playlist, not when it already plays this
				// one. The flag is cleared either way, so one request plays at most once.
				if (audioService.isIdle() || audioService.isActive() && !isSamePlaylist)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream and, for a ringtone, that the device has telephony; the
	 * first failing check shows a long toast. Otherwise SetRingtoneService starts with the item,
	 * folder and type, and its outcome arrives through the SetRingtoneReceiver.
	 */
	private void setTrackAsRingtone(int trackIndex, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getTypeLabel(int type)
	{
		String item;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				item = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				item = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				item = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return item;
	}

	// copies the current track position from the service playlist into the given playlist,
	// then hands the given playlist to the service
	void applyPlaylist(Playlist source)
	{
		if (audioService != null && source != null)
		{
			Playlist target = audioService.getPlaylist();
			if (target != null)
			{
				// When the service already holds a playlist matching this activity's, the index is
				// left alone and only the playback state is copied below.
				if (!target.matches(playlist))
				{
					// A different playlist in the service is left untouched and nothing is handed
					// over, so another screen's playback is not replaced.
					if (!target.isSamePlaylist(source))
						return;

					int targetIndex = target.getCurrentIndex();
					// The service playlist's index is used only if it points at the item the
					// service is playing; otherwise that item is searched for in source, first as
					// an object and then by uri, and a null current item gives -1.
					if (targetIndex == -1 || !AudioItem.isSameItem(target.getItem(targetIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							targetIndex = source.indexOf(currentItem);

							// fall back to matching by uri
							if (targetIndex == -1)
								targetIndex = source.indexOfUri(currentItem.getUri());
						}
						else
							targetIndex = -1;
					}

					// An index of -1, or one outside source, leaves source's own current index
					// unchanged.
					if (source.isValidIndex(targetIndex))
						source.setCurrentIndex(targetIndex);
				}

				source.setPlaybackState(audioService.getState());
			}

			// Reached when the service has no playlist or the checks above pass; refresh follows,
			// as at every place in this class that sets the service playlist.
			audioService.setPlaylist(source);
			audioService.refresh();
		}
	}

	// true if the audio cache holds a file for the given uri
	boolean isCached(String uri)
	{
		// A file counts as cached only when the cache service is bound, the uri is non-empty and
		// the file at the service's path for it exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	// stores the playlist to disk through the playlist manager
	final void savePlaylist() {
		Intent intent = new Intent("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.action.SAVE", null, this, Audio69919_PlaylistManager.class);
		intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// the playlist is handed over through a static field rather than the intent
		Audio69919_PlaylistManager.setCurrentPlaylist(playlist);

		// startService is asynchronous, so the playlist is placed in the manager's static slot
		// before the request, whose intent carries only the file name.
		startService(intent);
	}

	void stopBlinking()
	{
		// Without the current-time view nothing changes; otherwise the blinking stops and the time shows.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike stopBlinking this does not need the current-time view.
	 */
	void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Both modes come from the shared preferences through the getters, so the indicators follow
	 * the stored choice.
	 */
	void refreshIndicators()
	{
		PlaylistMode playlistMode = getPlaylistMode();
		updateShuffleIndicator(playlistMode);

		RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing is true and the service holds this playlist, and exactly
		// one of the two buttons stays visible; playing true while the service runs another
		// screen's playlist still shows play.
		boolean showPause = (playing && isPlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the receivers
	 * still see the latest title; the view stays cached until playTrack or onStop clears it.
	 */
	final void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Builds a playlist with this screen's folder and stored modes but no tracks, places it in the
	 * manager's static slot and starts EXPAND with the resource ids of the four track arrays and a
	 * save afterwards; the playlist manager receiver handles the replies. If no playlist can be
	 * built, a toast appears and the list is redrawn from the current playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio69919_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistBuilder(this).setFolder("Audio69919/playlist_491690_499528_69919")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName()).build();
		if (expandedPlaylist != null)
		{
			Audio69919_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69919_track_files);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69919_track_titles);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio69919_track_descriptions);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69919_track_types);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner shows now or, if the menu item does not exist yet, in the next
			// onCreateOptionsMenu.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * True only when the service and a local playlist both exist and isSamePlaylist says they are
	 * the same list; the audio service receiver ignores broadcasts otherwise.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons and mode indicators. Play, pause and stop go to the service as
	 * started intents built from action strings it supplies, so they act only once the service is
	 * bound; next and previous reach the service only when it plays this playlist and otherwise
	 * just move the local playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this playlist first, so play starts the local list at its
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					// track media playback analytics
					Analytics.trackEvent("Audio", "Play", "Audio69919");
				}
			}
			else if (id == R.id.pause)
			{
				// tell the service to pause the player
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				// tell the service to stop the player
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.next)
			{
				// let the service skip if it is playing this playlist
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				// otherwise just move the local playlist to the next track
				else if (playlist != null)
				{
					// Only the highlighted row changes; nothing plays until play is pressed.
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.prev)
			{
				// let the service go back if it is playing this playlist
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				// otherwise just move the local playlist to the previous track
				else if (playlist != null)
				{
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between the two modes; setShuffleMode also shuffles, stores the choice
				// and shows the toast.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			else if (id == R.id.indicator_repeat_box)
			{
				// cycle through the repeat modes
				RepeatMode repeatMode = getRepeatMode();
				// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
				// with a toast naming the new mode.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item ids are row positions, so listOffset is added to get the playlist index; an id of -1
	 * goes straight to the superclass. Each group or id is one action on that track, and any other
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = true;

		int itemIntex = item.getItemId();
		if (itemIntex != -1)
		{
			itemIntex += listOffset;

			switch (item.getGroupId())
			{
				case MENU_GROUP_SET_RINGTONE:
				{
					if (canSetRingtone == true)
						setTrackAsRingtone(itemIntex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case MENU_GROUP_SET_NOTIFICATION:
				{
					if (canSetNotificationSound == true)
						setTrackAsRingtone(itemIntex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case MENU_GROUP_SET_ALARM:
				{
					if (canSetAlarmSound == true)
						setTrackAsRingtone(itemIntex, RingtoneManager.TYPE_ALARM);
					break;
				}

				case MENU_GROUP_SHARE:
				{
					if (canShare == true)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(itemIntex);
							if (playlistItem != null)
							{
								String text = buildTrackDescription(playlistItem);
								// Falls back to the app name when the description comes out empty.
								if (text.length() == 0)
									text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (sendIntent != null)
							startActivity(sendIntent);
					}

					break;
				}

				case MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(itemIntex);
						if (playlistItem != null)
						{
							playlistItem.getType().isLiveStream();
							// Stored so that preparing the loading dialog knows which track to
							// fetch info for; showing that dialog starts the fetch.
							trackInfoItem = playlistItem;

							showDialog(LOADING_TRACK_INFO_DIALOG_ID);
						}
					}

					break;
				}

				case MENU_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIntex);
						// Only cacheable, non-live items are downloaded; with a bound cache
						// service it is called directly, otherwise the request goes as a DOWNLOAD
						// intent with AUTOPLAY true.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", true);
								startService(intent);
							}

							// track media playback for analytics
							Analytics.trackEvent("Audio", "Play", "Audio69919");
						}
					}

					break;
				}

				case MENU_DOWNLOAD_TO_DEVICE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIntex);
						// Same as MENU_DOWNLOAD but with AUTOPLAY false on the intent path and no
						// analytics event.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case MENU_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemIntex);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.getUri());
					}

					break;
				}

				case MENU_PLAY_CURRENT:
				{
					playTrack(itemIntex);
					Analytics.trackEvent("Audio", "Play", "Audio69919");
					break;
				}

				case MENU_RESTART_CURRENT:
				{
					playTrack(itemIntex);
					Analytics.trackEvent("Audio", "Play", "Audio69919");
					break;
				}

				case MENU_PAUSE_CURRENT:
				{
					// Acts only when the service plays this playlist and the chosen row is its
					// current track; auto-resume is turned off before the pause is sent.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIntex))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case MENU_STOP_CURRENT:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIntex))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case MENU_REPLAY_CURRENT:
				{
					// For the playing track the player seeks to 0 and the cache's stored progress
					// is reset; for any other track only the stored progress is reset, and without
					// the cache service nothing changes. The rows are redrawn only when something
					// was reset.
					if (audioService != null && playlist != null)
					{
						boolean isPlaybackUpdated;

						// only touch the player when it is playing the selected track of this playlist
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIntex))
						{
							audioService.refresh();
							audioService.setAutoResume(false);

							// start the track over
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(itemIntex), 0);
							isPlaybackUpdated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(itemIntex), 0);
							isPlaybackUpdated = true;
						}
						else
							isPlaybackUpdated = false;

						if (isPlaybackUpdated)
						{
							// update playlist view
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case MENU_DELETE_CACHED_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIntex);
						if (audioItem != null)
						{
							// Deletion goes to the bound service when present, otherwise as a
							// DELETE intent with the track's uri.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * Builds the screen in order: inflates the player controls, wires the buttons, applies the
	 * theme, restores saved fields, then gets the playlist now or through the playlist manager.
	 * Saved state is read before the playlist step because showingTrackInfo and trackInfoItem set
	 * the load's age limit and playlistExpandable may come from the bundle.
	 */
	@Override
	public void onCreate(Bundle savedState) 
	{
		super.onCreate(savedState);

		// inflate the content view
		setContentView(R.layout.audio_list);

		// inflate the stub for the player controls
		ViewStub playerView = (ViewStub)findViewById(R.id.music_controls);
		if (playerView != null)
		{
			playerView.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep the id from its own XML.
			playerView.setInflatedId(View.NO_ID);
			View musicControls = playerView.inflate();
			if (musicControls == null)
				playerView.setVisibility(View.GONE);
			else
			{
				TextView currentPlayingView = (TextView)musicControls.findViewById(R.id.track_title);
				if (currentPlayingView != null)
				{
					try
					{
						// A parse failure is ignored and the layout's own color stays.
						currentPlayingView.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						
					}
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		
		// initialize analytics for the activity
		Analytics.init(this);

		// Resolved only while still -1, the field's initial value.
		if (themeStyle == -1)
			themeStyle = ThemeHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			boolean homeAsUp = homeAsUpChecker.shouldUseHomeAsUp(this, "classic");
			ThemeHelper.configureActionBar(actionBar, false, homeAsUp);

			ThemeHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView listView = getListView();

		// create the list item context menu
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			int resourceId = R.drawable.audio69919_background_image;
			ImageLoader.loadImage(backgroundImage, getResources(), resourceId);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			// ARGB color with alpha 0x7f, so the grey layer is about half transparent over the
			// background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean isShowingTrackInfo = false;
		if (savedState != null)
		{
			// Chained assignment: both the field and the local take the saved flag.
			isShowingTrackInfo = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");

			// a pending track info request counts as showing the track info
			if (trackInfoItem != null)
				isShowingTrackInfo = true;

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// A spinner that was pending when state was saved is pending again, so
			// onCreateOptionsMenu will show it.
			refreshInProgress = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		// refreshList starts track 0 only while this flag is true, so playback does not start on
		// its own after creation.
		autoPlayPending = false;

		// if the playlist manager does not hold the playlist, load or build it now
		if (!Audio69919_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decided from the track types and files resource arrays whenever the manager is idle.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio69919_track_types, R.array.Audio69919_track_files);

			// an expandable playlist is loaded from the saved copy first
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The age limit is 0 while track info is showing or pending and 86400000 ms, 24
				// hours, otherwise.
				long maxAge = 0L;
				if (!showingTrackInfo && !isShowingTrackInfo)
					maxAge = 86400000L;
				loadPlaylistIfStale(maxAge);
			}

			// otherwise just build the playlist and show it
			else
			{
				// Built synchronously from the four resource arrays with the stored modes and
				// shown at once, with no manager involved.
				playlist = new PlaylistBuilder(this).setFolder("Audio69919/playlist_491690_499528_69919")
				.setTracks(this, R.array.Audio69919_track_files, R.array.Audio69919_track_titles, R.array.Audio69919_track_descriptions, R.array.Audio69919_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		}

		else
		{
			// With saved state these flags were restored above; only a fresh start while the
			// manager is busy computes them again.
			if (savedState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio69919_track_types, R.array.Audio69919_track_files);
			}

			// the manager is still expanding the playlist
			if (Audio69919_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);

		ActivityHelper.setup(this);

		// remember the initial orientation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds items only for a valid playlist index, and each item id is the row position, not the
	 * playlist index, so onContextItemSelected adds listOffset back. The track info item needs a
	 * non-null track and the ringtone item also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = adapterMenuInfo.position + listOffset;

		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(MENU_GROUP_TRACK_INFO, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone && hasTelephony())
				menu.add(MENU_GROUP_SET_RINGTONE, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(MENU_GROUP_SET_NOTIFICATION, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(MENU_GROUP_SET_ALARM, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(MENU_GROUP_SHARE, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Managed dialogs are created once per id; onPrepareDialog fills them before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch (dialogId)
		{
			case ABOUT_DIALOG_ID:
			{
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			}
			case TRACK_INFO_DIALOG_ID:
			{
				// Kept in a field because onPrepareDialog and onSaveInstanceState read the views
				// inside it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DismissClickListener(this)).setOnCancelListener(new DismissCancelListener(this)).create();
				break;
			}

			// shown while the track info is being fetched
			case LOADING_TRACK_INFO_DIALOG_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog is handled by a PlaybackCancelListener built with
				// this activity.
				progressDialog.setOnCancelListener(new PlaybackCancelListener(this));
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so it describes the track current when the menu
	 * is created. The refresh item stays only when needRefreshAction is set, and a spinner
	 * requested before the menu existed shows as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName(SHARE_HISTORY_FILENAME);
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		ThemeHelper.addMenuItems(inflater, menu);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Picks the share text in order: the service's now-playing text when it is prepared and not
	 * the no_track text, plus the uri of a remote current item; else the description of the local
	 * playlist's current track; else listening_to with the app name.
	 */
	private Intent createShareIntent()
	{
		Intent shareIntent = null;
				
		String text = "";
		if (audioService != null && audioService.isPrepared())
		{
			String track = audioService.getNowPlayingText();
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, track);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isRemote())
			{
				if (text.length() > 0)
					text += " ";
				text += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			text = buildTrackDescription(playlist.getCurrentItem());
		}

		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
		}

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return shareIntent;
	}

	/**
	 * Cancels any running info task and drops references to the track, the service and the
	 * background image's drawables.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Shows the action bar spinner if the refresh item exists; otherwise sets refreshInProgress so
	 * onCreateOptionsMenu shows it later and onSaveInstanceState carries it across recreation.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}
	
	/**
	 * Looks the seek bar up again if onStop cleared it, then returns it and the current time to
	 * the start.
	 */
	void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Clears any pending request too, so a spinner hidden before the menu exists is not shown
	 * later.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up on every call and enables it only while the service plays this
	 * playlist. With a prepared player the maximum is the duration, and a position or duration of
	 * -1 shows 0:00; while playing, progressRunnable is posted a second later. The change listener
	 * is set again on each call and the buttons follow isPlaying.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is reset from the service only when no title view is cached, as
					// after playTrack clears it.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekProgressListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Both time setters cache the view after one lookup and do nothing if the layout lacks it.
	 */
	void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Row position plus listOffset is the playlist index; a negative result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		int index = position + listOffset;
		if (index >= 0)
		{
			playTrack(index);

			// track media playback for analytics
			Analytics.trackEvent("Audio", "Play", "Audio69919");
		}
		
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Moves the local playlist to index, then, if the adapter returns an item there and the
	 * service is bound, hands the playlist over with auto-resume off and starts the play action
	 * with TRACK_INDEX. The title view cache is cleared so the next updateSeekBar takes the title
	 * from the service. If the service is not connected yet, the same intent is used to bind;
	 * otherwise the seek bar is refreshed at once.
	 */
	void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// make sure there is actually an item at the requested position
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			trackTitleView = null;

			// bind to the service if that has not happened yet
			if (!serviceConnected)
			{
				bindingInProgress = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Items that leave result false, such as the shuffle items, are offered next to ThemeHelper
	 * and then to the superclass. The repeat items need a local playlist, and go to current track
	 * scrolls to the service's current item within this playlist or shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			result = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it when the expanded
			// playlist is shown.
			saveListPosition();
			expandPlaylist();

			Analytics.trackEvent("Audio", "Refresh", "Audio69919");
			Analytics.logEvent("Audio", "Refresh", null);

			result = true;
			break;

		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			
			result = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		}

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		}

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		}

		case R.id.goto_current_track:
		{
			if (playlist != null)
			{
				// -1 when the service is on another playlist or its current item is not in this
				// one, which leads to the toast.
				int index = isPlayingPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
				if (index != -1)
				{
					getListView().setSelection(index - listOffset);
					result = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		}

		if (!result)
			result = ThemeHelper.handleMenuItem(this, item);

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Saves the list position on every pause and clears configRetained.
	 */
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		super.onPause();
		
		saveListPosition();
		configRetained = false;
	}

	/**
	 * For track info, sets the title, or a no-title text, and shows every other section only when
	 * its value is non-empty. For the loading dialog, starts the task that fits the stored item:
	 * RemoteInfoTask for live streams, AssetInfoTask on an asset file descriptor, UrlInfoTask
	 * otherwise; failures post runnables to the handler.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View view;

				// artist
				view = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// album
				view = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// year
				view = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// shoutcast
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// description
				view = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// ScrollToEndRunnable2 is posted to the scroll view, so it runs later on
						// the UI thread instead of during this call.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new ScrollToEndRunnable2(this, scrollView));
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == LOADING_TRACK_INFO_DIALOG_ID)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.getType().isLiveStream())
				{
					trackInfoItem = item;

					StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, item);
					RemoteInfoTask remoteTask = new RemoteInfoTask(streamInfoCallback);
					infoTask = remoteTask;
					remoteTask.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;

					MediaMetadataCallback callback = new MediaMetadataCallback(this, item);

					// assets are read through a file descriptor from the AssetManager
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;

						try
						{
							String trackSubPath = item.getUri();
							// While the playlist is loading again, as after a rotation, the screen's own folder is used.
							String trackFolder = (playlist != null) ? playlist.getFolder() : "Audio69919/playlist_491690_499528_69919";
							// Joins the folder and the item's uri: folder
							// Audio69919/playlist_491690_499528_69919 with uri track.mp3 gives
							// Audio69919/playlist_491690_499528_69919/track.mp3, and an empty or
							// null folder leaves the uri alone.
							String assetPath = (trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + trackSubPath : trackSubPath);
							assetTask.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the task and item are cleared and
							// an AssetInfoRunnable for the item is posted.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new AssetInfoRunnable(this, item));
						}
					}
					else
					{
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						infoTask = urlTask;
						urlTask.execute(item.getUri());
					}
				}
			}
			else
			{
				// No stored item: an error toast runnable is posted and the failure is logged.
				if (handler != null)
					handler.post(new ToastErrorRunnable(this));

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (dialogId == ABOUT_DIALOG_ID)
		{
			AboutDialogs.refreshAboutDialog(dialog);
		}
	}
	
	/**
	 * Each time the menu is shown, checks the submenu items matching the stored shuffle and repeat
	 * modes; a repeat mode not listed checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				MenuItem item = shuffleSubmenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatSubmenu.findItem(repeatId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}	

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * shuffle is turned on; the service's copy is shuffled only if there is no local playlist or
	 * hasSameOrder reports different orders. The mode is then stored and shown, and a toast
	 * appears only for a non-empty message, so the menu path, which passes null, shows none.
	 */
	private void setShuffleMode(PlaylistMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// apply the mode to the service playlist as well
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		// This file holds PLAYLIST_MODE and REPEAT_MODE for the getters
		// and setters below; commit writes synchronously.
		SharedPreferences preferences = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default, and a stored string that is not a constant
	 * name makes valueOf throw. Because getString returns the default, the fallback to the
	 * playlist, the service or SEQUENTIAL is reached only if the preferences object is null.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode shuffleMode = null;

		// read the shuffle mode from the preferences
		SharedPreferences preferences = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			shuffleMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.getPlaylistMode();
			else if (audioService != null)
				shuffleMode = audioService.getPlaylistMode();
			else
				shuffleMode = PlaylistMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Same scheme as getPlaylistMode with REPEAT_MODE and a default of OFF.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		// read the repeat mode from the preferences
		SharedPreferences preferences = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * A mode not listed shares the OFF icon through the default label.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				default:
				case OFF:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
					indicator.setImageDrawable(drawable);
					break;
				}
				case ONE_TRACK:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
					indicator.setImageDrawable(drawable);
					break;
				}
				case ALL_TRACKS:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
					indicator.setImageDrawable(drawable);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores REPEAT_MODE
	 * and shows any non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * The toast is created once with empty text and gets its text replaced on each call.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * SHUFFLE shows the on icon; any other mode shows off.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (playlistMode)
			{
				default:
				case SEQUENTIAL:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
					indicator.setImageDrawable(drawable);
					break;
				}
				case SHUFFLE:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
					indicator.setImageDrawable(drawable);
					break;
				}
			}
		}
	}
	
	/**
	 * Only for an expandable playlist: status EXPANDED starts a new expansion and SAVED a load
	 * with a 24 hour limit, while any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();

			PlaylistStatus loadStatus = Audio69919_PlaylistManager.getStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}

			else if (loadStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	/**
	 * Holds the list's scroll state until onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);

		listState = savedState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	/**
	 * Sets configRetained while the framework keeps the instance across a configuration change;
	 * onPause clears it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys onCreate reads back, plus listState for onRestoreInstanceState; the track
	 * info scroll offset is taken only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		listState = getListView().onSaveInstanceState();
		savedState.putParcelable("listState", listState);
		
		// dialog values
		if (trackInfoItem != null)
			savedState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or binding, binds the cache service unless a bind
	 * was accepted, registers each of the three receivers not yet registered, then refreshes the
	 * seek bar and starts an analytics session.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);
		ThemeHelper.updateActionBar(getSupportActionBar(), themeStyle);
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds only once. onStop unbinds and clears bindingInProgress, connected or not.
		if (!serviceConnected && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.garvario.aghanisyria2016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service loads this screen's cache file once connected.
		if (!cacheBindRequested)
		{
			Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null, this, AudioCacheService.class);
			// bindService returns false when the bind fails, leaving the flag false so the next
			// onStart tries again and onStop does not unbind.
			cacheBindRequested = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Audio69919$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new Audio69919$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69919.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Audio69919$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds the services it bound, unregisters the receivers and clears the
	 * cached views so they are looked up again after a restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio69919_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending is unbound too.
		if (bindingInProgress)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindingInProgress = false;
		}
		if (cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// Leaves no pending spinner for a menu rebuilt later.
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the first visible row and its top offset in pixels, which refreshList restores
	 * through setSelectionFromTop: row 5 scrolled 20 pixels up gives listIndex 5 and listTop -20.
	 * With a playlist, its playback state and current index are stored too.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();

		View itemView = getListView().getChildAt(0);
		int itemTop = (itemView == null ? 0 : itemView.getTop());

		// store the list position and the player state
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", itemTop);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
}
