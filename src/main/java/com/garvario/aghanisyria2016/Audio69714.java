/*
 * Shows one audio playlist as a list screen with play, pause, previous and next buttons, a seek
 * bar and shuffle and repeat indicators, and offers per-track ringtone, notification, alarm, share
 * and track-info actions. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio69714_PlaylistManager through service intents,
 * with results coming back as broadcasts that replace the playlist field and hand it to the
 * player. onStart binds AudioService and AudioCacheService and registers three receivers; onStop
 * saves the playlist, unbinds and unregisters them. Shuffle and repeat modes persist in a shared
 * preferences file read by getPlaylistMode and getRepeatMode, while the list scroll position lives
 * in the activity's private preferences.
 */
package com.garvario.aghanisyria2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio69714 extends SherlockListActivity implements View.OnClickListener {
	private static boolean initialized = true;

	/**
	 * Shared by every instance; onCreate asks it whether the action bar should show the home-as-up
	 * affordance for the "classic" style.
	 */
	private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

    /**
     * Cleared in onStop together with cacheBindRequested.
     */
    boolean cacheServiceBound;
    /**
     * -1 means not yet resolved; onCreate looks the theme up only while it still holds -1, and the
     * share fallbacks pass it to get the app name.
     */
    int themeId = -1;
    private ImageView backgroundImage;
    Playlist playlist;
    String statusText;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Null until the player connection supplies a service; uses here guard against null directly
	 * or through isPlayingPlaylist, and onDestroy drops it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
    AudioCacheStore cacheStore;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Reset in onStop after unbinding; playTrackAt binds again when it is false.
     */
    boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind twice while a connection is pending; onStop
     * unbinds only when it is set.
     */
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value, so onStop unbinds the cache connection only when that bind
     * was accepted.
     */
    private boolean cacheBindRequested = false;
	/**
	 * These four flags decide which context-menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask pendingTask;
	/**
	 * Track whose info is being fetched; onPrepareDialog for dialog 3 reads it, and it survives
	 * recreation under the "GettingTrackInfo" key.
	 */
	AudioItem trackInfoItem;
	/**
	 * True when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows the progress then. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track-info dialog is meant to be visible; gates filling it in onPrepareDialog
	 * and saving its scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Whether the playlist goes through the manager; onStop, onRestart and onCreate branch on it,
	 * and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always sets it false; updatePlaylistView auto-plays from track 0 only while it is
	 * true and then clears it.
	 */
	boolean restorePending;
	boolean blinkVisible = false;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and restored from
	 * the saved bundle.
	 */
	int trackInfoScrollY;
	/**
	 * Set when the activity hands over state for a configuration change, cleared again on each
	 * onPause.
	 */
	private boolean retainedConfig;
	/**
	 * List view state carried from onRestoreInstanceState to onResume, which applies it once and
	 * drops it.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Added to a list position to get the playlist index and subtracted again for
	 * goto_current_track. With 0, list row 3 is playlist index 3.
	 */
	private int listOffset;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Posts the track-info error runnables from onPrepareDialog to this thread's message queue.
	 */
	private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Started while the player is paused and stopped on Preparing, Playing and Stopped, where the
     * current time view is made visible again.
     */
    ProgressTimer blinkTimer = new ProgressTimer(new BlinkRunnable(this));
    /**
     * Posted one second ahead by updateSeekBar while the player is playing.
     */
    Runnable seekUpdateRunnable = new ProgressUpdater(this);

	/**
	 * Builds "title (artist, album, year)" keeping only non-empty parts, with commas only between
	 * parts that exist, and wraps the result in the listening_to string. Example: title "Song",
	 * artist "A", no album, year "2000" gives "Song (A, 2000)"; with only a year it gives "Song
	 * (2000)". A null item yields the format applied to "".
	 */
	private String formatTrackTitle(AudioItem item) {
		String title;

		if (item != null) {
			title = item.getTitle();

			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The brackets are added only when at least one detail exists, so a bare title
				// stays without "()".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					title = details + ")";
				}

				// Remote items also carry their URI after a space so the shared text points at the
				// stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + item.getUri();
				}
			} else {
				// Without a title the URI alone stands in; if that is empty too the inner text is
				// "".
				String uri = item.getUri();

				if (uri != null && uri.length() > 0) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * On first use creates the adapter; later calls swap the playlist into the existing adapter so
	 * the list keeps its adapter across loads and expansions. Then restores the scroll position
	 * that savePlaybackPosition wrote, with 0 and 0 when none was saved.
	 */
	private void updatePlaylistView(ListView listView) {
    	if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69714));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();

				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore the saved scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Auto-start from track 0 happens only once after a restore request, and only when the
			// player is idle or busy with a different playlist, so a track already playing from
			// this playlist is not restarted.
			if (restorePending && playlist != null && audioService != null) {
				boolean playlistOwnsPlayer = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isIdle() || (audioService.isActive() && !playlistOwnsPlayer)) {
					// Play from the beginning
					playTrackAt(0);
				}

				restorePending = false;
			}
    	}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * The activity's playlist and the player's playlist can be different objects, so the mode is
	 * set on both. The activity's copy is reshuffled every time shuffle is picked; the player's
	 * copy is reshuffled only when there is no activity playlist or hasSameOrder reports a
	 * different order. The mode is then written to "PLAYLIST_MODE" with a synchronous commit, and
	 * a null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist playerPlaylist = null;
		
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		
		if (playerPlaylist != null) {
			playerPlaylist.setPlaylistMode(playlistMode);
			
			if (playlistMode == PlaylistMode.SHUFFLE) {
				if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) {
					playerPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.aghanisyria2016.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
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
	 * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons; anything else shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the player and the playlist when present, updates the icon, persists the
	 * name under "REPEAT_MODE" and shows the message when non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.aghanisyria2016.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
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
	 * The Toast is created once with empty text and then retargeted with setText, so rapid mode
	 * changes show only the latest message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when the player is playing and its playlist is this screen's;
	 * while another screen's playlist plays, this screen shows play. Buttons are looked up lazily
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		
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

	/**
	 * False when the cache service is not bound or the URI is null or empty; otherwise true when
	 * the file at the path the cache service gives for the URI exists.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, the index valid, the
	 * track not a live stream, and telephony present when a ringtone is wanted. Only when all pass
	 * is SetRingtoneService started with the item, the playlist folder and the type; its outcome
	 * returns as a broadcast to SetRingtoneReceiver. Each failed check shows its own long toast.
	 */
	private void setRingtoneFromItem(int index, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getType().isLiveStream()) {
						// Unable to set a live stream as ringtone, show a
						// message
						String typeLabel = getTypeLabel(type);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										typeLabel), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// No telephony, unable to set ringtone
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra(
								"com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage not mounted, show a message
			String typeLabel = getTypeLabel(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeLabel), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load "Audio69714_playlist.json", passing the maximum cache age
	 * in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxCacheAgeMillis) {
		Intent loadIntent = new Intent(
			"com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.LOAD",
			null, this, 
			com.garvario.aghanisyria2016.Audio69714_PlaylistManager.class
		);
		
		loadIntent.putExtra(
			"com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
			"Audio69714_playlist.json"
		);
		
		loadIntent.putExtra(
			"com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxCacheAgeMillis
		);
		
		startService(loadIntent);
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
	 * Play hands this playlist to the player and starts at the playlist's current index, or 0
	 * without a playlist. Previous and next go to the player only when it owns this playlist;
	 * otherwise they just move the local cursor and redraw the list. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
        	int id = view.getId();
        	
			if (id == R.id.play) {
				if (audioService != null)
				{
					// The player is given this playlist and refreshed before the play intent, so
					// the track index in the intent refers to this playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
			        Intent intent = new Intent(
		                audioService.getPlayAction(),
		                null, this, audioService.getClass()
		            );
					
					int trackIndex = 0;
					
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					
		            intent.putExtra(
                        "com.garvario.aghanisyria2016.extra.TRACK_INDEX",
                        trackIndex
                    );
		            
		            // Player type 0 is sent here and in onStart's bind intent alike.
		            intent.putExtra(
                        "com.garvario.aghanisyria2016.extra.PLAYER_TYPE",
                        0
                    );
		            
		            startService(intent);
		            Analytics.trackEvent("Audio", "Play", "Audio69714");
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
				{
			        Intent intent = new Intent(
		                audioService.getPauseAction(),
		                null, this, audioService.getClass()
		            );
		            
		            startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null)
				{
			        Intent intent = new Intent(
		                audioService.getStopAction(),
		                null, this, audioService.getClass()
		            );
		            
		            startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist already proves audioService is non-null, so it can be used
				// without a separate check.
				if (isPlayingPlaylist()) {
			        Intent intent = new Intent(
		                audioService.getPreviousAction(),
		                null, this, audioService.getClass()
		            );
					
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
			        Intent intent = new Intent(
		                audioService.getNextAction(),
		                null, this, audioService.getClass()
		            );
					
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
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
	 * onCreateContextMenu stores the list position as the item id and the action as the group id;
	 * the playlist index is that position plus listOffset. Example: with listOffset 0, a long
	 * press on row 2 and "Share" gives group 4, index 2. Groups 1 to 4 count as handled even when
	 * their flag is off; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();

		// An item id of -1 carries no list position, so the superclass handles it.
		if (position != -1) {
			int index = listOffset + position;

			// Check the group
			switch (item.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneEnabled) {
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				}

				handled = true;
				break;
			case 2: // Notification
				if (notificationEnabled) {
					setRingtoneFromItem(index,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				handled = true;
				break;
			case 3: // Alarm
				if (alarmEnabled) {
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				}

				handled = true;
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							// The text is formatted the same way as the share menu's fallback for
							// the current playlist item.
							String title = formatTrackTitle(audioItem);

							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										ThemeHelper.getAppName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				handled = true;
				break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// Dialog 3's onPrepareDialog reads this field to start the info fetch, so
						// it has to be set before showDialog.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				handled = true;
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					// Only cacheable, non-live items are downloaded. A bound cache service is
					// called directly; otherwise the DOWNLOAD action is started with the URI and
					// autoplay true.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
								audioItem.getUri(), false, true
							);
						} else {
							Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class
							);

							cacheIntent.putExtra(
								"com.garvario.aghanisyria2016.extra.FROM_URI",
								audioItem.getUri()
							);

							cacheIntent.putExtra(
								"com.garvario.aghanisyria2016.extra.AUTOPLAY",
								true
							);

							startService(cacheIntent);
						}

						Analytics.trackEvent("Audio", "Play", "Audio69714");
					}
				}

				handled = true;
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					// Same as download and play except that autoplay is false on both paths.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
								audioItem.getUri(), false, false
							);
						} else {
							Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class
							);

							cacheIntent.putExtra(
								"com.garvario.aghanisyria2016.extra.FROM_URI",
								audioItem.getUri()
							);

							cacheIntent.putExtra(
								"com.garvario.aghanisyria2016.extra.AUTOPLAY",
								false
							);

							startService(cacheIntent);
						}
					}
				}

				handled = true;
				break;
			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}

				handled = true;
				break;
			case 14: // Play
				playTrackAt(index);
				Analytics.trackEvent("Audio", "Play", "Audio69714");
				handled = true;
				break;
			case 15: // Play
				playTrackAt(index);
				Analytics.trackEvent("Audio", "Play", "Audio69714");
				handled = true;
				break;
			case 16: // Pause
				// Pause and stop act only when the player owns this playlist and the chosen row is
				// its current track; auto-resume is switched off first so the player does not pick
				// the track up again by itself.
				if (audioService != null && playlist != null)
				{
					boolean playlistOwnsPlayer
							= playlist.isSamePlaylist(audioService.getPlaylist());

					if (playlistOwnsPlayer && playlist.isCurrentIndex(index))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
						
				        Intent intent = new Intent(
			                audioService.getPauseAction(),
			                null, this, audioService.getClass()
			            );
			            
			            startService(intent);
					}
				}
				
				handled = true;
				break;
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					boolean playlistOwnsPlayer
							= playlist.isSamePlaylist(audioService.getPlaylist());
					
					if (playlistOwnsPlayer && playlist.isCurrentIndex(index))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
						
				        Intent intent = new Intent(
			                audioService.getStopAction(),
			                null, this, audioService.getClass()
			            );
			            
			            startService(intent);
					}
				}
				
				handled = true;
				break;
			case 18: // Reset position
				// For the current track of the playlist the player owns, the player seeks to 0 and
				// the cached progress is reset; for any other track only the cached progress is
				// reset, which needs a bound cache service. The list is redrawn only when
				// something was reset.
				if (audioService != null && playlist != null) {
					boolean playlistOwnsPlayer
							= playlist.isSamePlaylist(audioService.getPlaylist());
					boolean shouldRefreshView = false;
					
					if (playlistOwnsPlayer && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getItemUri(index), 0
							);
						}
						
						shouldRefreshView = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(
							playlist.getItemUri(index), 0
						);
						
						shouldRefreshView = true;
					}
					
					if (shouldRefreshView) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				handled = true;
				break;
			// Deletion goes to the bound cache service when present, otherwise through a DELETE
			// intent carrying the item's URI.
			case 19: // Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(
								audioItem.getUri()
							);
						} else {
							Intent cacheIntent = new Intent(
									"com.garvario.aghanisyria2016.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class
							);

							cacheIntent.putExtra(
								"com.garvario.aghanisyria2016.extra.FROM_URI",
								audioItem.getUri()
							);

							startService(cacheIntent);
						}
					}
				}
				
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the layout and music controls, wires the buttons, applies the theme, loads the
	 * background, restores saved fields, then sets the playlist up either through the manager or
	 * from resources. The restore has to come before the playlist branch, because trackInfoPending
	 * and the saved flags change what that branch does.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub
				= (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			// The layout must be set before inflate; NO_ID keeps the inflated view's own id so the
			// controls can still be found by their ids.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();

			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) musicControls
						.findViewById(R.id.track_title);

				if (trackTitleView != null) {
					try {
						// parseColor may reject the text with IllegalArgumentException; the view
						// then keeps its default color.
						trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Don't change the color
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

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);

		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);

		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		Analytics.init(this);

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ThemeHelper.configureActionBar(
				actionBar, false,
				homeAsUpChecker.shouldUseHomeAsUp(this, "classic")
			);

			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		// When the user long-clicks on an item, they'll be shown a
		// context menu
		ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio69714_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);

		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// Set when a track-info fetch or dialog was in progress before recreation; it forces a
		// fresh load below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast
					= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY
					= savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				// The restored title is shown at once so the controls are not blank until the
				// player reports again.
				setTrackTitle(statusText);
			}

			refreshPending
					= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction
					= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable
					= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so the auto-play in updatePlaylistView does not fire after
		// onCreate alone.
		restorePending = false;

		// When the manager is neither loading nor expanding, an expandable playlist is loaded
		// through the manager and gets a refresh action; otherwise it is built straight from
		// resources and shown now. While the manager is busy, expandability is recomputed only on
		// a fresh start, and after recreation the saved flags stand.
		if (!com.garvario.aghanisyria2016.Audio69714_PlaylistManager.isLoadingOrExpanding(this)) {
			// Can this playlist be expanded?
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio69714_track_types,
				R.array.Audio69714_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxCacheAgeMillis = 24 * 60 * 60 * 1000;

				if (showingTrackInfo || trackInfoPending) {
					// Track info is being shown or fetched
					maxCacheAgeMillis = 0;
				}

				loadPlaylist(maxCacheAgeMillis);
			} else {
				// Build the playlist from the static resources
				playlist = new PlaylistBuilder(this)
						.setFolder("Audio69714/playlist_491690_499528_69714")
						.setTracks(this,
								R.array.Audio69714_track_files,
								R.array.Audio69714_track_titles,
								R.array.Audio69714_track_descriptions,
								R.array.Audio69714_track_types
						)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updatePlaylistView(listView);
			}
		} else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio69714_track_types,
                        R.array.Audio69714_track_files
                );

                needRefreshAction = playlistExpandable;
            }

			// An expansion already running gets its progress indicator back after recreation.
			if (com.garvario.aghanisyria2016.Audio69714_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume controls should control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate(this);
		ActivityHelper.setup(this);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// The rotation is read only when a default display is available.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action that
	 * onContextItemSelected switches on. For an invalid index no entries are added. The ringtone
	 * entry also needs telephony, so devices whose phone type is NONE never see it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info
				= (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Offset the list position into the playlist
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem currentAudioItem = playlist.getItem(index);

			if (currentAudioItem != null) {
				menu.setHeaderTitle(currentAudioItem.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is About, 2 shows track info whose fields onPrepareDialog fills, and 3 is the
	 * indeterminate progress shown while info is fetched. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0: // About
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case 2: // Track info
			LayoutInflater factory = LayoutInflater.from(this);

			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener(this))
					.create();

			break;
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogCancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share provider gets an intent built from the current state at menu creation time. The
	 * refresh item is kept only when needRefreshAction is set; progress requested before the item
	 * existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();

		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();

				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
		} else {
			// With sharing disabled the share entry is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}

		ThemeHelper.addMenuItems(mi, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the info task, drops references to the item and the player, and detaches both
	 * drawables from the background view.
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
		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A negative playlist index is ignored; otherwise the tapped track starts playing.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		int index = listOffset + position;

		if (index >= 0) {
			playTrackAt(index);
			Analytics.trackEvent("Audio", "Play", "Audio69714");
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Items left unhandled fall through to ThemeHelper and then the superclass. The shuffle items
	 * keep handled false, so those handlers also see them after the mode changes. The repeat items
	 * change the mode only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			// Stop the player
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass()
				);

				startService(intent);
			}
			
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is stored before expansion so updatePlaylistView can restore it
			// when the expanded playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio69714");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());

			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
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
			if (playlist != null) {
				// Finds the player's current item in this playlist and scrolls to it. Example:
				// current item at index 7 with listOffset 0 selects row 7. When this playlist is
				// not the player's or the item is absent, a toast says there is no current track.
				int index = isPlayingPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
				if (index != -1) {
					getListView().setSelection(index - listOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}

		if (!handled)
		{
			handled = ThemeHelper.handleMenuItem(this, item)
			        || super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Stores the scroll position and playback state on every pause so a later updatePlaylistView
	 * can restore them.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainedConfig = false;
	}
	
	/**
	 * For dialog 2 each section shows its heading, line and text only when its value is non-empty;
	 * otherwise all three are hidden. For dialog 3 it starts the matching fetch task each time the
	 * progress dialog is prepared. For dialog 0 it refreshes the About dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Filling is skipped unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(
						R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(
								getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView
								= (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted to the scroll view so it runs after the text
							// just set has been laid out.
							scrollView.post(
									new ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				// Live streams are queried remotely with a listener; assets are read through a
				// file descriptor; other items are fetched by URI.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					TrackInfoListener listener
							= new TrackInfoListener(this, item);
					RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback
							= new TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						// Asset paths are prefixed with the folder. Example: folder
						// "Audio69714/playlist_491690_499528_69714" and URI "a.mp3" open
						// "Audio69714/playlist_491690_499528_69714/a.mp3". An empty folder leaves
						// the URI as it is.
						try {
							String path = item.getUri();
							// While the playlist is loading again, as after a rotation, the screen's own folder is used.
							String dir = (playlist != null) ? playlist.getFolder() : "Audio69714/playlist_491690_499528_69714";

							if (dir != null && !"".equals(dir)) {
								path = dir + "/" + path;
							}

							task.execute(getAssets().openFd(path));
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(
										new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to query, an error is posted and logged.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			AboutDialogs.refreshAboutDialog(dialog);
		}
	}

	/**
	 * Checks the shuffle and repeat sub-menu entries that match the persisted modes each time the
	 * menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem
                = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            Menu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null) {
                int curModeResId = (getPlaylistMode()
                        == PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem curModeMenuItem
                        = subMenu.findItem(curModeResId);

                if (curModeMenuItem != null) {
                    curModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem
                = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            Menu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode curRepeatMode = getRepeatMode();
                int curModeResId = R.id.repeat_mode_off;

                switch (curRepeatMode) {
                case OFF:
                    curModeResId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    curModeResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    curModeResId = R.id.repeat_mode_all;
                    break;
                default:
                    curModeResId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem curModeMenuItem
                        = subMenu.findItem(curModeResId);

                if (curModeMenuItem != null) {
                    curModeMenuItem.setChecked(true);
                }
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Re-syncs an expandable playlist with the manager when the activity comes back: EXPANDED runs
	 * the expansion again, SAVED reloads with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus playListStatus
                    = com.garvario.aghanisyria2016.Audio69714_PlaylistManager.getStatus(this);

			if (playListStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
			} else if (playListStatus == PlaylistStatus.SAVED)
            {
                long maxCacheAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxCacheAgeMillis);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume, which applies it to the list view.
		listState = savedInstanceState.getParcelable("listState");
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

	/**
	 * Marks that state is being retained across a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys mirror those onCreate reads back. The info dialog's scroll offset is captured only
	 * while that dialog is meant to be showing and its scroll view exists; otherwise the last
	 * stored value is written by nobody here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/**
	 * Binds the player and the cache service unless a bind is already pending, and registers the
	 * three receivers only when not already registered, so each registration pairs with the
	 * unregister in onStop. The seek bar is then brought up to date.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		streamMode = PodcastPreferences.getPlayerType(this);
        
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent(
					"com.garvario.aghanisyria2016.audio.action.START", null,
					this, AudioService.class);
			
	        intent.putExtra(
                "com.garvario.aghanisyria2016.extra.PLAYER_TYPE",
                0
            );
	        
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service loads this screen's cache file once connected
		if (!cacheBindRequested)
		{
			Intent intent = new Intent(
					"com.garvario.aghanisyria2016.AudioCache.action.START", null,
					this, AudioCacheService.class);

			cacheBindRequested = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");

            filter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
		
		Analytics.startSession(this, "Audio");
	}

	/**
	 * The services are unbound only when a bind was requested, matching onStart. Each receiver is
	 * unregistered and nulled so onStart registers a fresh one. titleView and seekBar are dropped
	 * so the next use looks them up again, which also makes updateSeekBar reset the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is neither saving nor
		// expanding, so the save never overlaps another save or an expansion in progress.
		if (playlistExpandable && !com.garvario.aghanisyria2016.Audio69714_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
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

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Records the first visible row and its top pixel offset, which is negative when the row is
	 * partly scrolled off. Example: row 5 at top -20 is restored by updatePlaylistView as
	 * setSelectionFromTop(5, -20). Playback state and current track index are stored with it when
	 * a playlist exists.
	 */
	private void savePlaybackPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View firstListItem = getListView().getChildAt(0);
		int listTop = (firstListItem == null) ? 0 : firstListItem.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					
					editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
					);
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted name, defaulting to OFF. A stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException. Only when the preferences are unavailable does
	 * it fall back to the playlist, then the player, then OFF.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.aghanisyria2016.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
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
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.aghanisyria2016.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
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
	 * Sets the cursor, then hands the playlist to the player with auto-resume off and starts the
	 * play action for that index. titleView is dropped so updateSeekBar refetches the player's
	 * title. When the player is not bound yet, the same play intent is used to bind, and the seek
	 * bar is updated when the connection arrives instead.
	 */
	void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item
		  = (AudioItem) getListAdapter().getItem(index);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			
	        intent.putExtra(
                    "com.garvario.aghanisyria2016.extra.TRACK_INDEX",
                    index
                );
			
			startService(intent);
			titleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Only a phone type of NONE means no telephony; a missing TelephonyManager counts as telephony
	 * being present.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		boolean okay = true;

		if (manager != null) {
			switch (manager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				okay = false;
				break;
			}
		}

		return okay;
	}

	/**
	 * Covers the three RingtoneManager types used here; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = null;

		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}
	
    /**
     * The view is looked up once and cached; the receivers read the cached field directly.
     */
    void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }
    
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}

    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }
    
    /**
     * Also stores the text in statusText, which is saved across recreation and compared with the
     * no_track string by the player receiver.
     */
    final void setTrackTitle(String title) {
    	statusText = title;
    	
    	if (titleView == null) {
    		titleView = (TextView) findViewById(R.id.track_title);
    	}

    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }

	/**
	 * Before onCreateOptionsMenu has created the refresh item there is nothing to animate, so the
	 * request is parked in refreshPending and applied when the menu is built.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                R.layout.actionbar_indeterminate_progress
            );
            
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * Always clears the pending flag, so a request parked before the menu existed is dropped too.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        
        refreshPending = false;
    }

	/**
	 * Re-finds the seek bar every call. It is enabled only when the player owns this playlist;
	 * once the player is prepared, the maximum becomes the duration and progress the position,
	 * with -1 shown as 0 and "0:00". While playing, a refresh is posted one second later. The
	 * listener and play or pause buttons are updated on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// A null titleView means the title was not set since the last reset, so the
					// player's now-playing text fills it.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdateRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Builds a playlist carrying folder, modes and owner but no tracks, passes it through the
	 * manager's static setter, and sends the four track array ids with the file name so the
	 * manager fills and saves it. The outcome arrives as PLAYLIST_EXPANDED or as ERROR with
	 * ERROR_EXPANDING, and both hide the progress shown here.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			com.garvario.aghanisyria2016.Audio69714_PlaylistManager.class
		);

		// Playlist handed to the manager for expanding
		Playlist templatePlaylist
		  = new PlaylistBuilder(this)
		    .setFolder(
		        "Audio69714/playlist_491690_499528_69714"
			)
			.setLoadMode(
		        PlaylistLoadMode.AUTOMATIC
				)
			.setPlaylistMode(
		        getPlaylistMode()
				)
			.setRepeatMode(
		        getRepeatMode()
				)
			.setOwner(
		        getClass().getName()
			)
			.build();

		if (templatePlaylist != null) {
			com.garvario.aghanisyria2016.Audio69714_PlaylistManager.setPlaylist(templatePlaylist);

			expandIntent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio69714_track_files
			);

			expandIntent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio69714_track_titles
			);

			expandIntent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio69714_track_descriptions
			);

			expandIntent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio69714_track_types
			);

			expandIntent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
				"Audio69714_playlist.json"
			);
			
			expandIntent.putExtra(
				"com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);

			startService(expandIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updatePlaylistView(getListView());
		}
	}

	/**
	 * Prefers the player's now-playing text unless it is empty or equals the no_track string,
	 * adding the URI for remote items. Without a prepared player it formats the playlist's current
	 * item when one is selected. An empty result falls back to the listening_to string with the
	 * app name.
	 */
	private Intent buildShareIntent() {
		String title = "";

		if (audioService != null && audioService.isPrepared()) {
			// Share the name of the current track
			String trackName = audioService.getNowPlayingText();

			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(
							getString(R.string.no_track))) {
				title = getString(R.string.listening_to, trackName);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.getUri();
				}
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				title = formatTrackTitle(playlist.getCurrentItem());
			}
		}

		if (title.length() == 0) {
			title = getString(R.string.listening_to,
					ThemeHelper.getAppName(this, themeId));
		}

		// Set up the share Intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);

		return shareIntent;
	}

	/**
	 * Hands the playlist through the manager's static setter before starting the SAVE action,
	 * using the same file name as load and expand.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.SAVE",
			null, this,
			com.garvario.aghanisyria2016.Audio69714_PlaylistManager.class
		);

		saveIntent.putExtra(
			"com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME",
			"Audio69714_playlist.json"
		);

		com.garvario.aghanisyria2016.Audio69714_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True only when a player is bound, a playlist exists and the player reports it as the same
	 * playlist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reconciles a newly loaded playlist with the player. Callers have already stored it in
	 * activity.playlist. If the player's playlist does not match it but is the same playlist, the
	 * player's current track is located in the new one. If it is a different playlist, the player
	 * is left alone. A player without a playlist is handed the new one directly.
	 */
	private static void updateCurrentPlaylist(Audio69714 activity, Playlist playlist) {
		if ((activity.audioService != null) && (playlist != null)) {
			Playlist curPlaylist = activity.audioService.getPlaylist();

			if (curPlaylist != null) {
				if (!curPlaylist.matches(activity.playlist)) {
					if (curPlaylist.isSamePlaylist(playlist)) {
						int trackIndex = curPlaylist.getCurrentIndex();

						// The player's own index is trusted only when its item is the player's
						// current item. Otherwise the current item is looked up by identity, then
						// by URI. Example: index 3 holds a different item after a reshuffle, the
						// item is found at 5, and the new playlist's cursor moves to 5.
						if (trackIndex == -1
								|| !AudioItem.isSameItem(curPlaylist.getItem(trackIndex),
										activity.audioService.getCurrentItem())) {
							AudioItem item = activity.audioService.getCurrentItem();

							if (item != null) {
								trackIndex = playlist.indexOf(item);

								if (trackIndex == -1) {
									trackIndex = playlist.indexOfUri(item.getUri());
								}
							} else {
								trackIndex = -1;
							}
						}

						if (playlist.isValidIndex(trackIndex)) {
							playlist.setCurrentIndex(trackIndex);
						}
					} else {
						return;
					}
				}

				// The new playlist takes the player's playback state so list rows show the right
				// state.
				playlist.setPlaybackState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio69714 activity;
		
		public PlaylistManagerReceiver(Audio69714 activity) {
			this.activity = activity;
		}
		
		/**
		 * LOADED and EXPANDED replace the playlist, reapply the persisted modes, reconcile with
		 * the player and refresh the views. NOT_LOADED falls back to expansion, and an ERROR
		 * carrying ERROR_EXPANDING hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Does the player use this playlist (or none)?
				boolean playerUsesPlaylist = (activity.audioService != null)
						&& (activity.audioService.getPlaylist() == null
								|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				// playerUsesPlaylist above is judged against the playlist the activity held before
				// this broadcast. It therefore has to be computed before activity.playlist is
				// replaced below.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist
					= com.garvario.aghanisyria2016.Audio69714_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					Audio69714.updateCurrentPlaylist(activity, activity.playlist);
					activity.updatePlaylistView(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// The loaded playlist is written back through the manager straight after being
					// shown.
					activity.savePlaylist();

					// The player is switched only if it was using the previous playlist or none,
					// so another screen's playback is left alone.
					if (playerUsesPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.updateSeekBar();

					// A paused track of this playlist starts the blinking time display right after
					// loading.
					if (activity.audioService != null && activity.isPlayingPlaylist()
							&& activity.audioService.getState() == PlaybackState.Paused) {
						if (activity.blinkTimer != null) {
							activity.blinkTimer.start();
						}
					}
				}
			} else if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try to expand the playlist
				activity.expandPlaylist();
			} else if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Does the player use this playlist (or none)?
				boolean playerUsesPlaylist = (activity.audioService != null)
						&& (activity.audioService.getPlaylist() == null
								|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist
					= com.garvario.aghanisyria2016.Audio69714_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					Audio69714.updateCurrentPlaylist(activity, activity.playlist);
					activity.updatePlaylistView(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					if (playerUsesPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}

				// Progress is hidden even when the manager returned no playlist.
				activity.hideRefreshProgress();
			} else if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// An unknown status name makes valueOf throw IllegalArgumentException.
					PlaylistStatus status
							= PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio69714 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache service notifications need no handling here
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		final Audio69714 activity;
		
		public AudioServiceReceiver(Audio69714 activity)
		{
			this.activity = activity;
		}
		
		/**
		 * Every broadcast is ignored unless the player's playlist is this screen's, so another
		 * screen's playback never changes these controls. Each state change ends with a list
		 * redraw so rows reflect the new state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (activity.isPlayingPlaylist()) {
				if ("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra(
							"com.garvario.aghanisyria2016.extra.STATE");
					int playerTypeValue = intent.getIntExtra(
							"com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);

					switch (PlaybackState.valueOf(stateString)) {
					// Preparing resets progress and time to zero, shows the new title and the
					// pause button, and stops any blinking.
					case Preparing:
						// Update track title
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);

						if (activity.blinkTimer != null
								&& activity.currentTimeView != null) {
							activity.blinkTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateSeekBar reads the now-prepared player and schedules the one-second
						// progress refresh.
						activity.updateSeekBar();

						activity.updatePlayPauseButtons(true);

						if (activity.blinkTimer != null
								&& activity.currentTimeView != null) {
							activity.blinkTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						activity.updatePlayPauseButtons(false);

						if (activity.blinkTimer != null) {
							activity.blinkTimer.start();
						}

						break;
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);

						if (activity.blinkTimer != null
								&& activity.currentTimeView != null) {
							activity.blinkTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared after a stop unless it already shows the no_track
						// text.
						if (activity.statusText != null
								&& !activity.statusText
								.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}

						break;
					default:
						break;
					}
					
					BaseAdapter adapter = (BaseAdapter) activity
							.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Position updates are dropped while no seek bar is cached, as after onStop.
					if (activity.seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.garvario.aghanisyria2016.extra.SEEK_POSITION", 0);

						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTimeText(
								TimeFormatter.format(seekPosition));
					}
				} else if ("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// Update track title
					String text = intent.getStringExtra(
							"com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track string. A non-empty text that arrives
					// while the player is stopped and the shown title is not no_track is replaced
					// by "".
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null
								&& activity.audioService.getState()
								== PlaybackState.Stopped
								&& activity.statusText != null
								&& !activity.statusText
								.equals(activity.getString(R.string.no_track))) {
							// Ignore the new title
							text = "";
						}
					}

					activity.setTrackTitle(text);
				} else if ("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Nothing to do
				} else if ("com.garvario.aghanisyria2016.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");

					// Error messages replace the title only when present.
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Reports the outcome of SetRingtoneService, started by setRingtoneFromItem, as a long toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio69714 activity;

		public SetRingtoneReceiver(Audio69714 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
			} else if ("com.garvario.aghanisyria2016.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(activity, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
			}
		}
	}
}
