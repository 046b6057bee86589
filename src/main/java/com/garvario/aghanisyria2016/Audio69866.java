/*
 * Drives a screen for one fixed playlist. It builds or loads the playlist, shows it in a list, and
 * forwards play, pause, stop, skip, shuffle and repeat to AudioService, mostly as startService
 * intents. The playlist travels between this activity, the playlist manager service (a static slot
 * plus LOAD, EXPAND and SAVE actions) and AudioService, while three receivers write results back
 * into this class's package-visible fields. onStart binds the audio and cache services and
 * registers the receivers; onStop saves the playlist, unbinds, unregisters and drops cached views.
 * Modes persist in the shared AudioActivity preferences, list position in the activity's own
 * preferences, and dialog state in the instance bundle.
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

/**
 * List screen for one fixed playlist. While started it binds AudioService and listens for
 * broadcasts from the audio service, the ringtone service and the playlist manager. Most controls
 * reach the service only when it is playing this activity's playlist (isPlayingPlaylist).
 */
public class Audio69866 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean verbose = true;
	/**
	 * Category argument of the Analytics.trackEvent calls.
	 */
	private static final String APP_FOLDER = "Audio";
	/**
	 * Label argument of the Analytics.trackEvent calls.
	 */
	private static final String AUDIO_FOLDER = "Audio69866";
	/**
	 * One file name serves the manager's LOAD, EXPAND and SAVE requests, so a playlist saved by
	 * one request is the one a later load reads.
	 */
	private static final String PLAYLIST_FILE = "Audio69866_playlist.json";

	/**
	 * Shared by all instances of this activity; onCreate only queries it for the home-as-up
	 * setting.
	 */
	private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Set by the service connection. playTrack binds again only while it is false, and onStop
	 * clears it.
	 */
	boolean serviceBound = false;
	/**
	 * Set before every bindService call so that onStart does not bind a second time while a bind
	 * is still in progress. onStop clears it together with serviceBound.
	 */
	private boolean bindingPending = false;
	/**
	 * Holds bindService's return value, so it stays false when the cache service could not be
	 * bound. onStop unbinds only while it is true, and the next onStart retries.
	 */
	private boolean cacheBindRequested = false;
	/**
	 * Null until the connection delivers the service and again after onDestroy. Nearly every path
	 * checks it before use.
	 */
	AudioService audioService;

	/**
	 * Feature switches for the context-menu entries. An entry is added in onCreateContextMenu, and
	 * acted on in onContextItemSelected, only while its switch is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of giving it an intent.
	 */
	private boolean shareAvailable = true;
	boolean timeHidden = false;

	/**
	 * Built during activity construction on the main thread, so runnables posted to it from
	 * onPrepareDialog run later on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	AudioCacheService audioCacheService;
	private Audio69866$AudioServiceReceiver audioServiceReceiver;

	private Audio69866$SetRingtoneReceiver setRingtoneReceiver;
	private Audio69866$PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private BackgroundTask cacheSyncTask;
	/**
	 * Package-visible so the receivers can make it visible after stopping timeUpdater.
	 * setCurrentTime looks it up on first use.
	 */
	TextView timeCurrentView;
	SeekBar seekBar;

	/**
	 * One connection object is reused for every bind of AudioService, which lets onStop's
	 * unbindService match the earlier bindService calls.
	 */
	private ServiceConnection audioServiceConnection =
		new AudioServiceConnection22(this);

	private ServiceConnection audioCacheConnection =
		new CacheServiceConnection22(this);

	/**
	 * Started when playback pauses and stopped on Preparing, Stopped and Playing. After stopping
	 * it, the callers always set timeCurrentView visible.
	 */
	ProgressTimer timeUpdater =
		new ProgressTimer(new BlinkRunnable22(this));

	/**
	 * Posted on the seek bar one second after updateSeekBar, and only while the service reports
	 * that it is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable22(this);

	private ImageView backgroundImage;
	/**
	 * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps the
	 * refresh item, and it survives rotation through the bundle.
	 */
	private boolean needRefreshAction;
	private boolean refreshPending;

	/**
	 * Cleared in onStop together with the cache unbind.
	 */
	boolean cacheServiceConnected;

	/**
	 * Computed from the track resource arrays in onCreate, or restored from the bundle. It gates
	 * playlist loading, the refresh in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by refreshList, which may start track 0 when it is set and then clears it. onCreate
	 * resets it to false.
	 */
	boolean playlistChanged;
	private TextView trackTitleView;
	private TextView timeTotalView;
	String statusText;

	/**
	 * Added to adapter positions to turn them into playlist indices, both for clicks and for
	 * context-menu item ids.
	 */
	private int listOffset;
	private Parcelable listState;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when needRefreshAction is false. The
	 * spinner methods check it before use.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The playlist this screen shows. It stays null until it is loaded or built, and the playlist
	 * receiver replaces it as a whole, so readers check it every time.
	 */
	Playlist playlist;
	AudioCacheStore cacheStore;

	/**
	 * Inflated when dialog 2 is created. onPrepareDialog and onSaveInstanceState read its child
	 * views.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The info fields are filled by the track-info callbacks and saved under matching keys in
	 * onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is requested. A non-null value at save time marks the lookup as pending
	 * after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. onDestroy cancels it and clears the reference.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Saved as ShowingTrackInfo. It gates filling dialog 2 and capturing its scroll offset.
	 */
	boolean showingTrackInfo;
	private boolean retainingConfig;

	/**
	 * Builds the "listening to" text for sharing. With title "T", album "A", artist "B" and year
	 * "Y" the argument is "T (A, B, Y)". With only an artist it is "T (B)". A shareable link
	 * appends its URI after a space. Without a title the URI alone is used; a null item gives "".
	 * The result is always wrapped in R.string.listening_to.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label;

		if (item != null)
		{
			String itemTitle = item.getTitle();
			if ((itemTitle != null) && (itemTitle.length() > 0))
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses appear only if at least one detail exists, so a title "T" with
				// no album, artist or year stays "T".
				if (hasAlbum || hasArtist || hasYear)
				{
					itemTitle = itemTitle + " (";
					if (hasAlbum)
					{
						itemTitle = itemTitle + album;
						if (hasArtist)
						{
							itemTitle = itemTitle + ", " + artist;
						}
						if (hasYear)
						{
							itemTitle = itemTitle + ", " + year;
						}
					}
					else if (hasArtist)
					{
						itemTitle = itemTitle + artist;
						if (hasYear)
						{
							itemTitle = itemTitle + ", " + year;
						}
					}
					else if (hasYear)
					{
						itemTitle = itemTitle + year;
					}
					itemTitle = itemTitle + ")";
				}
				// itemTitle is non-empty at this point, so a space is always placed before the
				// URI. For example "T" with URI "u" gives "T u".
				if (item.isRemote())
				{
					String uri = item.getUri();
					if (itemTitle.length() > 0)
					{
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + uri;
				}
				label = itemTitle;
			}
			else
			{
				// An item without a title falls back to its URI whether or not it is remote.
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0))
				{
					label = item.getUri();
				}
				else
				{
					label = "";
				}
			}
		}
		else
		{
			label = "";
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Sets the track as ringtone, notification or alarm through SetRingtoneService, which reports
	 * back through the broadcasts that SetRingtoneReceiver listens to. Every refusal ends in a
	 * long toast. Refusals are: storage not mounted, no playlist, bad index, live stream, or a
	 * ringtone on a device without a phone radio. ringtoneType must be one of the three
	 * RingtoneManager types, because getTypeLabel throws for any other value.
	 */
	private void setTrackAs(int position, int ringtoneType)
	{
		String squawk = null;
		// Storage is checked first, so a missing card is reported before the playlist or the item
		// is examined.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range position leaves item null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams are refused before the phone-radio check, so a live stream on a
					// device without a radio gets the live-stream message.
					if (item.getType().isLiveStream())
					{
						squawk =
							getString(R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType));
					}
					else if ((! isCellularAvailable())
						&& (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						squawk =
							getString(R.string.unable_to_set_ringtone_on_wifi);
					}
					else
					{
						// The service gets the item, the playlist's folder and the type as extras.
						// Nothing further happens locally once it has started.
						Intent intent =
							new Intent(this, SetRingtoneService.class);
						intent
							.putExtra(
								"com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", item);
						intent
							.putExtra(
								"com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				}
				else
				{

					squawk =
						getString(R.string.error_could_not_get_selected_item);
				}
			}
			else
			{
				squawk = getString(R.string.error_no_playlist);
			}
		}
		else
		{

			squawk =
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType));
		}
		// The path that starts the service leaves squawk null, so success shows no toast here;
		// SetRingtoneReceiver shows it later.
		if (squawk != null)
		{
			Toast.makeText(this, squawk, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILE. maxAge is in milliseconds; the
	 * callers pass 86400000 (24 * 60 * 60 * 1000, one day) or 0. The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		// An explicit intent to the manager class; the action string selects LOAD.
		Intent loadIntent =
			new Intent(
				"com.garvario.aghanisyria2016.Audio69866.PlaylistManager.action.LOAD",
				null, this, Audio69866_PlaylistManager.class);
		loadIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE);
		loadIntent.putExtra(
			"com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The adapter is created once. Later calls swap the playlist into the existing adapter, so the
	 * list view stays in place.
	 */
	void refreshList(ListView listView)
	{
		// A null list view skips everything, including the playlistChanged check.
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				// Later playlist replacements reach this adapter through setPlaylist below, so the
				// list view keeps this adapter instance.
				setListAdapter(new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_audio69866));
			}
			else
			{
				PlaylistAdapter adapter =
					(PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position written by saveListPosition. This file is the
			// activity's private preferences, separate from the shared "AudioActivity" file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Defaults of 0 and 0 put the first row at the top when nothing has been saved
				// yet.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// playlistChanged is consumed once. Track 0 starts only if the service is idle, or is
			// active on another playlist.
			if ((playlistChanged) && (playlist != null)
				&& (audioService != null))
			{

				boolean isCurrent =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, an idle service starts track 0, while a service active on this same
				// playlist keeps playing its current track.
				if ((audioService.isIdle())
					|| ((audioService.isActive()) && (! isCurrent)))
				{

					playTrack(0);
				}
				playlistChanged = false;
			}
		}
	}

	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView indicator =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// mode must not be null, because switching on a null enum throws NullPointerException.
			// Every constant other than SHUFFLE shows the off icon.
			switch (mode)
			{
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
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist. The service's
	 * copy is reshuffled only when it does not already share its order with the activity's
	 * playlist, so that an already shared order stays in step. A null or empty toastText applies
	 * the mode without a message.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				// The activity's own list is reshuffled on every switch to SHUFFLE, even when it
				// was already shuffled.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			if ((mode == PlaylistMode.SHUFFLE)
				&& ((playlist == null) || (! servicePlaylist
					.hasSameOrder(playlist))))
			{

				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// getPlaylistMode and getRepeatMode read the same preferences file, so the file name and
		// keys must stay in step with those readers.
		SharedPreferences prefs =
			getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name. getPlaylistMode parses it with valueOf, so renaming a
				// PlaylistMode constant makes older stored values throw IllegalArgumentException
				// there.
				editor.putString("PLAYLIST_MODE",
					mode.name());
				// commit writes synchronously, so the stored mode is in place before the toast
				// shows and before the next getPlaylistMode.
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// As with shuffle, mode must not be null; an unknown constant falls back to the off
			// icon.
			switch (mode)
			{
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
			}
		}
	}

	/**
	 * Sets the mode on the service and the playlist, redraws the indicator, and persists the mode
	 * under REPEAT_MODE for getRepeatMode. The same rule about enum names applies.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			// Unlike setPlaylistMode, the service receives the mode directly rather than through
			// its playlist.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs =
			getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
					mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Reuses one Toast, so rapid toggles replace the text instead of queuing several toasts.
	 */
	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				// Created once with empty text; setText below replaces the text before every show.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this activity's playlist.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		// For example, playing true while the service holds another playlist still shows play and
		// hides pause.
		boolean isCurrent = playing && (isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether the cache service already holds a local copy of the given URI.
	 */
	boolean isCached(String uri)
	{
		// Short-circuit order means getFilePath is called only with a bound service and a
		// non-empty URI. Only the existence of the file is tested.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
			&& (new File(audioCacheService.getFilePath(uri)).exists());
	}

	/**
	 * Marks the track as current, gives the playlist to the service with auto-play off, and starts
	 * the service with TRACK_INDEX. Starting the service lets playback outlive the later unbind.
	 * If the service is not bound yet, nothing is sent to it; only the current track changes.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set before the item lookup, so the current track changes even when the
			// service is absent.
			playlist.setCurrentIndex(position);
		}
		// Reads the item through the list adapter, so refreshList must already have set one.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if ((item != null) && (audioService != null))
		{
			// The service gets the activity's own playlist object, which isPlayingPlaylist later
			// compares against.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent =
				new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			// The play action reads TRACK_INDEX to choose the track to start.
			intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
			trackTitleView = null;
			// When already bound, the seek bar is refreshed at once. Otherwise the play intent
			// doubles as the bind intent, and bindingPending stops onStart from binding a second
			// time.
			if (! serviceBound)
			{
				bindingPending = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Gives newPlaylist, freshly loaded or expanded, to the service. If the service is playing a
	 * different playlist, it is left untouched. Otherwise the now-playing item is located in
	 * newPlaylist so that the current track survives the swap.
	 */
	static void applyPlaylist(Audio69866 activity,
		Playlist newPlaylist)
	{
		// Static, so callers pass the activity. It reads the activity's audioService and playlist
		// fields, and does nothing without a service or a new playlist.
		if ((activity.audioService != null)
			&& (newPlaylist != null))
		{

			Playlist current =
				activity.audioService.getPlaylist();
			// With no playlist on the service, newPlaylist is handed over directly, without
			// copying the index or the playback state.
			if (current != null)
			{
				// When the service's playlist matches the activity's old one, the index search is
				// skipped and only the playback state is copied.
				if (! current.matches(activity.playlist))
				{
					// The service holds another playlist, so setPlaylist below is skipped on
					// purpose.
					if (! current.isSamePlaylist(newPlaylist))
					{

						return;
					}
					// The saved index is trusted only while it still points at the item the
					// service plays. Otherwise newPlaylist is searched by item and then by URI. -1
					// leaves newPlaylist's current track unchanged.
					int track = current.getCurrentIndex();
					if ((track == -1)
						|| (! AudioItem
							.isSameItem(current.getItem(track),
								activity.audioService.getCurrentItem())))
					{

						AudioItem item =
							activity.audioService.getCurrentItem();
						if (item != null)
						{
							// For example, if the service plays item X found at index 4 of
							// newPlaylist, track becomes 4. If indexOf finds no match, indexOfUri
							// looks for an item with X's URI.
							track = newPlaylist.indexOf(item);
							if (track == -1)
							{
								track = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							track = -1;
						}
					}
					// Both -1 and an index past the end are rejected here, so newPlaylist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(track))
					{
						newPlaylist.setCurrentIndex(track);
					}
				}
				// Copied whether or not the index search ran, so newPlaylist carries the service's
				// current state.
				newPlaylist.setPlaybackState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView =
				(TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws.
	 */
	private String getTypeLabel(int audioType)
	{
		String label = null;
		switch (audioType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
					+ audioType);
		}
		return label;
	}

	void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView =
				(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Also records statusText, which survives rotation through onSaveInstanceState and which the
	 * receivers compare against R.string.no_track.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist shell carrying the current modes and parks it in the manager's
	 * static slot. The manager service then fills it from the four resource arrays and saves it,
	 * because SAVE_AFTER_EXPANDING is true. The spinner is hidden on PLAYLIST_EXPANDED or on an
	 * ERROR broadcast with status ERROR_EXPANDING.
	 */
	final void expandPlaylist()
	{
		Intent intent =
			new Intent(
				"com.garvario.aghanisyria2016.Audio69866.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio69866_PlaylistManager.class);

		// The shell carries the screen's folder, automatic load mode, the persisted modes and this
		// class's name as owner, but no tracks.
		Playlist shell =
			new PlaylistBuilder(this).setFolder("Audio69866/playlist_491690_499528_69866")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (shell != null)
		{
			// The shell must be in the manager's slot before startService, because the intent
			// carries only resource ids, the file name and the save flag.
			Audio69866_PlaylistManager.setPlaylist(shell);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio69866_track_files);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio69866_track_titles);
			intent
				.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio69866_track_descriptions);
			intent
				.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio69866_track_types);
			intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
			intent
				.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			// Shown after the request is sent. If the options menu does not exist yet, the spinner
			// is deferred until it does.
			showRefreshProgress();
		}
		else
		{
			// When the shell cannot be built, the list is redrawn with whatever playlist is
			// already held.
			Toast
				.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * The persisted preference wins, with OFF when nothing is stored. An unknown stored name
	 * throws from valueOf. The fallbacks below run only if prefs is null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// For example, a stored "ALL_TRACKS" returns ALL_TRACKS, and an empty preferences file
			// returns OFF.
			mode = RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode =
				PlaylistMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its pixel offset. For example, row 12 scrolled up by 30 px
	 * gives listIndex 12 and listTop -30, which refreshList passes to setSelectionFromTop. An
	 * empty list saves 0 and 0.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null)
				{
					// playlist.getPlaybackState() must not be null here, since its name() is
					// stored.
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist()
	{
		// False when either side is missing. Whether the lists are the same is decided by
		// isSamePlaylist, not by object identity.
		return (audioService != null) && (playlist != null)
			&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE disables ringtone
	 * options.
	 */
	private boolean isCellularAvailable()
	{
		TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) ?
			true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Prefers the service's now-playing text, where the no_track placeholder counts as empty, and
	 * appends the URI of a shareable link. Otherwise the activity's current item is used. If the
	 * result is still empty, the text names the app.
	 */
	private Intent createShareIntent()
	{
		String listeningText = "";

		// A prepared service is asked first. Otherwise the text comes from the activity's playlist
		// through buildTrackLabel.
		if ((audioService != null) && (audioService.isPrepared()))
		{
			String trackName = audioService.getNowPlayingText();
			if ((trackName == null) || (trackName.length() <= 0)
				|| (trackName.equals(getString(R.string.no_track))))
			{

				listeningText = "";
			}
			else
			{
				// For example, the now-playing text "Song" gives R.string.listening_to formatted
				// with "Song".
				listeningText = getString(R.string.listening_to,
					new Object[] { trackName });
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && (item.isRemote()))
			{

				String uri = item.getUri();
				if (listeningText.length() > 0)
				{
					listeningText = listeningText + " ";
				}
				listeningText = listeningText + uri;
			}
		}
		else
		{
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{

				AudioItem item = playlist.getCurrentItem();
				listeningText = buildTrackLabel(item);
			}
		}
		if (listeningText.length() == 0)
		{
			// The app name from ThemeHelper for the current theme fills the same listening_to
			// string.
			listeningText = getString(R.string.listening_to,
				ThemeHelper.getAppName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningText);
		return intent;
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then, refreshPending defers
	 * the spinner, and the flag is saved across rotation.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem
				.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a menu item, so onCreateOptionsMenu does not start a deferred
		// spinner later.
		refreshPending = false;
	}

	/**
	 * Looks up the seek bar again on each call, because onStop drops the reference. The bar is
	 * enabled only while the service plays this playlist. A position or duration of -1 shows
	 * "0:00".
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// Max is the service's duration, so every later setProgress, here and in the
					// receivers, must use the same unit.
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only after the cached view was cleared, as playTrack
					// and onStop do.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTime(TimeFormatter.format(total));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// Progress ticks are only scheduled while playing, one second after this
						// refresh.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is attached again on each call, so it always refers to the current
				// SeekBar.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler2(this));
				// Buttons follow the service's playing flag. The disabled branch below leaves them
				// as they are.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist reaches the service through the manager's static slot, not through the intent.
	 * The slot must be set before startService.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent(
			"com.garvario.aghanisyria2016.Audio69866.PlaylistManager.action.SAVE", null, this,
			Audio69866_PlaylistManager.class);
		intent
			.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		Audio69866_PlaylistManager
			.setPlaylist(playlist);
		// Started only after setPlaylist above, so SAVE finds this screen's playlist in the slot.
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		// Recorded before super, which may finish the activity.
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			Intent intent;
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands over the activity's playlist first, so the service plays this
					// screen's list even if it held another one.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					intent =
						new Intent(audioService
							.getPlayAction(),
							null, this, audioService.getClass());

					// Without a playlist, track 0 is requested.
					intent.putExtra(
						"com.garvario.aghanisyria2016.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent(APP_FOLDER,
						"Play", AUDIO_FOLDER);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent =
						new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					// Unlike prev and next, pause and stop are sent whichever playlist the service
					// holds.
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent =
						new Intent(audioService
							.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Routed to the service only while it plays this playlist. Otherwise the selection
				// moves locally and the list is redrawn so the highlight follows.
				if (isPlayingPlaylist())
				{
					intent =
						new Intent(audioService
							.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					intent =
						new Intent(audioService
							.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlaylistMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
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
	 * The item id holds the list position set in onCreateContextMenu; the group id selects the
	 * action. An id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean returnValue;

		int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			// For example, listOffset 0 and item id 5 act on playlist index 5.
			int position = listOffset + itemId;
			switch (menuItem.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						setTrackAs(position, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								String text = buildTrackLabel(item);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to,
										ThemeHelper.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							item.getType().isLiveStream();
							trackInfoItem = item;
							// trackInfoItem is set before showDialog, because onPrepareDialog for
							// dialog 3 reads it to choose and start the lookup.
							showDialog(3);
						}
					}
					break;

				// Groups 11 and 12 differ only in the last download argument and in the AUTOPLAY
				// extra of the fallback intent. Live streams and items that cannot be cached are
				// ignored.
				case 11:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if ((item != null) && (item.isCacheable())
							&& (! item.getType().isLiveStream()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.getUri(), false,
									true);
							}
							else
							{
								// The cache service is not bound, so the request goes through an
								// intent instead.
								Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent
									.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI",
										item.getUri());
								cacheIntent
									.putExtra(
										"com.garvario.aghanisyria2016.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							Analytics
								.trackEvent(APP_FOLDER,
									"Play", AUDIO_FOLDER);
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if ((item != null) && (item.isCacheable())
							&& (! item.getType().isLiveStream()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.getUri(), false,
									false);
							}
							else
							{
								Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent
									.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI",
										item.getUri());
								cacheIntent
									.putExtra(
										"com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if ((playlist != null)
						&& (audioCacheService != null))
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item
								.getUri());
						}
					}
					break;

				case 14:
					// Groups 14 and 15 both play the chosen track and record the same event.
					playTrack(position);
					Analytics.trackEvent(APP_FOLDER,
						"Play", AUDIO_FOLDER);
					break;

				case 15:
					playTrack(position);
					Analytics.trackEvent(APP_FOLDER,
						"Play", AUDIO_FOLDER);
					break;

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				case 16:
					if (audioService != null)
					{
						if ((playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position)))
						{

							// The service is refreshed and auto-resume turned off before the pause
							// intent is sent.
							audioService.refresh();
							audioService.setAutoResume(false);

							Intent pauseIntent =
								new Intent(
									audioService
										.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					if (audioService != null)
					{
						if ((playlist != null)
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position)))
						{

							audioService.refresh();
							audioService.setAutoResume(false);

							Intent stopIntent =
								new Intent(
									audioService
										.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// For the current track the service seeks to 0 and the saved position is reset.
				// For any other track only the saved position is reset, which needs the cache
				// service. The list is redrawn only when something changed.
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean didRestart = false;
						if ((playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position)))
						{

							audioService.refresh();
							audioService.setAutoResume(false);

							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							didRestart = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							didRestart = true;
						}
						if (didRestart)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService
									.deleteItem(item.getUri());
							}
							else
							{
								Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent
									.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI",
										item.getUri());
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups return super's answer directly and skip returnValue = true.
					return super.onContextItemSelected(menuItem);
			}

			returnValue = true;
		}
		else
		{
			returnValue = super.onContextItemSelected(menuItem);
		}
		return returnValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below.
		setContentView(R.layout.audio_list);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated layout keeps its own id, so findViewById(R.id.play) and the
			// others still resolve.
			controls.setInflatedId(View.NO_ID);
			// inflate replaces the stub in the hierarchy, so the buttons looked up afterwards are
			// found through the activity.
			View contents = controls.inflate();
			if (contents == null)
			{
				controls.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle =
					(TextView) contents.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					// If the colour cannot be parsed, the title keeps its default colour.
					try
					{
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {}
				}
			}
		}
		if (playButton == null)
		{
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		Analytics.init(this);
		// Resolved before the action bar is themed; the share fallbacks also read it.
		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.configureActionBar(actionBar, false,
				homeAsUpChecker.shouldUseHomeAsUp(this, "classic"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		// Long presses on rows raise onCreateContextMenu only after this registration.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(),
				R.drawable.audio69866_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			frosting.setBackgroundColor(2134061875);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Null when no lookup was pending at save time, because onSaveInstanceState writes
			// this key only for a non-null item.
			trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
			// Track info is pending when the dialog was open or a lookup was still running at save
			// time.
			trackInfoPending = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Restores the title text at once, without waiting for the service.
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		// Cleared on every creation, so refreshList starts track 0 only after something sets it
		// again.
		playlistChanged = false;
		// If the manager is already loading or expanding, no second request is sent; its broadcast
		// will deliver the playlist.
		if (! Audio69866_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio69866_track_types,

					R.array.Audio69866_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Normally a saved playlist up to one day old (86400000 ms) is accepted. When
				// track info is being restored, 0 is passed instead.
				long maxAge = (! showingTrackInfo)
					&& (! trackInfoPending) ? 86400000L :

					0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that cannot be expanded is built directly from the resource arrays,
				// with no service round trip.
				playlist =
					new PlaylistBuilder(this)
						.setFolder("Audio69866/playlist_491690_499528_69866")
						.setTracks(this,
							R.array.Audio69866_track_files,
							R.array.Audio69866_track_titles,
							R.array.Audio69866_track_descriptions,
							R.array.Audio69866_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();

				refreshList(listView);
			}
		}
		else
		{
			// On a fresh start expandability is computed here; after rotation it comes from the
			// bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio69866_track_types,
						R.array.Audio69866_track_files);
			}
			// Only an expansion in progress shows the spinner; a load in progress does not.
			if (Audio69866_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate(this);

		ActivityHelper.setup(this);

		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Items use the visible position as id. Group numbers must match the cases in
	 * onContextItemSelected. Nothing is added for an index outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// For list views, the long-press info is an AdapterContextMenuInfo, so this cast holds for
		// the registered list.
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		int absolutePosition = listOffset + info.position;
		if ((playlist != null) && (playlist.isValidIndex(absolutePosition)))
		{
			AudioItem item = playlist.getItem(absolutePosition);

			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());

				// The info entry is added only when an item exists. The entries below depend only
				// on their switches.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is hidden on devices without a phone radio, matching the check in
			// setTrackAs.
			if ((ringtoneEnabled) && (isCellularAvailable()))
			{
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids: 0 is About, 2 shows the fetched track info, 3 is the progress dialog while it is
	 * fetched. onPrepareDialog starts the fetch for 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id)
		{
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case 2:
				// Kept in a field so that onPrepareDialog can fill it each time the dialog is
				// shown.
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)

					.setPositiveButton(android.R.string.ok, new DialogClickFlagListener22(this))
					.setOnCancelListener(new DialogCancelFlagListener22(this));
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog goes to a listener that is given this activity.
				progressDialog.setOnCancelListener(new CancelRefreshOnCancelListener2(this));

				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAvailable)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider =
					(ShareActionProvider) shareItem.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");

					// The share intent is built when the menu is created, from the track state at
					// that moment.
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ThemeHelper.addMenuItems(inflater, menu);
		// The refresh action exists only for an expandable playlist. A deferred spinner starts now
		// that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		if (trackInfoLoader != null)
		{
			// Cancelled and dropped, so the activity no longer refers to the task.
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;

		// From here on, code that checks audioService skips its work.
		audioService = null;

		if (backgroundImage != null)
		{
			// The image and the background are cleared before the reference is dropped.
			backgroundImage.setImageDrawable(null);

			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		int absolutePosition = listOffset + position;
		// Negative indices are not played, but super still receives the click.
		if (absolutePosition >= 0)
		{
			playTrack(absolutePosition);

			Analytics
				.trackEvent(APP_FOLDER, "Play",
					AUDIO_FOLDER);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService
							.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved first so that refreshList can restore it after expansion.
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", AUDIO_FOLDER);
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:

				Intent shareIntent = createShareIntent();

				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Shuffle choices leave handled false, so the item is still offered to ThemeHelper
				// and to super.
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are ignored, and left unhandled, while no playlist exists.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// For example, if the service plays the item at playlist index 7 and
					// listOffset is 0, the list selects row 7.
					int index = isPlayingPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
					if (index != -1)
					{
						getListView().setSelection(index - listOffset);
						handled = true;
						break;
					}
				}
				// Reached when there is no playlist, when the service plays another list, or when
				// its item is not found.
				Toast
					.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		// Short-circuit order: ThemeHelper sees the item only if the switch did not handle it, and
		// super only if neither did.
		if ((handled) || (ThemeHelper.handleMenuItem(this, item))
			|| (super.onOptionsItemSelected(item))) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);

		super.onPause();
		// Keeps the list position current for refreshList.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only from the trackInfo fields, so after rotation it can be rebuilt
		// from the bundle alone.
		if (id == 2)
		{
			// Each optional field hides its heading, divider and value together when the value is
			// null or empty.
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView valueText =
					(TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (valueText != null)
				{
					if ((trackInfoTitle == null)
						|| (trackInfoTitle.length() <= 0))
					{

						// A missing title shows a placeholder instead of hiding the row, unlike
						// the optional fields below.
						valueText.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						valueText.setText(trackInfoTitle);
					}
				}
				View labelView =
					trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView =
					trackInfoView.findViewById(R.id.artist_line);

				valueText =
					(TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null)
					|| (trackInfoArtist.length() <= 0))
				{

					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				labelView =
					trackInfoView.findViewById(R.id.album_heading);

				lineView =
					trackInfoView.findViewById(R.id.album_line);

				valueText =
					(TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null)
					|| (trackInfoAlbum.length() <= 0))
				{

					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				labelView =
					trackInfoView.findViewById(R.id.year_heading);

				lineView =
					trackInfoView.findViewById(R.id.year_line);

				valueText =
					(TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear == null)
					|| (trackInfoYear.length() <= 0))
				{

					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				labelView =
					trackInfoView.findViewById(R.id.shoutcast_heading);

				lineView =
					trackInfoView.findViewById(R.id.shoutcast_line);

				valueText =
					(TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null)
					|| (trackInfoShoutcast.length() <= 0))
				{

					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				labelView =
					trackInfoView
						.findViewById(R.id.description_heading);

				lineView =
					trackInfoView.findViewById(R.id.description_line);

				valueText =
					(TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription == null)
					|| (trackInfoDescription.length() <= 0))
				{

					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText
							.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);

						ScrollView scrollView =
							(ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll position is restored after the dialog has been
							// laid out.
							scrollView
								.post(new ScrollToPositionRunnable3(this, scrollView));
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// The lookup depends on the item kind: a live stream goes to a remote task on its URI,
			// an asset to a task given a file descriptor, and anything else to a URL task.
			AudioItem item = trackInfoItem;
			if (item != null)
			{

				if (item.getType().isLiveStream())
				{
					trackInfoItem = item;
					StreamInfoDialogHandler2 infoCallback = new StreamInfoDialogHandler2(
						this, item);
					RemoteInfoTask remoteTask = new RemoteInfoTask(
						infoCallback);
					trackInfoLoader = remoteTask;
					String input = item.getUri();
					remoteTask.execute(new String[] { input });
				}
				else
				{
					trackInfoItem = item;
					MediaInfoDialogHandler2 infoCallback = new MediaInfoDialogHandler2(
						this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(
							infoCallback);
						trackInfoLoader = assetTask;
						try
						{
							// For example, folder "F" and URI "t.mp3" open the asset "F/t.mp3"; a
							// null or empty folder uses the URI as is.
							String input = item.getUri();
							// While the playlist is loading again, as after a rotation, the screen's own folder is used.
							String folder = (playlist != null) ? playlist.getFolder() : "Audio69866/playlist_491690_499528_69866";
							if ((folder != null)
								&& (! "".equals(folder)))
							{
								input = folder + "/" + input;
							}
							// openFd throws IOException for an asset that cannot be opened, which
							// leads to the catch below.
							AssetFileDescriptor afd =
								getAssets().openFd(input);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ioe)
						{
							// On failure the pending state is cleared and the error is reported
							// through a posted runnable, outside onPrepareDialog.
							ioe.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable22(this, item));
							}
						}
					}
					else
					{
						UrlInfoTask urlTask = new UrlInfoTask(infoCallback);
						trackInfoLoader = urlTask;
						String input = item.getUri();
						urlTask.execute(new String[] { input });
					}
				}
			}
			else
			{
				// With no item, the failure is reported by a posted runnable rather than from
				// inside onPrepareDialog.
				if (handler != null)
				{
					handler.post(new TrackInfoFailedRunnable2(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0)
		{
			// The About dialog is refreshed each time it is shown.
			AboutDialogs.refreshAboutDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null)
			{
				PlaylistMode mode = getPlaylistMode();
				// Read again each time the menu is prepared, so the checkmarks follow changes made
				// through the indicator boxes.
				MenuItem item = submenu.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed on return. EXPANDED expands again; SAVED
		// reloads with a one-day maximum age.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
			// Statuses other than EXPANDED and SAVED leave the playlist as it is.
			PlaylistStatus status = Audio69866_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume, after the adapter is in place.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			// Applied once and then cleared, so a later resume does not jump back to the old
			// scroll state.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// onPause clears this flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys here must match the reads in onCreate. The scroll offset is captured only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Also kept in the field. onRestoreInstanceState later overwrites it with the bundle's
		// copy.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null)
		{
			// Written only for a pending lookup, which is how onCreate tells a pending lookup
			// apart.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView
				.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.updateActionBar(actionBar, themeId);

		playerType = PodcastPreferences.getPlayerType(this);
		// The bind intent carries the START action. The service connection sets serviceBound once
		// connected.
		if ((! serviceBound) && (! bindingPending))
		{
			bindingPending = true;
			Intent intent = new Intent(
				"com.garvario.aghanisyria2016.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.garvario.aghanisyria2016.extra.PLAYER_TYPE",
				0);
			bindService(intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound next to the player; once connected it loads this screen's
		// cache file.
		if (! cacheBindRequested)
		{
			Intent intent = new Intent(
				"com.garvario.aghanisyria2016.AudioCache.action.START",
				null,
				this,
				AudioCacheService.class);
			// A false result leaves the flag clear, so the next onStart tries to bind again.
			cacheBindRequested = bindService(intent,
				audioCacheConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and unregistered in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter(
				"com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
			broadcastFilter
				.addAction(
					"com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new Audio69866$AudioServiceReceiver(this);

			// Registered with this activity's Context, matching the unregisterReceiver call in
			// onStop.
			registerReceiver(audioServiceReceiver, broadcastFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter broadcastFilter =
				new IntentFilter(
					"com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio69866$SetRingtoneReceiver(this);

			registerReceiver(setRingtoneReceiver, broadcastFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter broadcastFilter =
				new IntentFilter(
					"com.garvario.aghanisyria2016.Audio69866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.Audio69866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.Audio69866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.Audio69866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter
				.addAction("com.garvario.aghanisyria2016.Audio69866.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver =
				new Audio69866$PlaylistManagerReceiver(this);

			registerReceiver(playlistReceiver, broadcastFilter);
		}
		// While audioService is still null the bar is disabled here.
		updateSeekBar();
		Analytics.startSession(this, APP_FOLDER);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if ((playlistExpandable)
			&& (! Audio69866_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Keyed on bindingPending, which is set with every bindService request for the audio
		// service in this class.
		if (bindingPending)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheBindRequested)
		{
			unbindService(audioCacheConnection);
			cacheBindRequested = false;
			cacheServiceConnected = false;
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
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and looked up again on the next start.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner's action view and refreshPending, so no spinner carries over into the
		// next start.
		hideRefreshProgress();

		// Recorded after the unbinds and unregistrations.
		LifecycleTracker.onStop(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
