/*
 * A list screen that plays a fixed set of tracks through a bound AudioService, keeps its playlist
 * in step with that service, and offers ringtone, share, cache and track-info actions on each row.
 * onCreate either builds the playlist from resource arrays or asks Audio71036_PlaylistManager to
 * load or expand it; the results come back through the playlist receiver. onStart binds the player
 * and cache services and registers three receivers, and onStop undoes each of these. The
 * receivers, the seek bar and the prev/next controls check isPlayingPlaylist, so they only touch
 * the service while this screen's list is the one it plays. Shuffle and repeat are kept in shared
 * preferences and copied onto both playlists.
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

public class Audio71036 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * The playlist shown in the list. It is replaced as a whole whenever the manager finishes a
     * load or expand.
     */
    Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only in that case.
     */
    int themeStyle = -1;
    private static boolean firstLaunch = true;

    private static final String PLAYLIST_NAME = "Audio71036/playlist_491690_499528_71036";
    private static final String PLAYLIST_FILENAME = "Audio71036_playlist.json";
    private static final String SHARE_HISTORY_FILENAME = "share_history.xml";

    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The age limit passed with a normal load: 86400000 ms is 24 hours.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    private PlayerType playerType = PlayerType.STREAM;
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();

    private Toast toast = null;
    AudioService playerService;
    boolean serviceBound = false;
    /**
     * Set when bindService is called for the player, so onStop knows to call unbindService and
     * reset both flags.
     */
    private boolean bindRequested = false;
    private boolean cacheBindRequested = false;

    private View trackInfoView;
    private Parcelable listState;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * needRefreshAction keeps the refresh menu item. refreshPending remembers a spinner that was
     * requested before that item existed.
     */
    private boolean needRefreshAction, refreshPending;
    boolean blinkShowsTime = false;

    boolean showingTrackInfo;
    AudioItem pendingInfoItem;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList starts track 0 if the service is idle or busy with another
     * list, then clears the flag.
     */
    boolean needsSync;

    private MenuItem refreshItem;
    private boolean retainingConfig;

    int scrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear;
    String infoShoutcast, infoDescription;
    String statusText;

    TrackInfoTask infoLoadTask;
    private Audio71036$AudioServiceReceiver serviceReceiver;
    private Audio71036$SetRingtoneReceiver ringtoneReceiver;
    private Audio71036$PlaylistManagerReceiver playlistReceiver;
    /**
     * Added to adapter positions to turn them into playlist indices in the click and context-menu
     * handlers.
     */
    private int listOffset;
    private int rotation = -1;
    private InfoLoadTask cacheTask;
    AudioCacheStore cacheStore;

    private ImageButton playButton, pauseButton;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView, timeTotalView;
    private ImageView backgroundImage;
    /**
     * Lets onPrepareDialog report info-lookup errors from posted runnables, which run after the
     * current callback returns.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);

    boolean cacheAvailable;
    AudioCacheService cacheService;
    /**
     * Blinks the elapsed time while paused; startBlinking starts it and stopBlinking stops it.
     */
    ProgressTimer blinkTimer = new ProgressTimer(new PlayerStateListener(this));
    /**
     * Posted one second ahead by updateSeekBar while the service is playing.
     */
    Runnable progressRunnable = new SeekBarUpdater(this);

    static String formatTime(final int millis)
    {
        return TimeFormatter.format(millis);
    }

    static void refreshListView(final Audio71036 activity, final ListView list)
    {
        activity.refreshList(list);
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * path the service maps it to.
     */
    static boolean isCachedFile(final Audio71036 activity, final String uri)
    {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    // Brings the player service's playlist in line with a newly loaded one
    static void syncServicePlaylist(final Audio71036 activity, final Playlist newPlaylist)
    {
        // When the service holds a differing copy of the same playlist, the new list's current
        // index is set to the service's track. The service's own index is used if it still points
        // at its current item; otherwise that item is looked up by identity, then by URI. Example:
        // the service index is -1 and its item's URI sits at 4 in the new list, so the new list's
        // index becomes 4.
        if (activity.playerService != null && newPlaylist != null)
        {
            final Playlist playerPlaylist = activity.playerService.getPlaylist();

            if (playerPlaylist != null)
            {
                if (!playerPlaylist.matches(activity.playlist))
                {
                    // A service that is playing an unrelated playlist keeps it, because the method
                    // returns before handing over the new list.
                    if (!playerPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = playerPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameItem(playerPlaylist.getItem(index),
                            activity.playerService.getCurrentItem()))
                    {
                        final AudioItem activeItem = activity.playerService.getCurrentItem();

                        if (activeItem != null)
                        {
                            index = newPlaylist.indexOf(activeItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(activeItem.getUri());
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Runs whenever the service has a playlist, matching or not, so the new list
                // carries the service's real playback state.
                newPlaylist.setPlaybackState(activity.playerService.getState());
            }

            // Also reached when the service has no playlist; the new list then simply becomes the
            // service's.
            activity.playerService.setPlaylist(newPlaylist);
            activity.playerService.refresh();
        }
    }

    static void showPlayingButtons(final Audio71036 activity, final boolean playing)
    {
        activity.updatePlayPauseButtons(playing);
    }

    static void showCurrentTime(final Audio71036 activity, final String time)
    {
        activity.setCurrentTime(time);
    }

    /**
     * Ends the paused blinking and shows the time steadily.
     */
    static void stopBlinking(final Audio71036 activity)
    {
        if (activity.blinkTimer != null && activity.timeCurrentView != null)
        {
            activity.blinkTimer.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(final Audio71036 activity)
    {
        // onStop clears the cached bar, so it may have to be looked up again here.
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);

        activity.setCurrentTime("0:00");
    }

    // While paused, the time blinks until stopBlinking.
    static void startBlinking(final Audio71036 activity)
    {
        if (activity.blinkTimer != null)
            activity.blinkTimer.start();
    }

    static void updateModeIcons(final Audio71036 activity)
    {
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    static void playFirstTrack(final Audio71036 activity)
    {
        activity.playTrack(0);
    }

    final void setTrackTitle(final String title)
    {
    	// statusText is written even when the view is missing, because the receivers compare it
    	// with the no-track string and onSaveInstanceState saves it.
    	statusText = title;
    	
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
    }

    private void setCurrentTime(final String time)
    {
    	if (timeCurrentView == null)
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	
    	if (timeCurrentView != null)
    		timeCurrentView.setText(time);
    }

    private void setTotalTime(final String time)
    {
    	if (timeTotalView == null)
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	
    	if (timeTotalView != null)
    		timeTotalView.setText(time);
    }

    /**
     * Gives the display name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type)
	{
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

    /**
     * Builds share text for one item. It starts with the title, then puts whichever of album,
     * artist and year are non-empty in parentheses, joined by commas, and for remote items adds
     * the URI. Example: title T, album A, no artist, year Y gives "T (A, Y)". An item without a
     * title falls back to its URI, and a null item gives an empty description; either way the
     * result is wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem item)
    {
        String description = "";

        if (item != null)
        {
	        description = item.getTitle();

	        if (description != null && description.length() > 0)
	        {
                final String album = item.getAlbum(), artist = item.getArtist(), year = item.getYear();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += album;

                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

    			if (item.isRemote())
    			{
    				if (description.length() > 0)
    					description += " ";

    				description += item.getUri();
    			}
	        }
	        else
	        {
	        	description = item.getUri();

	        	if (description == null || description.length() <= 0)
	        		description = "";
	        }

        }

        return getString(R.string.listening_to, description);
    }

	private void setRingtoneType(final int position, final int type)
	{
		// Without mounted external storage nothing is set, and a toast names the sound type
		// instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Playlist current = this.playlist;

			if (current != null)
			{
				AudioItem item = (current.isValidIndex(position) ? current.getItem(position) : null);

				if (item != null)
				{
					// A live stream cannot become a sound. A phone ringtone also needs telephony,
					// while notification and alarm sounds do not.
					if (item.getType().isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// SetRingtoneService receives the item, the playlist folder and the type,
						// and reports back through the RINGTONE_SET or ERROR broadcasts that
						// SetRingtoneReceiver shows as toasts.
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

						setRingtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER", current.getFolder());
						setRingtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE", type);

						startService(setRingtoneIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updatePlayPauseButtons(final boolean playing)
	{
		// Pause is shown only while playing and while this screen's list is the service's list; in
		// every other case play is shown, so another list's playback never shows a pause button
		// here.
		final boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(final PlaylistMode mode)
	{
		// Any mode other than SHUFFLE shows the shuffle-off icon.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

    private void setPlaylistMode(final PlaylistMode mode, final String message)
    {
		if (playlist != null)
		{
			// Turning shuffle on shuffles the local list in place.
			playlist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		final Playlist playerPlaylist = (playerService != null ? playerService.getPlaylist() : null);

		if (playerPlaylist != null)
		{
			playerPlaylist.setPlaylistMode(mode);

			// The service's list is shuffled separately only when there is no local list or
			// hasSameOrder reports that the two orders differ, so a list the two share is not
			// shuffled twice.
			if (mode == PlaylistMode.SHUFFLE && (playlist == null || !playerPlaylist.hasSameOrder(playlist)))
				playerPlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		// Saved under PLAYLIST_MODE in the shared AudioActivity preferences, which getPlaylistMode
		// reads first; commit writes the value synchronously.
		SharedPreferences state = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
    }

    private void updateRepeatIcon(final RepeatMode mode)
    {
    	ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

    	if (repeatIcon != null)
    	{
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
    	}
    }

    private void setRepeatMode(final RepeatMode mode, final String message)
    {
    	// Repeat goes to the service directly and to the local list, and is saved under
    	// REPEAT_MODE for getRepeatMode.
    	if (playerService != null)
    		playerService.setRepeatMode(mode);

		if (playlist != null)
			playlist.setRepeatMode(mode);

		updateRepeatIcon(mode);

		SharedPreferences state = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
    }

    /**
     * Reuses one Toast and only replaces its text, rather than creating a new toast for each
     * shuffle or repeat tap.
     */
    private void showToast(final String text)
    {
    	if (text != null && text.length() > 0)
    	{
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

	    	if (toast != null)
	    	{
	    		toast.setText(text);
	    		toast.show();
	    	}
    	}
    }

    private boolean hasTelephony()
    {
        // A device that gives no TelephonyManager counts as having telephony; otherwise any phone
        // type other than PHONE_TYPE_NONE counts.
        final TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Share text is chosen in this order. First comes what a prepared service reports as now
     * playing (skipped if it is the no-track text), plus the URI of a remote current item. Failing
     * that, the local list's current item is used; failing that, a listening_to line naming the
     * app.
     */
    private Intent createShareIntent()
    {
        String trackInfo = "";
        Intent intent = null;

        if (playerService != null && playerService.isPrepared())
        {
        	String playingInfo = playerService.getNowPlayingText();

    		if (playingInfo != null && playingInfo.length() > 0 &&
    				!playingInfo.equals(getString(R.string.no_track)))
    			trackInfo = getString(R.string.listening_to, playingInfo);

    		final AudioItem current = playerService.getCurrentItem();

			if (current != null && current.isRemote())
			{
				if (trackInfo.length() > 0)
					trackInfo += " ";

				trackInfo += current.getUri();
			}
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
        	trackInfo = describeItem(playlist.getCurrentItem());
        }

        if (trackInfo.length() == 0)
            trackInfo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);

        return intent;
    }

    private void showProgressIndicator()
    {
        // With no refresh menu item yet, the request is kept in refreshPending, and
        // onCreateOptionsMenu shows the spinner once the item exists.
        if (refreshItem != null)
        {
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	refreshPending = false;
        }
        else
        {
        	refreshPending = true;
        }
    }

    final void hideProgressIndicator()
    {
        if (refreshItem != null)
        	refreshItem.setActionView(null);

        // Also clears refreshPending, so a spinner requested before the menu existed does not
        // appear later.
        refreshPending = false;
    }

    private void refreshList(final ListView list)
    {
		if (list != null)
		{
			// The adapter is installed once; on later calls it only receives the new playlist.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71036));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restores the scroll position saved by saveListPosition; with nothing saved this is
			// index 0 with a top offset of 0.
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);

				final ListView listView = getListView();
				listView.setSelectionFromTop(index, top);
			}

			// A pending sync starts track 0 only if the service is idle or active on another
			// playlist; a service already playing this list is left alone.
			if (needsSync && playlist != null && playerService != null)
			{
				final boolean weAreTheActivePlayer = playlist.isSamePlaylist(playerService.getPlaylist());

				if (playerService.isIdle()
						|| (playerService.isActive() && !weAreTheActivePlayer))
				{
					playTrack(0);
				}

				needsSync = false;
			}
		}
    }

    final void expandPlaylist()
    {
        // Gives the manager a default playlist built without tracks through its static setter,
        // then asks it to fill that list from the four track resource arrays and save it. The
        // manager answers with PLAYLIST_EXPANDED or ERROR, and the receiver then stops the spinner
        // started here.
        final Intent expandIntent = new Intent("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(), Audio71036_PlaylistManager.class);

        Playlist defaultPlaylist = new PlaylistBuilder(this).setFolder(PLAYLIST_NAME).setLoadMode(PlaylistLoadMode.AUTOMATIC).
        											setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).
        											setOwner(getClass().getName()).build();

        if (defaultPlaylist != null)
        {
			Audio71036_PlaylistManager.setPlaylist(defaultPlaylist);

            expandIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71036_track_files);
            expandIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71036_track_titles);
            expandIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71036_track_descriptions);
            expandIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71036_track_types);
            expandIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            expandIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);
    		showProgressIndicator();
        }
        else
        {
			// If no default list could be built, a toast is shown and the list is redrawn with
			// whatever playlist the activity already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			refreshList(getListView());
        }
    }

    private void loadPlaylist(final long maxAgeMillis)
    {
        // Asks the manager to read PLAYLIST_FILENAME, passing maxAgeMillis as the
        // MAX_AGE_MILLISECS extra. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // receiver answers the latter by calling expandPlaylist.
        final Intent loadIntent = new Intent("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.LOAD", null, this,
        		Audio71036_PlaylistManager.class);

        loadIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Marks the position as current on the local list, then hands the whole list to the service
     * and sends a play command carrying the index. getListAdapter must be set, because the
     * selected item is read from it; with a null item or no service, nothing is sent.
     */
    private void playTrack(final int position)
    {
		if (playlist != null)
			playlist.setCurrentIndex(position);

        final AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);

    	if (selectedItem != null && playerService != null)
    	{
    		playerService.setPlaylist(playlist);
    		playerService.refresh();
    		playerService.setAutoResume(false);

            // The command goes to the bound service's own class, using its play action string.
            final Intent playTrackIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

			playTrackIntent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", position);

	        startService(playTrackIntent);

			// Clearing the cached title view makes updateSeekBar look the view up again and fill
			// it with the service's now-playing text.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind; when already bound, the
			// seek bar is updated at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
    	}
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Item ids hold the adapter position set in onCreateContextMenu, and listOffset turns it
        // into a playlist index. The group id picks the action: 1 to 3 set sounds, 4 shares, 6
        // shows track info, 11 and 12 download with and without autoplay, 13 cancels a download,
        // 14 and 15 play, 16 and 17 pause and stop, 18 rewinds, and 19 deletes a cached file.
        boolean ret = true;
        final int selectedItemId = item.getItemId();

        if (selectedItemId != -1)
        {
            // An id of -1 carries no position, so it goes straight to the superclass.
            final int position = selectedItemId + listOffset;

            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    	setRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                	break;

                case 2:
                    if (notificationEnabled)
	                	setRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    if (alarmEnabled)
	                	setRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
        					AudioItem selectedItem = playlist.getItem(position);

        					if (selectedItem != null)
        					{
        						String trackInfo = describeItem(selectedItem);

        						if (trackInfo.length() == 0)
        						{
        							trackInfo = getString(R.string.listening_to,
        									ThemeHelper.getAppName(this, themeStyle));
        						}

        						intent = new Intent(Intent.ACTION_SEND);
        						intent.setType("text/plain");
        						intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        					}
        					else
        					{
        						Toast.makeText(this,
        								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        					}
                        }
                        else
                        {
                        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        	startActivity(intent);
                    }
                    break;

                case 6:
        			if (playlist != null)
        			{
        				AudioItem selectedItem = playlist.getItem(position);

        				if (selectedItem != null)
        				{
        					selectedItem.getType().isLiveStream();

        					// Kept in pendingInfoItem because onPrepareDialog for
        					// DIALOG_GETTING_TRACK_INFO reads it to start the info lookup.
        					pendingInfoItem = selectedItem;

        					showDialog(DIALOG_GETTING_TRACK_INFO);
        				}
        			}
        			break;

                case 11:
        			if (playlist != null)
        			{
        				AudioItem selectedItem = playlist.getItem(position);

        				if (selectedItem != null && selectedItem.isCacheable()
        						&& !selectedItem.getType().isLiveStream())
        				{
        					// A bound cache service is called directly; otherwise the same request
        					// is sent as a DOWNLOAD intent through startService, which starts the
        					// service if needed.
        					if (cacheService != null)
        					{
        						cacheService.download(selectedItem.getUri(), false, true);
        					}
        					else
        					{
        			            Intent downloadIntent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
        			            		null, getApplicationContext(), AudioCacheService.class);
        			            downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", selectedItem.getUri());
        			            downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", true);

        			            startService(downloadIntent);
        					}
                            Analytics.trackEvent("Audio", "Play", "Audio71036");
        				}
        			}
                    break;

                case 12:
        			if (playlist != null)
        			{
        				AudioItem selectedItem = playlist.getItem(position);

        				if (selectedItem != null && selectedItem.isCacheable()
        						&& !selectedItem.getType().isLiveStream())
        				{
        					if (cacheService != null)
        					{
        						cacheService.download(selectedItem.getUri(), false, false);
        					}
        					else
        					{
        			            Intent downloadIntent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
        			            		null, getApplicationContext(), AudioCacheService.class);
        			            downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", selectedItem.getUri());
        			            downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);

        			            startService(downloadIntent);
        					}
        				}
        			}
                    break;

                case 13:
        			// Cancelling needs a bound cache service; without one, nothing happens.
        			if (playlist != null && cacheService != null)
        			{
        				AudioItem selectedItem = playlist.getItem(position);

        				if (selectedItem != null)
        				{
        					cacheService.cancelDownload(selectedItem.getUri());
        				}
        			}
                    break;

                case 14:
                	playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio71036");
                    break;

                case 15:
                	playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio71036");
                    break;

                case 16:
                	if (playerService != null && playlist != null)
                	{
        				// Pause and stop act only when the row is the current track of the list
        				// the service is playing; any other row is ignored.
        				final boolean weAreTheActivePlayer = playlist.isSamePlaylist(playerService.getPlaylist());
        				final boolean trackIsActive = playlist.isCurrentIndex(position);

        				if (weAreTheActivePlayer && trackIsActive)
        				{
                    		playerService.refresh();
                    		playerService.setAutoResume(false);
        					Intent pauseIntent = new Intent(playerService.getPauseAction(),
					                null, this, playerService.getClass());
                    		startService(pauseIntent);
        				}
                	}
                	break;

                case 17:
                	if (playerService != null && playlist != null)
                	{
        				final boolean weAreTheActivePlayer = playlist.isSamePlaylist(playerService.getPlaylist());
        				final boolean trackIsActive = playlist.isCurrentIndex(position);

        				if (weAreTheActivePlayer && trackIsActive)
        				{
                    		playerService.refresh();
                    		playerService.setAutoResume(false);
        					Intent stopIntent = new Intent(playerService.getStopAction(),
					                null, this, playerService.getClass());
                    		startService(stopIntent);
        				}
                	}
                	break;

                case 18:
                	if (playerService != null && playlist != null)
                	{
                        boolean listChanged = false;
        				final boolean weAreTheActivePlayer = playlist.isSamePlaylist(playerService.getPlaylist());
        				final boolean trackIsActive = playlist.isCurrentIndex(position);

        				// For the live track, the rewind seeks the service to 0 and also resets
        				// the row's stored cache progress. For other rows only the cache progress
        				// is reset, which needs a cache service.
        				if (weAreTheActivePlayer && trackIsActive)
        				{
                    		playerService.refresh();
                    		playerService.setAutoResume(false);
                    		playerService.seekTo(0);
                    		
                    		if (cacheService != null)
                    			cacheService.setProgress(playlist.getItemUri(position), 0);
                    		
                            listChanged = true;
        				}
                    	else if (cacheService != null)
                    	{
                    		cacheService.setProgress(playlist.getItemUri(position), 0);
                            listChanged = true;
                    	}

                        // The list is redrawn after a reset so the rows pick up the change.
                        if (listChanged)
                        {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                        }
                	}
                	break;

                case 19:
                	if (playlist != null)
                	{
        				AudioItem selectedItem = playlist.getItem(position);

        				if (selectedItem != null)
        				{
	    					// Deleting goes through the bound service, or, when it is unbound,
	    					// through a DELETE intent to the cache service.
	    					if (cacheService != null)
	    					{
	    						cacheService.deleteItem(selectedItem.getUri());
	    					}
	    					else
	    					{
		                        final Intent deleteIntent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DELETE",
		                        		null, getApplicationContext(), AudioCacheService.class);

		                        deleteIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", selectedItem.getUri());

		                        startService(deleteIntent);
	    					}
        				}
                	}
                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            ret = super.onContextItemSelected(item);

        return ret;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// Maps the adapter row to a playlist index with listOffset; a negative result plays
    	// nothing.
    	final int listItemIndex = listOffset + position;

    	if (listItemIndex >= 0)
    	{
        	playTrack(listItemIndex);
            Analytics.trackEvent("Audio", "Play", "Audio71036");
    	}

        super.onListItemClick(l, v, position, id);
    }

    final void updateSeekBar()
    {
		// Looks the bar up again and enables it only while this screen's list is the service's. It
		// then fills max, position and both time labels from the service, where -1 means unknown
		// and shows as 0:00. While playing, progressRunnable is posted one second ahead. The seek
		// listener and the play/pause buttons are refreshed on every call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
    	{
			if (playerService != null
					&& isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

		        if (playerService.isPrepared())
		        {
		        	seekBar.setMax(playerService.getDuration());

		            if (trackTitleView == null)
		            	setTrackTitle(playerService.getNowPlayingText());

		            final int seekPos = playerService.getPosition();

		            if (seekPos != -1)
		            {
		            	seekBar.setProgress(seekPos);
		            	setCurrentTime(TimeFormatter.format(seekPos));
		            }
		            else
		            {
		            	seekBar.setProgress(0);
		            	setCurrentTime("0:00");
		            }

		            final int duration = playerService.getDuration();

		            if (duration != -1)
		            {
		                setTotalTime(TimeFormatter.format(duration));
		            }
		            else
		            {
		                setTotalTime("0:00");
		            }

		            if (playerService.isPlaying())
		            	seekBar.postDelayed(progressRunnable, 1000L);
		        }
		        else
		        {
		            seekBar.setProgress(0);
		        }

		    	seekBar.setOnSeekBarChangeListener(new SeekPositionListener(this));
		    	updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
    	}
    }

    /**
     * The saved PLAYLIST_MODE preference wins, and it defaults to SEQUENTIAL when unset; the
     * stored text must name a PlaylistMode constant. The playlist, service and SEQUENTIAL
     * fallbacks run only if no mode came from preferences.
     */
    final PlaylistMode getPlaylistMode()
    {
		PlaylistMode mode = null;

		SharedPreferences state = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
			mode = PlaylistMode.valueOf(state.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));

		if (mode == null)
		{
	    	if (playlist != null)
	    		mode = playlist.getPlaylistMode();
	    	else if (playerService != null)
	    		mode = playerService.getPlaylistMode();
	    	else
	    		mode = PlaylistMode.SEQUENTIAL;
		}

		return mode;
    }

    final RepeatMode getRepeatMode()
    {
		// Same lookup as getPlaylistMode, for REPEAT_MODE with a default of OFF.
		RepeatMode mode = null;

		SharedPreferences state = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
			mode = RepeatMode.valueOf(state.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if (mode == null)
		{
	    	if (playlist != null)
	    		mode = playlist.getRepeatMode();
	    	else if (playerService != null)
	    		mode = playerService.getRepeatMode();
	    	else
	    		mode = RepeatMode.OFF;
		}

		return mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets a fresh intent each time the menu is created, built from the
        // track state at that moment.
        if (shareMenuEnabled)
        {
            final MenuItem shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider) shareActionItem.getActionProvider();

                if (provider != null)
                {
	                provider.setShareHistoryFileName(SHARE_HISTORY_FILENAME);
	                provider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        ThemeHelper.addMenuItems(inflater, menu);

        // The refresh item stays only for expandable playlists, and a spinner requested earlier is
        // shown now that the item exists.
        if (needRefreshAction)
        {
        	refreshItem = menu.findItem(R.id.refresh);

        	if (refreshPending)
        		showProgressIndicator();
        }
        else
        {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null)
			{
				// The check marks in both submenus are set from the saved modes each time the menu
				// is prepared.
				item = shuffleModeMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null)
			{
				final RepeatMode modeSetting = getRepeatMode();

				int modeRes;

				switch (modeSetting)
				{
					case OFF:
						modeRes = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						modeRes = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeRes = R.id.repeat_mode_all;
						break;

					default:
						modeRes = R.id.repeat_mode_off;
						break;
				}

				item = repeatModeMenu.findItem(modeRes);
				if (item != null)
					item.setChecked(true);
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selected = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Saves the scroll position before expanding, so refreshList can restore it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio71036");
                Analytics.logEvent("Audio", "Refresh", null);

                selected = true;
                break;
            }

            case R.id.stop:
            {
                if (playerService != null)
                {
                    final Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }

                selected = true;
            }
            break;

            case R.id.share:
                startActivity(createShareIntent());
                selected = true;
                break;

            // The shuffle cases leave selected false, so the item is still passed to
            // ThemeHelper.handleMenuItem and then to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
            	// Repeat choices apply only when a playlist exists; otherwise the item falls
            	// through as the shuffle cases do.
            	if (playlist != null)
            	{
        	        setRepeatMode(RepeatMode.OFF, null);
	                selected = true;
            	}
                break;

            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
	                setRepeatMode(RepeatMode.ONE_TRACK, null);
	                selected = true;
            	}
                break;

            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					selected = true;
            	}
                break;

            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // Jumps only when this screen's list is playing and contains the service's
                    // current item; every other case shows the no_current_track toast.
                    final int index = isPlayingPlaylist() ? playlist.indexOf(playerService.getCurrentItem()) : -1;
                    if (index != -1)
                    {
                        getListView().setSelection(index);
                        selected = true;
                        break;
                    }
                }
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                selected = true;
                break;
            }

            default:
                break;
        }

        return selected || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Keys written here are read back in onCreate, except listState, which
    	// onRestoreInstanceState picks up and onResume applies.
    	super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll offset is saved only while that dialog is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
        	final View scrollView = trackInfoView.findViewById(R.id.scrollview);

        	if (scrollView != null)
        	{
            	scrollY = scrollView.getScrollY();
            	outState.putInt("TrackInfoScrollY", scrollY);
        	}
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // refreshPending is saved so that a spinner requested before the menu existed still
        // appears after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	// The flag stays set only until the next onPause clears it.
    	retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleTracker.onStart(this);

    	ActionBar actionBar = getSupportActionBar();
		ThemeHelper.updateActionBar(actionBar, themeStyle);

		playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; bindRequested blocks a second bind until
        // onStop unbinds.
        if (!serviceBound && !bindRequested)
        {
        	bindRequested = true;
            final Intent startIntent = new Intent("com.garvario.aghanisyria2016.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service, which loads this screen's cache file once connected.
        if (!cacheBindRequested)
        {
            final Intent cacheIntent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null, this, AudioCacheService.class);
            // The return value of bindService is stored, so a bind that failed is not unbound in
            // onStop.
            cacheBindRequested = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

    	// Each receiver is created and registered only when its field is null; onStop unregisters
    	// it and nulls the field, so the next onStart registers it again.
    	if (serviceReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
	    	filter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new Audio71036$AudioServiceReceiver(this);
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, filter);
    	}

    	if (ringtoneReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio71036$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
    	}

    	if (playlistReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);

	    	playlistReceiver = new Audio71036$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
    	}

        // Before the service connects, this only disables the bar, if the bar is found.
        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onResume()
    {
    	super.onResume();

        // The list scroll saved by the system is applied once and then dropped.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);

    	super.onPause();

    	// The scroll position goes to preferences on every pause, so refreshList can return to it
    	// after a reload.
    	saveListPosition();
    	retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

		// On return, an expandable list is refreshed from the manager's status: EXPANDED triggers
		// a new expand, SAVED triggers a load with MAX_PLAYLIST_AGE_MILLIS, and any other status
		// does nothing.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();

			PlaylistStatus playlistStatus = Audio71036_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
			    loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
		}
    }

    final void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.SAVE",
                null, this, Audio71036_PlaylistManager.class);

        saveIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the list from its static holder, so it is stored before the SAVE
		// intent is sent.
		Audio71036_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    private void saveListPosition()
    {
        // Stores the first visible row and its top pixel offset; for example, row 12 scrolled 30
        // px past the top saves 12 and -30, which refreshList passes to setSelectionFromTop. With
        // no child view, the offset is 0.
        final int index = getListView().getFirstVisiblePosition();
        final View itemView = getListView().getChildAt(0);
        final int top = (itemView == null ? 0 : itemView.getTop());

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);

                if (playlist != null)
                {
                    edit.putString("playerState", playlist.getPlaybackState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

	final boolean isPlayingPlaylist()
	{
		// True only when both the service and the local playlist exist and the service's playlist
		// is the same playlist.
		return playerService != null && playlist != null &&
			playlist.isSamePlaylist(playerService.getPlaylist());
	}

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio71036_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only what was bound, and resets the flags so the next onStart binds again.
        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheAvailable = false;
        }

    	if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
    	}

    	if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
    	}

    	if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
    	}

		// The cached views are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

    	hideProgressIndicator();

        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onDestroy(this);

        super.onDestroy();

        // A running info lookup is cancelled and released.
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingInfoItem = null;
        playerService = null;

        // The drawables are detached from the background image before the reference to it is
        // dropped.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onBackPressed()
    {
    	LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls stub is inflated with NO_ID, so the inflated layout keeps its own id; if
        // inflation gives no view, the stub is hidden.
        final ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlViewStub != null)
        {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            controlViewStub.setInflatedId(View.NO_ID);

            View controlView = controlViewStub.inflate();
            if (controlView == null)
            {
                controlViewStub.setVisibility(View.GONE);
            }
            else
            {
                final TextView trackTitle = (TextView) controlView.findViewById(R.id.track_title);

                if (trackTitle != null)
                {
                	// An IllegalArgumentException from the parser is ignored, and the title keeps
                	// its default text colour.
                	try
                	{
                		trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                	}
                	catch (IllegalArgumentException e)
                	{
                	}
                }
            }
        }

        // Play, pause, prev, next and both indicator boxes all send their clicks to onClick.
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        	playButton.setOnClickListener(this);

        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        final View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        Analytics.init(this);

        if (themeStyle == -1)
        	themeStyle = ThemeHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ThemeHelper.configureActionBar(actionBar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "classic"));
        	ThemeHelper.applyTheme(this, actionBar, themeStyle);
        }

        ListView listView = getListView();
        // A long press on a row builds its menu in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio71036_background_image);
        
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
        	backgroundFrosting.setBackgroundColor(0x7f333333);

        // Whether a track info dialog was open or being prepared
        boolean trackInfoActive;

        // See if we're recreating an existing activity (e.g. after rotating the screen)
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending info lookup counts as active even if the info dialog itself was not
            // showing.
            trackInfoActive = (pendingInfoItem != null ? true : showingTrackInfo);

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title also sets statusText again, before any receiver compares it.
            if (statusText != null)
            	setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        needsSync = false;

        // While the manager is still busy, no new request is sent. A fresh start only works out
        // whether the list is expandable, a running expand shows the spinner, and the result later
        // arrives through the playlist receiver.
        if (Audio71036_PlaylistManager.isLoadingOrExpanding(this))
		{
	    	if (savedInstanceState == null)
	    	{
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio71036_track_types, R.array.Audio71036_track_files);

		        needRefreshAction = playlistExpandable;
	    	}
	    	
        	if (Audio71036_PlaylistManager.isExpanding(this))
        		showProgressIndicator();
		}
		else
		{
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio71036_track_types, R.array.Audio71036_track_files);

	        if (playlistExpandable)
	        {
		        needRefreshAction = true;

	        	// A normal start loads with the 24-hour age limit; when a track info dialog was
	        	// active, 0 is passed instead.
	        	if (!showingTrackInfo && !trackInfoActive)
                    loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
	        	else
                    loadPlaylist(0L);
	        }
	        else
	        {
			    // A list that cannot be expanded is built directly from the four resource arrays
			    // and shown at once, with no round trip to the manager.
			    playlist = new PlaylistBuilder(this).setFolder(PLAYLIST_NAME).setTracks(this,
			    		R.array.Audio71036_track_files, R.array.Audio71036_track_titles, R.array.Audio71036_track_descriptions,
			    		R.array.Audio71036_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).
			    		setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

	        	refreshList(listView);
	        }
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);

        ActivityHelper.setup(this);

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            rotation = disp.getRotation();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu item id holds the adapter position without the offset; onContextItemSelected
        // adds listOffset back.
        final int index = info.position + listOffset;

		// An index outside the playlist gets no menu entries at all.
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem selectedItem = playlist.getItem(index);

			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires hasTelephony.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);

		    if (notificationEnabled)
		        menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);

		    if (alarmEnabled)
		        menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);

		    if (shareEnabled)
		        menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
    }

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();

			if (id == R.id.play)
			{
				// Play hands the whole list to the service and starts at the list's current index,
				// or at 0 when there is no list.
				if (playerService != null)
				{
					playerService.setPlaylist(playlist);
		    		playerService.refresh();

		            final Intent playerIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

					playerIntent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playerIntent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);

					startService(playerIntent);

                    Analytics.trackEvent("Audio", "Play", "Audio71036");
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
				{
		            final Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());

				    startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
				{
		            final Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());

				    startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// If we're the player, then advance the service; otherwise,
				// advance the display
				if (isPlayingPlaylist())
				{
		            final Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());

					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// If we're the player, then advance the service; otherwise,
				// advance the display
				if (isPlayingPlaylist())
				{
		            final Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());

				    startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Shuffle toggles between the two modes and shows a toast naming the new state.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// at each step.
				final RepeatMode modeSetting = getRepeatMode();

				switch (modeSetting)
				{
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Each id is created here once and then reused; the content for each showing is filled in
        // by onPrepareDialog.
        switch (id)
        {
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            	dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new InfoOkListener(this))
                        .setOnCancelListener(new InfoCancelListener(this)).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new InfoCancelRunnable(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The fields are filled only while showingTrackInfo is set. Each optional field shows
            // its heading, divider and text when non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
            	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            	if (textView != null)
            	{
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        textView.setText(infoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
	            }

            	final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	final View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (infoArtist != null && infoArtist.length() > 0)
	            {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistTextView != null)
	            	{
	            		artistTextView.setText(infoArtist);
	                    artistTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

	            	if (artistTextView != null)
	            		artistTextView.setVisibility(View.GONE);
	            }

            	final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	final View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (infoAlbum != null && infoAlbum.length() > 0)
	            {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumTextView != null)
	            	{
	            		albumTextView.setText(infoAlbum);
	            		albumTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

	            	if (albumTextView != null)
	            		albumTextView.setVisibility(View.GONE);
	            }

            	final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            	final View yearLine = trackInfoView.findViewById(R.id.year_line);
	        	final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (infoYear != null && infoYear.length() > 0)
	            {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearTextView != null)
	            	{
	            		yearTextView.setText(infoYear);
	            		yearTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

	                if (yearTextView != null)
	                	yearTextView.setVisibility(View.GONE);
	            }

            	final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (infoShoutcast != null && infoShoutcast.length() > 0)
	            {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastTextView != null)
	            	{
	                    shoutcastTextView.setText(infoShoutcast);
	                    shoutcastTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

	                if (shoutcastTextView != null)
	                    shoutcastTextView.setVisibility(View.GONE);
	            }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            	final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (infoDescription != null && infoDescription.length() > 0)
	            {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionView != null)
	            	{
	                    descriptionView.setText(infoDescription);
	                    descriptionView.setVisibility(View.VISIBLE);

	                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                    // The scroll restore is posted, so it runs on the UI thread after this
	                    // preparation, once the text has been set.
	                    if (scrollView != null)
	                    	scrollView.post(new InfoScrollRunnable(this, scrollView));
	            	}
	            }
	            else
	            {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

	                if (descriptionView != null)
	                    descriptionView.setVisibility(View.GONE);
	            }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog starts the lookup for pendingInfoItem: RemoteInfoTask
            // for live streams, AssetInfoTask for packaged assets and UrlInfoTask otherwise. The
            // task is kept in infoLoadTask so that onDestroy can cancel it.
            if (pendingInfoItem != null)
            {
            	final AudioItem pendingItem = pendingInfoItem;

				if (pendingItem.getType().isLiveStream())
				{
					pendingInfoItem = pendingItem;
			        StreamInfoResultCallback infoTaskCallback = new StreamInfoResultCallback(this, pendingItem);
			        RemoteInfoTask infoLoader = new RemoteInfoTask(infoTaskCallback);
			        infoLoadTask = infoLoader;
			        infoLoader.execute(pendingItem.getUri());
				}
				else
				{
					pendingInfoItem = pendingItem;
			        InfoResultCallback infoTaskCallback = new InfoResultCallback(this, pendingItem);

			        if (pendingItem.isAsset())
	            	{
			        	AssetInfoTask assetLoadTask = new AssetInfoTask(infoTaskCallback);
			        	infoLoadTask = assetLoadTask;

						try
						{
							String filename = pendingItem.getUri();
							// While the playlist is loading again, as after a rotation, the screen's own folder is used.
							String baseDirectory = (playlist != null) ? playlist.getFolder() : PLAYLIST_NAME;

							// An asset path is the folder plus the item URI: folder F and URI t
							// give F/t, while an empty folder leaves the URI as it is.
							if (baseDirectory != null && !"".equals(baseDirectory))
								filename = baseDirectory + "/" + filename;

							assetLoadTask.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the lookup state is cleared and the
							// error is reported from a posted runnable instead of during dialog
							// preparation.
							e.printStackTrace();

							infoLoadTask = null;
			    			pendingInfoItem = null;

							if (handler != null)
							{
								handler.post(new PostErrorRunnable(this, pendingItem));
							}
				        }
	            	}
					else
					{
				        UrlInfoTask urlLoadTask = new UrlInfoTask(infoTaskCallback);
				        infoLoadTask = urlLoadTask;

				        urlLoadTask.execute(pendingItem.getUri());
		            }
				}
            }
            else
            {
                // With no item to look up, a runnable is posted to report it and the event is
                // logged.
                if (handler != null)
        			handler.post(new PostNoItemRunnable(this));

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == DIALOG_ABOUT)
        {
        	// The about dialog is refreshed each time it is shown.
        	AboutDialogs.refreshAboutDialog(dialog);
        }
    }
}
