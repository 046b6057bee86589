/*
 * Lists the tracks of one bundled playlist and drives their playback through AudioService.
 * onCreate either builds the playlist straight from resource arrays or, when it is expandable,
 * asks Audio69923_PlaylistManager to load it, expanding it from the arrays if the load fails.
 * Results, service state and ringtone outcomes come back through three receivers that onStart
 * registers and onStop unregisters, alongside bindings to the audio and cache services. List
 * clicks, context and options menus and transport buttons send intents to AudioService or call it
 * directly once bound. Shuffle and repeat modes live in a named preferences file, the scroll
 * position in the activity's own preferences, and dialog state in the instance Bundle.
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
import android.widget.ListAdapter;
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
 * An activity that displays the list of tracks in the Audio69923 playlist, and
 * manages their playback.
 */
public class Audio69923 extends SherlockListActivity implements View.OnClickListener {
	
	/*
	 *******************************************************************************
	 * Private Constants
	 *******************************************************************************
	 */
	
	private static final int ABOUT_DIALOG_ID = 0;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on these and
	 * ABOUT_DIALOG_ID.
	 */
	static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	
	// Context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
	 * carries the list row position given to menu.add.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_SHOW_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_TRACK = 12;
	private static final int GROUP_DELETE_TRACK_FROM_CACHE = 13;
	private static final int GROUP_PLAY_FROM_CACHE = 14;
	private static final int GROUP_PLAY_FROM_STREAM = 15;
	private static final int GROUP_PAUSE_FROM = 16;
	private static final int GROUP_STOP_FROM = 17;
	private static final int GROUP_CANCEL_DOWNLOAD_FROM = 18;
	private static final int GROUP_DELETE_AUDIO_FILE = 19;
	
	/**
	 * Name of the shared preferences file holding the repeat and playlist modes as enum names. The
	 * list keys below go to getPreferences, the activity's own file, instead.
	 */
	private static final String PREF_FILENAME = "com.garvario.aghanisyria2016.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys written by saveListPosition; updateListAdapter reads the index and top back to restore
	 * the scroll.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; INSTANCE_LIST_STATE is
	 * read in onRestoreInstanceState instead.
	 */
	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_STATUS_TEXT = "StatusText";
	
	private static final String INSTANCE_LIST_STATE = "listState";
	
	/**
	 * These three flags survive recreation so the refresh action and its progress spinner reappear
	 * after a rotation while the manager is still busy.
	 */
	private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Asset folder used as the playlist folder and prefixed to asset file names. The descriptor
	 * filename is what every load, save and expand intent passes to the playlist manager.
	 */
	private final static String PLAYLIST_PATH = "Audio69923/playlist_491690_499528_69923";
	private final static String PLAYLIST_DESCRIPTOR_FILENAME = "Audio69923_playlist.json";
	
	private final static String THEME_NAME = "classic";
	
	/*
	 *******************************************************************************
	 * Private Variables
	 *******************************************************************************
	 */
	
	private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();
	
	// Configuration state
	int themeIndex = -1;
	
	// Network stream type for the current configuration
	private PlayerType streamType = PlayerType.STREAM;
	
	// Toasts
	private Toast toast = null;
	
	// The list of tracks being played
	Playlist playlist;
	
	// The audio service
	AudioService audioService;
	/**
	 * Receivers are non-null only between onStart and onStop; the null checks in onStart keep each
	 * from being registered twice.
	 */
	private Audio69923$AudioServiceReceiver audioServiceReceiver;
	
	private Audio69923$SetRingtoneReceiver setRingtoneReceiver;
	private Audio69923$PlaylistManagerReceiver playlistManagerReceiver;
	
	// Binding to the audio service
	boolean bound = false;
	/**
	 * bindingPending is set whenever bindService is called for the player, by onStart or
	 * playTrack, and onStop unbinds only when it is set. This class only ever clears bound.
	 */
	private boolean bindingPending = false;
	/**
	 * Holds bindService's return value, so onStop unbinds the cache service only when the bind
	 * call succeeded.
	 */
	private boolean cacheBindRequested = false;	// Whether the cache service binding was requested
	
	// Controls and indicators
	SeekBar seekBar;
	/**
	 * Package-private so the receivers and runnables can reach it. The view fields are looked up
	 * lazily with findViewById, and onStop clears trackTitleView and seekBar so they are found
	 * again.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Options menu
	private MenuItem refreshMenuItem;
	
	// Context menu
	private boolean ringtoneEnabled = true;
	/**
	 * These flags start true and gate both adding the matching context menu entries and acting on
	 * them.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareMenuEnabled = true;
	
	// Update controls using a timer
	ProgressTimer seekTimer = new ProgressTimer(new BlinkVisibilityRunnable(this));
	/**
	 * Cleared and read by the blink runnable, which shares this activity with seekTimer.
	 * updateSeekBar posts progressUpdater on the seek bar 1000 ms later while the service is
	 * playing.
	 */
	boolean timeViewHidden = false;	// Whether the blink has hidden the current time view
	Runnable progressUpdater = new PlaybackProgressRunnable(this);
	
	/**
	 * Created with the activity, so it posts to the thread that builds the activity;
	 * onPrepareDialog uses it to post error toasts after the dialog code returns.
	 */
	private final Handler handler = new Handler();
	
	// Display rotation handling
	private int rotation = -1;
	
	// List scroll position
	private int listOffset;
	
	// Audio cache service
	private ServiceConnection cacheConnection = new CacheServiceConnection4(this);
	/**
	 * Non-null while the cache service is bound; the download and delete actions fall back to
	 * intents when it is null.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceReady;	// Whether the cache service is connected
	
	// Pending actions
	boolean startPlaybackPending;
	
	// Checkpoint state
	String statusText;
	
	// Remote track info state
	boolean showingTrackInfo;
	/**
	 * Track info shown by onPrepareDialog; all of it is saved to and restored from the instance
	 * Bundle so an open info dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. It is non-null while the "getting track info" dialog is
	 * up, which onSaveInstanceState and onCreate rely on.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Carries the list view's state from onRestoreInstanceState to onResume, which applies it once
	 * and clears it.
	 */
	private Parcelable savedListState;
	/**
	 * Connection used by both player bindService calls; onStop unbinds it.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection(this);
	/**
	 * Running info task; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	
	// Retain state
	private boolean retainingConfiguration;
	
	// Playlist expansion
	private boolean playlistIsExpandable;
	AudioCacheStore cacheStore;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistLoadTask playlistLoadTask;
	
	// Progress indicators for async operations
	private boolean needRefreshAction;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPendingOnReady;
	
	/*
	 *******************************************************************************
	 * Private Methods
	 *******************************************************************************
	 */
	
	/* Returns a string describing the specified AudioItem. */
	private String describeTrack(AudioItem audioItem) {
		
		// Builds "<title> (<album>, <artist>, <year>) <uri>", dropping absent parts with their
		// commas. For example, title "Song", year "2001", no artist and a remote item gives "Song
		// (2001) <uri>". An untitled item gives only its URI and a null item an empty string. The
		// result is always wrapped in R.string.listening_to.
		String description = "";
		
		if (audioItem != null) {
			String trackName = audioItem.getTitle();
			if ((trackName != null)
					&& (trackName.length() > 0)) {
				
				// Get fields that are part of the attribution
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				// Get individual attribution fields that are present
				boolean haveAlbum = (album != null)
						&& (album.length() > 0);
				boolean haveArtist = (artist != null)
						&& (artist.length() > 0);
				boolean haveYear = (year != null)
						&& (year.length() > 0);
				
				StringBuilder descriptionBuilder =
					new StringBuilder(trackName);
				
				// Construct the full title name and attribution information
				// to be shown as the title.
				if (haveAlbum || haveArtist || haveYear) {
					descriptionBuilder.append(" (");
					
					if (haveAlbum) {
						descriptionBuilder.append(album);
						
						if (haveArtist) {
							descriptionBuilder.append(", ");
							descriptionBuilder.append(artist);
						}
						if (haveYear) {
							descriptionBuilder.append(", ");
							descriptionBuilder.append(year);
						}
					} else if (haveArtist) {
						descriptionBuilder.append(artist);
						
						if (haveYear) {
							descriptionBuilder.append(", ");
							descriptionBuilder.append(year);
						}
					} else if (haveYear) {
						descriptionBuilder.append(year);
					}
					
					descriptionBuilder.append(')');
				}
				
				// Only remote items get their URI appended; local tracks show title and
				// attribution alone.
				if (audioItem.isRemote()) {
					if (descriptionBuilder.length() > 0) {
						descriptionBuilder.append(' ');
					}
					descriptionBuilder.append(audioItem.getUri());
				}
				description = descriptionBuilder.toString();
			} else {
				description = audioItem.getUri();
				// An untitled item with a null or empty URI gives an empty description, which is
				// still wrapped below.
				if ((description == null) || (description.length() == 0)) {
					description = "";
				} else {
					description = audioItem.getUri();
				}
			}
		}
		
		description = getString(R.string.listening_to, description);
		
		return description;
	}
	
	/* Sets the selected audio item from the playlist as the ringtone.  */
	private void setRingtone(int contextMenuIndex, int ringtoneType) {	
		
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and for ringtones a cellular phone. Each failure shows a long toast naming the reason.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			
			if (playlist != null) {				
				// An invalid index leaves audioItem null and gives the "could not get selected
				// item" toast.
				if (playlist.isValidIndex(contextMenuIndex)) {
					audioItem = playlist.getItem(contextMenuIndex);
				}
				if (audioItem != null) {
					
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					} else if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// Only TYPE_RINGTONE is refused on devices without telephony; notification
						// and alarm sounds are still allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the type, and
						// SetRingtoneReceiver turns its RINGTONE_SET or ERROR broadcast into a
						// toast.
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", audioItem);
						startIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						startIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(startIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();		
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/* Load the playlist */
	private void loadPlaylist(long timeLimitMillisec) {
		// Notify the playlist manager service to load the playlist from the
		// persistent store.
		Intent loadIntent = new Intent(
				"com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.LOAD", null,
				this, Audio69923_PlaylistManager.class);
		// The manager's answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the
		// playlist manager receiver. onCreate passes 0 while a track info dialog is being restored
		// and 86400000 ms (24 × 60 × 60 × 1000, one day) otherwise.
		loadIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
				PLAYLIST_DESCRIPTOR_FILENAME);
		loadIntent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
				timeLimitMillisec);
		startService(loadIntent);
	}
	
	/* Update the adapter that manages the listing. */
	void updateListAdapter(ListView listView) {
		
		// Creates the adapter on the first call and afterwards only swaps its playlist, then
		// restores the scroll position and starts any pending playback. A null listView skips all
		// of it.
		ListAdapter listAdapter = null;
		
		if (listView != null) {
			listAdapter = getListAdapter();
			
			if (listAdapter == null) {
				listAdapter = new PlaylistAdapter(
						Audio69923.this, playlist,
						R.layout.audio_list_row_audio69923);
				setListAdapter(listAdapter);
			} else {
				// Assumes the list adapter is always a PlaylistAdapter; any other
				// adapter throws ClassCastException here.
				PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings =
				getPreferences(Context.MODE_PRIVATE);
			
			if (settings != null) {
				int listIndex =
					settings.getInt(PREF_LIST_INDEX, 0);
				int listTop =
					settings.getInt(PREF_LIST_TOP, 0);
				// Restores the spot saved by saveListPosition; with nothing saved both values
				// default to 0, the top of the list.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// startPlaybackPending is cleared whenever this block runs, whether or not playTrack
			// is called.
			if (startPlaybackPending && (playlist != null)
					&& (audioService != null))
			{
				// Check if the new track list is the same as the current one
				boolean currentPlaying =
					(playlist.isSamePlaylist(audioService.getPlaylist()));
				
				// Starts at track 0 only when the service is idle, or paused on a different
				// playlist; a paused service on this playlist keeps its position.
				if                      (audioService.isIdle()
						|| (audioService.isPaused()
								&& !currentPlaying))
				{
					// Start playing this playlist from the first track.
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}
	
	/* Update the on-screen shuffle mode indicator. */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		
		ImageView shuffleIndicator =
			(ImageView) findViewById(R.id.indicator_shuffle);
		
		// Any mode other than SHUFFLE shows the shuffle-off image.
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/* Set the playlist mode. */
	private void setPlaylistMode(PlaylistMode playlistMode, String confirmationText) {
		
		Playlist audioServicePlaylist = null;
		
		// The activity's playlist and the service's playlist each get the mode, since they can be
		// different objects.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(playlistMode);
			
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service's playlist is shuffled again only when there is no activity playlist
				// or hasSameOrder reports that their orders differ.
				if ((playlist == null)
						|| !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);
		
		// The enum name stored here is what getPlaylistMode reads back with valueOf; commit writes
		// it synchronously.
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME,
				MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_PLAYLIST_MODE,
						playlistMode.name());
				preferencesEditor.commit();
			}
		}
		
		// Menu callers pass null and get no toast; the shuffle indicator box passes a message.
		if ((confirmationText != null) && (confirmationText.length() > 0)) {
			showToast(confirmationText);
		}
	}
	
	/* Update the on-screen repeat mode indicator. */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		
		ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/* Set the repeat mode. */
	private void setRepeatMode(RepeatMode repeatMode, String confirmationText) {
		
		// The service gets the repeat mode directly, while shuffle mode goes through the service's
		// playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME,
				MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_REPEAT_MODE,
						repeatMode.name());
				preferencesEditor.commit();
			}
		}
		
		if ((confirmationText != null) && (confirmationText.length() > 0)) {
			showToast(confirmationText);
		}
	}
	
	/* Show a toast with the specified text */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// One Toast is reused, so rapid taps replace its text instead of queuing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/* Update the displayed button (play or pause). */
	void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing and this
		// playlist is the service's, so playback of another playlist still shows play.
		boolean showPause = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/* Returns true if the track with the given URI is in the local cache. */
	boolean isCached(String uri) {
		// False when the cache service is not bound or the URI is null or empty; otherwise checks
		// for the file at the path the cache service maps the URI to.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/* Play the specified track. */
	void playTrack(int trackIndex) {
		
		if (playlist != null) {
			// The playlist's current index is set before the service gets the playlist, so the
			// service starts from the selected track.
			playlist.setCurrentIndex(trackIndex);  // Sets the current track
		}
		
		AudioItem playItem =
			(AudioItem)getListAdapter().getItem(trackIndex);
		
		if ((playItem != null) && (audioService != null)) {
			// Hand this playlist to the service and start it at the selected
			// track.
			audioService.setPlaylist(
					playlist);
			audioService.refresh();
			// Auto resume is switched off before an explicit play request.
			audioService.setAutoResume(false);
			
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			// The service is told which track to play by index in this playlist.
			playIntent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached view makes updateSeekBar set the title from the service's
			// now-playing text on its next run.
			trackTitleView = null;
			
			// When not yet bound, the play intent is also used to bind, and bindingPending makes
			// onStop unbind it.
			if (bound) {
				updateSeekBar();
			} else {
				bindingPending = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/*
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track and player state where the playlists match.
	 */
	void replaceServicePlaylist(Playlist newPlaylist) {
		// Hands the new playlist to the service while keeping its place. Example: the service's
		// playlist does not match the activity's but is the same playlist as the new one, and the
		// service plays item X. If the service's index 3 still holds X, index 3 is kept; otherwise
		// X is searched in the new playlist by item, then by URI. An index that isValidIndex
		// rejects leaves the new playlist's own index unchanged.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			
			if (currentPlaylist != null) {
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						// A service on some other playlist keeps it; the new playlist is not
						// handed over.
						return;
					}
					
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					
					if ((currentTrackIndex == -1)
							|| !AudioItem.isSameItem(currentPlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						// Find the equivalent index in the new playlist
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				
				// Whenever the service had a playlist, its playback state is copied onto the new
				// one.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/* Update the displayed total time for the track being played. */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/* Returns the name of the specified ringtone type. */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		
		// Only the three RingtoneManager types are named; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}
	
	/* Update the displayed current time for the track being played. */
	void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	/* Display the specified title for the current track. */
	final void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, because it is saved in the Bundle
		// and the receivers compare it with the no_track text.
		this.statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/*
	 * Expand the playlist on a background thread from the reference resources.
	 */
	final void expandPlaylist() {
		
		Intent expandIntent = new Intent(
				"com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio69923_PlaylistManager.class);
		
		// The playlist is built with folder, modes and owner but without setTracks; the track
		// resource array ids travel in the EXPAND intent instead.
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		
		Playlist newPlaylist = playlistBuilder.setFolder(
				PLAYLIST_PATH)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		
		if (newPlaylist != null) {
			// The new playlist becomes the manager's current playlist before the EXPAND intent is
			// sent.
			Audio69923_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			expandIntent.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio69923_track_files);
			expandIntent.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio69923_track_titles);
			expandIntent.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio69923_track_descriptions);
			expandIntent.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio69923_track_types);
			expandIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
					PLAYLIST_DESCRIPTOR_FILENAME);
			expandIntent.putExtra(
					"com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			
			startService(expandIntent);
			// The spinner is hidden again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
			// arrives.
			showRefreshProgress();
		} else {
			// Couldn't construct the new playlist object for some reason.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// When the build fails, the list still shows whatever playlist the activity already
			// had.
			updateListAdapter(getListView());
		}
		return;
	}
	
	/* Returns the current repeat mode. */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME,
				MODE_PRIVATE);
		if (settings != null) {
			// The default name makes an unset preference read as OFF; a stored name that is not a
			// RepeatMode constant makes valueOf throw IllegalArgumentException.
			mode = RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE,
					RepeatMode.OFF.name()));
		}
		
		// Reached only when getSharedPreferences returned null; the playlist, then the service,
		// then OFF are tried in that order.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/* Returns the current playlist mode. */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME,
				MODE_PRIVATE);
		
		if (settings != null) {
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default and last fallback.
			mode = PlaylistMode.valueOf(settings.getString(
					PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/*
	 * Saves the user's current position, so that if the activity is recreated
	 * (eg. due to screen rotation), the user gets put back where they were.
	 */
	private void saveListPosition() {
		// Example: row 12 is the first visible row and is scrolled 30 px above the top, so index
		// 12 and top -30 are stored, and setSelectionFromTop(12, -30) later brings back the same
		// view.
		int listIndex = getListView().getFirstVisiblePosition();
		
		View rowView = getListView().getChildAt(0);
		int listTop = rowView == null ? 0 : rowView.getTop();
		
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			
			if (preferencesEditor != null) {
				preferencesEditor.putInt(PREF_LIST_INDEX, listIndex);
				preferencesEditor.putInt(PREF_LIST_TOP, listTop);
				
				if (playlist != null) {
					// Playback state and current index are stored beside the scroll position only
					// when a playlist exists.
					preferencesEditor.putString(PREF_PLAYER_STATE, playlist
							.getPlaybackState().name());
					preferencesEditor.putInt(PREF_CURRENT_TRACK,
							playlist.getCurrentIndex());
				}
				
				preferencesEditor.commit();
			}
		}
	}
	
	/*
	 * Returns true if this activity's playlist is currently active in the audio
	 * service.
	 */
	final boolean isPlaylistActive() {
		// Guard used by the receivers and controls: true only when this activity's playlist is the
		// one the service holds.
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/* Returns true if this app is running on a cellular phone. */
	private boolean isCellularPhone() {
		boolean isCellularPhone;
		
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// With no telephony service the device counts as a phone, so ringtone entries stay
		// available.
		if (telephonyManager == null) {
			// Telephony services not available - assume that it's a phone.
			isCellularPhone = true;
		} else {
			// Get the phone type.
			isCellularPhone = telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return isCellularPhone;
	}
	
	/* Creates an intent for sharing the current track. */
	private Intent createShareIntent() {
		String shareText = "";
		
		// Share text is chosen in order: the prepared service's now-playing text plus the URI of a
		// remote item, then the activity playlist's current item through describeTrack, and
		// finally the app name.
		boolean servicePrepared = audioService != null
				&& audioService.isPrepared();
		if (servicePrepared) {
			String trackTitle = audioService.getNowPlayingText();
			
			if ((trackTitle != null)
					&& (trackTitle.length() > 0)
					&& !trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			
			if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += nowPlayingItem.getUri();
			}
		} else if ((playlist != null)
				&& (playlist.getCurrentIndex() != -1)) {
			AudioItem nowPlayingItem = playlist.getCurrentItem();
			shareText = describeTrack(nowPlayingItem);
		}
		
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ThemeHelper
					.getAppName(this, themeIndex));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		
		return shareIntent;
	}
	
	private void showRefreshProgress() {
		// Before the options menu exists there is no item to put the spinner on, so the request is
		// remembered and onCreateOptionsMenu calls this again.
		if (refreshMenuItem != null) {
			refreshMenuItem
			.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPendingOnReady = false;
		} else {
			progressPendingOnReady = true;
		}
	}
	
	final void hideRefreshProgress() {
		// Also clears any remembered request, so a later menu creation does not show a stale
		// spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPendingOnReady = false;
	}
	
	/* Set the current position in the track */
	final void updateSeekBar() {
		// The seek bar is always looked up again here, replacing any cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistActive()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					
					// Get the track duration
					int maxPlayTime = audioService.getDuration();
					// The bar's max is the duration and its progress the position, so both must
					// come from the service in the same units.
					seekBar.setMax(maxPlayTime);
					
					// The title is refreshed only when the view is not cached, such as after
					// playTrack or onStop cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Get the current position
					int currentTime = audioService.getPosition();
					// A position of -1 shows as 0:00 with the bar at the start.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Progress updates are scheduled only while actually playing; a paused or
						// preparing track gets none.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					
					// Playback has not yet started
					seekBar.setProgress(0);
				}
				
				// Set a new listener for the seek bar.
				seekBar.setOnSeekBarChangeListener(
						new PlaybackSeekBarListener(
								this));
				// The listener is replaced on each call, and the buttons follow the service's
				// playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service or another playlist active, the seek bar is disabled so it
				// cannot seek someone else's track.
				seekBar.setEnabled(false);
			}
		}
	}
	
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.SAVE", 
				null, this, Audio69923_PlaylistManager.class);
		intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
				PLAYLIST_DESCRIPTOR_FILENAME);
		// The manager's current playlist is set before the SAVE intent is sent.
		Audio69923_PlaylistManager.setCurrentPlaylist(playlist);
		
        startService(intent);
	}
	
	/*
	 *******************************************************************************
	 * Overridden Methods
	 *******************************************************************************
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			switch (view.getId()) {
			// Play hands this activity's playlist to the service and plays its current index.
			// trackPosition stays 0 when there is no playlist.
			case R.id.play: {
				if (audioService != null) {
					audioService
					.setPlaylist(playlist);
					audioService.refresh();
					
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					int trackPosition = 0;
					
					if (playlist != null) {
						trackPosition = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX",
							trackPosition);
					
					// Player type 0, the same value onStart binds with.
					playIntent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE",
							0);
					
					startService(playIntent);
					
					Analytics.trackEvent("Audio", "Play", "Audio69923");
				}
			}
			break;
			
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				
				break;
				
			case R.id.prev:
				// When this playlist is active the service moves to the previous track; otherwise
				// only the activity playlist's cursor moves and the rows are redrawn, with no
				// playback.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						
						BaseAdapter listAdapter =
							(BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.next:
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						
						BaseAdapter listAdapter =
							(BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.indicator_shuffle_box:
				// Toggles on the stored mode: SEQUENTIAL turns shuffle on, and any other mode
				// turns it off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box:
				RepeatMode repeatMode = getRepeatMode();
				
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new setting.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(
							R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(
							R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(
							R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean processed = true;
		// The item id is the row position given to menu.add, and -1 goes to the superclass. Adding
		// listOffset gives the playlist index: with listOffset 0, row 5 is track 5.
		int selectedIndex = item.getItemId();
		
		if (selectedIndex == -1) {
			processed = super.onContextItemSelected(item);
		} else {
			selectedIndex = selectedIndex + listOffset;
			
			switch (item.getGroupId()) {
			
			case GROUP_SET_RINGTONE:
				// Each enabled flag is checked again here, not only when the menu is built.
				if (ringtoneEnabled) {
					setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case GROUP_SET_NOTIFICATION:
				if (notificationSoundEnabled) {
					setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case GROUP_SET_ALARM:
				if (alarmSoundEnabled) {
					setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(selectedIndex);
						
						if (audioItem != null) {
							
							// describeTrack wraps its result in the listening_to string, so the
							// app-name fallback below applies only if that wrapped text is empty.
							String shareText = describeTrack(audioItem);
							
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										ThemeHelper.getAppName(this,
												themeIndex));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case GROUP_SHOW_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(selectedIndex);
					
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// Setting pendingInfoItem before showDialog matters: onPrepareDialog reads
						// it to pick and start the info task.
						pendingInfoItem = audioItem;
						
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
				
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(selectedIndex);
					
					// Only cacheable, non-live items are downloaded. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent with AUTOPLAY true goes to the
					// cache service.
					if ((audioItem != null) && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream())
					{
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(),
									false, true);
						} else {
							Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY",
									true);
							startService(cacheIntent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio69923");
					}
				}
				break;
				
			case GROUP_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(selectedIndex);
					
					if ((audioItem != null)
							&& audioItem.isCacheable()
							&& !audioItem.getType()
									.isLiveStream()) {
						if (audioCacheService != null) {
							// Same as download-and-play but with autoplay off in both the direct
							// call and the intent.
							audioCacheService.download(audioItem.getUri(),
									false, false);
						} else {
							Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
							.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent
							.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			case GROUP_DELETE_TRACK_FROM_CACHE:
				// Cancelling the download needs the bound cache service. There is no intent
				// fallback, so nothing happens while it is unbound.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem =
						playlist.getItem(selectedIndex);
					
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
				
			case GROUP_PLAY_FROM_CACHE:
				// Both play-from-cache and play-from-stream go through playTrack.
				playTrack(selectedIndex);
				Analytics.trackEvent("Audio", "Play", "Audio69923");
				break;
				
			case GROUP_PLAY_FROM_STREAM:
				playTrack(selectedIndex);
				Analytics.trackEvent("Audio", "Play", "Audio69923");
				break;
				
			case GROUP_PAUSE_FROM:
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; other rows are ignored.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedIndex))
				{
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
				
			case GROUP_STOP_FROM:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedIndex))
				{
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			case GROUP_CANCEL_DOWNLOAD_FROM:
				if ((audioService != null) && (playlist != null)) {
					boolean needUpdate = false;
					
					// For the current track the service also seeks back to 0. Every row has its
					// cached progress reset to 0, but only while the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(selectedIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						needUpdate = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(selectedIndex), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(selectedIndex), 0);
						needUpdate = true;
					}
					
					if (needUpdate) {
						BaseAdapter listAdapter =
							(BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case GROUP_DELETE_AUDIO_FILE:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(selectedIndex);
					
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI",
									audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
				
			default:
				processed = super.onContextItemSelected(item);
				break;
			}
		}
		
		return processed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub's controls layout is inflated in place. If inflate returns null, the stub
			// is hidden so no empty space is left.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View controlView = stub.inflate();
			if (controlView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView =
					(TextView) controlView.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// A color that ColorParser rejects is ignored, leaving the layout's own
						// text color.
						trackTitleView.setTextColor(
								ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						
					}
				}
			}
		}
		
		// Play, pause, prev, next and the two indicator boxes all route to onClick; any view
		// missing from the layout is skipped.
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
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		Analytics.init(this);
		
		// -1 means the theme has not been read yet.
		if (themeIndex == -1) {
			// Get user-selected theme
			themeIndex = ThemeHelper.getThemeId(this);
		}
		
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			final boolean useHomeAsUp = homeAsUpChecker.shouldUseHomeAsUp(
					this, THEME_NAME);
			
			ThemeHelper.configureActionBar(supportActionBar,
					false, useHomeAsUp);
			
			ThemeHelper.applyTheme(this, supportActionBar,
					themeIndex);
		}
		
		// Get the list view.
		ListView listView = getListView();
		
		// Create a context menu for the list view.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(
				R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(
					backgroundImage, getResources(),
					R.drawable.audio69923_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		
		boolean gettingTrackInfo = false;
		
		// Restore state from the saved instance.
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean(
						INSTANCE_SHOWING_TRACK_INFO);
			
			// Was the activity showing the "Getting Track Info" dialog?
			pendingInfoItem = savedInstanceState.getParcelable(
					INSTANCE_GETTING_TRACK_INFO);
			// A saved pending item means the "getting track info" dialog was up, which makes the
			// playlist load below accept any age.
			gettingTrackInfo = pendingInfoItem != null;
			
			// Did this activity leave the remote track info dialog up?
			trackInfoTitle = savedInstanceState.getString(
					INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
					INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
					INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
					INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
					INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
					INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(
					INSTANCE_TRACK_INFO_STATUS_TEXT);
			
			// Restores the title before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPendingOnReady = savedInstanceState.getBoolean(
					INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(
					INSTANCE_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(
					INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}
		
		startPlaybackPending = false;
		
		// When the manager is idle, an expandable playlist is loaded through it and any other
		// playlist is built here. When the manager is busy, no request is sent and the flags are
		// set only on a fresh start.
		if (!Audio69923_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// Is the playlist expandable?
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio69923_track_types,
					R.array.Audio69923_track_files);
			
			if (playlistIsExpandable) {
				// Notify the refresh menu that it should be enabled
				needRefreshAction = true;
				
				// Get the playlist from the local cache, if it exists.
				long timeLimitMillisec;
				
				// Do we need to preserve the current play state?
				if (showingTrackInfo || gettingTrackInfo) {
					// Load from local cache if available.
					timeLimitMillisec = 0;
				} else {
					// Get from cache if less than 24 hours old.
					timeLimitMillisec = 86400000;
				}
				
				loadPlaylist(timeLimitMillisec);
			} else {
				
				// A playlist that is not expandable is built right away from the resource arrays
				// and shown without the playlist manager.
				playlist = new PlaylistBuilder(this)
				.setFolder(PLAYLIST_PATH)
				.setTracks(this,
						R.array.Audio69923_track_files,
						R.array.Audio69923_track_titles,
						R.array.Audio69923_track_descriptions,
						R.array.Audio69923_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				
				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				// Is the playlist expandable?
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio69923_track_types,
						R.array.Audio69923_track_files);
				// Notify the refresh menu that it should be enabled
				needRefreshAction = playlistIsExpandable;
			}
			// A playlist still expanding from a previous instance gets its spinner back.
			if (Audio69923_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate(this);
		
		ActivityHelper.setup(this);
		
		// Save initial rotation orientation.
		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		
		if (display != null) {
			// Rotation is recorded only when a display is available; otherwise it stays -1.
			rotation = display.getRotation();
		}
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The menu is built only for a valid playlist index, and each item gets the row position
		// as its id.
		int trackIndex = info.position + listOffset;
		
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem =
				playlist.getItem(trackIndex);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				
				// Add a "Track Info" menu item to show detailed information on
				// the track.
				menu.add(GROUP_SHOW_TRACK_INFO, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is added only on phones, matching the check in setRingtone.
			if (ringtoneEnabled && isCellularPhone()) {
				// Enable the "Set Ringtone" menu item
				menu.add(GROUP_SET_RINGTONE, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				// Enable the "Set Notification Sound" menu item
				menu.add(GROUP_SET_NOTIFICATION, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				// Enable the "Set Alarm Sound" menu item
				menu.add(GROUP_SET_ALARM, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				// Enable the "Share" menu item
				menu.add(GROUP_SHARE, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch (id) {
		case SHOW_TRACK_INFO_DIALOG_ID: {
			
			// Inflate the track info view
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			
			// Create the track info dialog.
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(
							trackInfoView).setPositiveButton(android.R.string.ok,
									new InfoDialogClickListener(this)).
									setOnCancelListener(
											new InfoDialogCancelListener(
													this)).create();
			break;
		}
		
		case GETTING_TRACK_INFO_DIALOG_ID: {
			
			// Create the "Loading" progress dialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			// Set the message to "Loading"
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes through TrackInfoCancelListener.
			progressDialog.setOnCancelListener(
					new TrackInfoCancelListener(this));
			break;
		}
		
		case ABOUT_DIALOG_ID:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			// Set up the Share Action Provider
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)
						item.getActionProvider();
				
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					
					// The share intent is built when the menu is created, so the provider shares
					// the track current at that moment.
					Intent shareIntent = createShareIntent();
					actionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ThemeHelper.addMenuItems(menuInflater, menu);
		
		// refreshMenuItem is kept only when refresh applies, and a spinner requested earlier is
		// shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPendingOnReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		
		// Cancels a running info task and drops the pending item so nothing reports to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		// Clear pending information dialog item
		pendingInfoItem = null;
		
		if (this.audioService != null) {
			this.audioService = null;
		}
		// Drops the background drawables so the image can be released with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int arrayPosition = position + listOffset;
		
		// The row position plus listOffset is the playlist index; a negative result is not played.
		if (arrayPosition >= 0) {
			playTrack(arrayPosition);
			Analytics.trackEvent("Audio", "Play", "Audio69923");
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean processed = false;
		
		switch (menuItem.getItemId()) {
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio69923");
			Analytics.logEvent("Audio", "Refresh", null);
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
			break;
		// The shuffle items leave processed false, so ThemeHelper and the superclass still see
		// them afterwards.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			processed = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				if (audioService != null) {
					// Finds the service's current item in this playlist only when this playlist is
					// active. Any failure falls through to the "no current track" toast.
					int index = isPlaylistActive() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
					if (index != -1) {
						getListView().setSelection(index - listOffset);
						processed = true;
						break;
					}
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
			break;
		}
		
		if (!processed) {
			processed = ThemeHelper.handleMenuItem(this, menuItem);
		}
		
		if (!processed) {
			processed = super.onOptionsItemSelected(menuItem);
		}
		
		return processed;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// The scroll position is saved on every pause so a new instance can restore it.
		saveListPosition();
		retainingConfiguration = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == SHOW_TRACK_INFO_DIALOG_ID) {
			// Each optional field shows its heading, divider and text together, or hides all three
			// when the value is null or empty.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				
				// Set the track title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(
								getString(R.string.track_has_no_title));
					}
				}
				
				// Show or hide the track artist
				View artistHeadingView =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView =
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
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
				
				// Show or hide the track album.
				View albumHeadingView =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLineView =
					trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				
				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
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
				
				// Show or hide the track year
				View yearHeadingView =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLineView =
					trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				
				if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0)) {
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
				
				// Show or hide the Shoutcast information
				View shoutcastHeadingView =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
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
				
				// Show or hide the track description
				View decriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View decriptionLineView =
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (decriptionHeadingView != null) {
						decriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (decriptionLineView != null) {
						decriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Restore the scroll position
							scrollView.post(new ScrollToOffsetRunnable(this, scrollView));
						}
					}
				} else {
					if (decriptionHeadingView != null) {
						decriptionHeadingView.setVisibility(View.GONE);
					}
					if (decriptionLineView != null) {
						decriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			AudioItem audioItem = pendingInfoItem;
			
			if (audioItem != null) {
				
				// Live streams use RemoteInfoTask, asset items use AssetInfoTask on an opened file
				// descriptor, and anything else uses UrlInfoTask on its URI.
				if (audioItem.getType().isLiveStream()) {
					pendingInfoItem = audioItem;
					StreamInfoUpdater streamInfoUpdater = new StreamInfoUpdater(this,
							audioItem);
					RemoteInfoTask remoteTrackInfoTask =
						new RemoteInfoTask(streamInfoUpdater);
					trackInfoTask = remoteTrackInfoTask;
					remoteTrackInfoTask.execute(audioItem.getUri());
				} else {
					// Save the audio item to get track info on.
					pendingInfoItem = audioItem;
					
					ShowTrackInfoListener showTrackInfoListener =
						new ShowTrackInfoListener(this, audioItem);
					
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(showTrackInfoListener);
						trackInfoTask = assetInfoTask;
						
						try {
							
							String assetFilename = audioItem.getUri();
							
							// While the playlist is loading again, as after a rotation, the screen's own folder is used.
							String audioFolder = (playlist != null) ? playlist.getFolder() : PLAYLIST_PATH;
							
							if ((audioFolder != null)
									&& !"".equals(audioFolder)) {
								// Example: folder "Audio69923/…" and URI "a.mp3" open the asset
								// "Audio69923/…/a.mp3"; an empty folder opens the URI as it is.
								assetFilename = audioFolder + "/" +
									assetFilename;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetFilename);
							assetInfoTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// On an open failure the task and pending item are cleared and the
							// error is reported in a posted runnable.
							trackInfoTask = null;
							pendingInfoItem = null;
							
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable3(this, audioItem));
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(showTrackInfoListener);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(audioItem.getUri());
					}
				}
			} else {
				// Could not get AudioItem for some reason.
				if (handler != null) {
					// Reached only when the dialog was shown without a pending item.
					handler.post(new TrackInfoToastRunnable2(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == ABOUT_DIALOG_ID) {
			AboutDialogs.refreshAboutDialog(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		
		// Update the check mark for the current shuffle mode setting.
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			
			if (shuffleMenu != null) {
				PlaylistMode playlistMode = getPlaylistMode();
				
				// The check mark follows the stored modes, not the playlist object.
				int menuItemId = playlistMode == PlaylistMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem currentItem = shuffleMenu.findItem(menuItemId);
				
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		
		// Update the check mark for the current repeat mode setting.
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem currentItem = repeatMenu.findItem(menuItemId);
				
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist is refreshed on restart: an EXPANDED status expands it again
		// and a SAVED status loads a copy up to one day old.
		if (playlistIsExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus playlistStatus =
				Audio69923_PlaylistManager.getStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				
				// Expand the playlist from its asset source.
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				
				// Load the playlist if it's less than 24 hours old.
				loadPlaylist(86400000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Held until onResume, when the list view is ready to take it.
		savedListState = savedInstanceState.getParcelable(INSTANCE_LIST_STATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Reset to false by every onPause.
		retainingConfiguration = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		
		// The list state is also kept in the field as well as written to the Bundle.
		savedListState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable(INSTANCE_LIST_STATE, savedListState);
		
		// Written only when non-null, so onCreate's null check shows whether the loading dialog
		// was up.
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable(INSTANCE_GETTING_TRACK_INFO,
					pendingInfoItem);
		}
		
		savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// Save scroll position of scroll view if present.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll position is read from the live dialog view only while the info dialog
				// is showing; otherwise the last recorded value is saved.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(
						INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(
				INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(
				INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(
				INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(
				INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(
				INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(
				INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(
				INSTANCE_START_PROGRESS_WHEN_ACTION_READY,
				progressPendingOnReady);
		savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE,
				playlistIsExpandable);
		savedInstanceState.putString(
				INSTANCE_TRACK_INFO_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		
		ThemeHelper.updateActionBar(getSupportActionBar(), themeIndex);
		
		// The player type is read on each start, so preference changes apply on return.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the service that does the streaming.
		if (!bound && !bindingPending) {
			bindingPending = true;
			Intent playIntent = new Intent("com.garvario.aghanisyria2016.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
			
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service, which loads this screen's cache file once connected.
		if (!cacheBindRequested) {
			Intent cacheIntent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null, this, AudioCacheService.class);
			// Once connected, the cache service loads this screen's cache file.
			cacheBindRequested = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Intent filter for receiving messages from audio service for the track.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio69923$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Intent filter for receiving messages from the SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio69923$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Intent filter for receiving messages from Audio69923_PlaylistManager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio69923$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Syncs the seek bar with the service state right after registering, without waiting for
		// the next broadcast.
		updateSeekBar();
		
		Analytics.startSession(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the expandable playlist unless the playlist manager is saving it
		if (playlistIsExpandable && !Audio69923_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}
		
		/*
		 * Unbind the audio service so that the service can exit if the
		 * activity was the last remaining service client.
		 */
		if (bindingPending) {
			unbindService(playerConnection);
			bound = false;
			bindingPending = false;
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
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping the cached views makes the next setTrackTitle and updateSeekBar look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		
		// Removes the spinner and any remembered request before the activity stops.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		
		Analytics.endSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
}
