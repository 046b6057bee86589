/*
 * Screen that lists one fixed playlist's tracks and controls AudioService playback of them. In
 * onCreate the playlist is either built directly from resource arrays or, when it is expandable,
 * loaded or expanded by Audio69723_PlaylistManager, whose broadcasts return the result through
 * Audio69723$PlaylistManagerReceiver. onStart binds the player and cache services and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so service code checks
 * playerService and cacheService for null. Commands reach the service as start intents. Shared
 * fields such as seekBar, statusText and progressTimer are written both here and by the receivers.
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
 * Activity that lists one playlist's tracks and drives AudioService through start intents and a
 * bound connection. Shuffle and repeat modes persist in the
 * "com.garvario.aghanisyria2016.AudioActivity" preferences. The list scroll position persists in this
 * activity's own preferences.
 */
@SuppressWarnings("deprecation")
public class Audio69723 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * null means it is not registered.
     */
    private Audio69723$PlaylistManagerReceiver playlistReceiver;
    private Audio69723$AudioServiceReceiver stateReceiver;
    /**
     * Package-private so the service receiver can reset it; onStop nulls it and updateSeekBar
     * looks it up again.
     */
    SeekBar seekBar;                    // Seekbar to show media time
    /**
     * Set from Playlist.isExpandable in onCreate and kept across rotation in the bundle; when
     * true, onStop saves the playlist and onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable; // Can the playlist be expanded
    /**
     * Read in onCreateOptionsMenu: when false the refresh item is removed from the menu and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;  // Whether the refresh action is shown
    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh item; until then
     * showRefreshProgress records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;   // The refresh MenuItem we start and stop progress on

    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from ThemeHelper, and it is
     * passed on to the theming and app-name calls.
     */
    int themeStyle = -1;                        // Style matching the theme
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();
    private PlayerType playerType = PlayerType.STREAM;

    // Track and album info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, written in onSaveInstanceState while the dialog
     * shows and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it to choose a task, and a value
     * restored in onCreate counts as an info dialog still in progress.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The task currently fetching track info; onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, saved across rotation; the receivers compare it with the
     * no-track string before clearing the title.
     */
    String statusText;
    private ImageView backgroundImage;
    
    // Playlist
    private static boolean isFirstRun = true;
    /**
     * Shared with the receivers: Audio69723$PlaylistManagerReceiver replaces it whenever loading
     * or expanding finishes.
     */
    Playlist playlist;                  // The playlist shown in the list
    /**
     * Set through cacheConnection; while it is null, the cache actions in the context menu fall
     * back to start intents for AudioCacheService where they have one.
     */
    AudioCacheService cacheService;
    /**
     * Read once by updatePlaylistView, which clears it after acting on it; onCreate resets it to
     * false.
     */
    boolean startPlaybackOnLoad;        // Whether to play the first track once the playlist is loaded
    AudioCacheStore cacheStore;
    
    // Player service
    AudioService playerService;
    /**
     * Looked up lazily by id; updatePlayPauseButtons always leaves exactly one of the two visible
     * when both exist.
     */
    private ImageButton playButton, pauseButton;    // Show one or the other, not both
    /**
     * One toast is reused, so quick shuffle or repeat taps replace the visible message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * These flags gate both the matching context-menu entries and the actions run when those
     * entries are chosen.
     */
    private boolean ringtoneEnabled = true;     // Setting ringtones enabled
    private boolean notificationEnabled = true; // Setting notification sounds enabled
    private boolean alarmEnabled = true;        // Setting alarm sounds enabled
    private boolean shareEnabled = true;        // Sharing file enabled
    private boolean shareVisible = true;        // Share button visible
    private TextView totalTimeView;             // Total time display
    TextView currentTimeView;                  // Current time display
    private TextView trackTitleView;            // Current track name display
    private BackgroundTask pendingTask;
    private Parcelable listState;               // Save state of list
    /**
     * Added to list-view positions to turn them into playlist indices, and subtracted when
     * scrolling to a playlist index.
     */
    private int listOffset;                     // Offset from beginning of dataset to beginning of list
    /**
     * Started by the service receiver only in the Paused state and stopped in Preparing, Playing
     * and Stopped.
     */
    ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnableAlt(this));
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * track-info failures are reported through it outside the dialog callback.
     */
    private final Handler mainHandler = new Handler();                  // Handler on the main thread

    /**
     * Posted on the seek bar by updateSeekBar one second after each refresh while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);
    
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;                    // Whether we are retaining configuration
    private int displayRotation = -1;                   // Rotation of display
    boolean serviceAvailable;
    /**
     * serviceBound tracks the live connection; bindRequested and cacheBindRequested stop onStart
     * from binding twice and tell onStop which connections to unbind.
     */
    boolean serviceBound = false;   // Whether we are connected to the service
    private boolean bindRequested = false;          // Whether we have requested binding
    private boolean cacheBindRequested = false;     // Whether we have requested the cache binding
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu replays
     * it, and the bundle keeps it across rotation.
     */
    private boolean progressWhenReady;

    private Audio69723$SetRingtoneReceiver ringtoneReceiver;

    boolean timeHidden = false;
    
    
    /**
     * Builds the listening-to text for one item. A titled item gets an artist, album and year
     * suffix and, when remote, its URI; an untitled item uses its URI alone. Example: title Song,
     * artist A, year 2010 and no album give Song (A, 2010). A null item or one with neither title
     * nor URI yields the template with an empty name. Used for the share intent and the share
     * context action.
     */
    private String describeTrack(AudioItem item)
    {
        String trackName = "";
        String albumName = null;
        String artistName = null;
        String yearName = null;
        
        if (item != null)
        {
            trackName = item.getTitle();
            // Without a title the URI is used as it is, and the artist, album, year and remote-URI
            // additions are all skipped.
            if ((trackName == null) || (trackName.length() <= 0))
            {
                String source = item.getUri();
                if ((source == null) || (source.length() <= 0))
                    trackName = "";
                else
                    trackName = item.getUri();
            }
            else
            {
                artistName = item.getArtist();
                albumName = item.getAlbum();
                yearName = item.getYear();
                boolean haveArtist = (artistName != null) && (artistName.length() > 0);
                boolean haveAlbum = (albumName != null) && (albumName.length() > 0);
                boolean haveYear = (yearName != null) && (yearName.length() > 0);
                // The suffix joins whichever of artist, album and year are present, in that order
                // and separated by commas; album B and year 1999 alone give (B, 1999).
                if (haveArtist || haveAlbum || haveYear)
                {
                    String trackInfo = "";
                    if (haveArtist)
                    {
                        trackInfo = artistName;
                        if (haveAlbum)
                        {
                            trackInfo += ", " + albumName;
                            if (haveYear)
                                trackInfo += ", " + yearName;
                        }
                        else if (haveYear)
                            trackInfo += ", " + yearName;
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            trackInfo = albumName;
                            if (haveYear)
                                trackInfo += ", " + yearName;
                        }
                        else if (haveYear)
                            trackInfo = yearName;
                    }
                    trackName += " (" + trackInfo + ")";
                }
                // Remote items get their URI appended after a space, so the text also names where
                // the track comes from.
                if (item.isRemote())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks the request and hands the work to SetRingtoneService, whose result comes back to
     * Audio69723$SetRingtoneReceiver as a broadcast. The checks run in order: external storage
     * mounted, playlist present, index valid, item not a live stream, and for the ringtone type
     * only, a phone-capable device. Each failure shows a long toast instead. ringtoneTypeName
     * throws for a type other than ringtone, notification or alarm, but only the live-stream and
     * no-storage messages call it.
     */
    private void setRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, 
                                ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", item);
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
        {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load Audio69723_playlist.json, passing maxAge through
     * unchanged: onCreate passes 24 hours normally and 0 while a track-info dialog is being
     * restored. The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * playlist receiver answers the latter by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.action.LOAD", null, this,
                Audio69723_PlaylistManager.class);
        intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69723_playlist.json");
        intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list: a PlaylistAdapter is created the first time, and
     * later calls swap the playlist into it. Then it restores the scroll position saved by
     * savePreferences. When startPlaybackOnLoad is set and the service is bound, it plays track 0
     * if the service is idle, or active on a different playlist. The flag is cleared either way,
     * so one load starts playback at most once. A null list view skips everything, including
     * clearing the flag.
     */
    void updatePlaylistView(ListView list)
    {
    	if (list != null)
    	{
    		if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69723));
            else
            {
                // The cast assumes the existing adapter is the PlaylistAdapter created in the
                // branch above.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView listView = getListView();
                // Uses the activity preferences written by savePreferences; with nothing saved,
                // both values default to 0, the top of the list.
                listView.setSelectionFromTop(index, top);
            }
            
            // Sync with player service
            if (startPlaybackOnLoad && (playlist != null) && (playerService != null))
            {
                boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isIdle()
                        || ((playerService.isActive()) && !matches))
                    playTrack(0);
                startPlaybackOnLoad = false;
            }
    	}
    }
    
    /**
     * Only SHUFFLE shows the on drawable; SEQUENTIAL and any other mode show shuffle off.
     */
    void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) 
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                   
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then refreshes
     * the indicator, stores the mode and optionally shows a toast. Switching to SHUFFLE always
     * reshuffles the local playlist. The service playlist is shuffled only when hasSameOrder
     * reports that its order differs from the local one, or when there is no local playlist.
     * Either playlist may be absent; the preference is written in every case.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (playerService != null)
            servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
            {
                boolean same = false;
                if (this.playlist != null)
                    same = servicePlaylist.hasSameOrder(this.playlist);
                if (!same)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // getPlaylistMode reads this preference first, so the stored value decides the mode after
        // a restart and for any screen that uses the same preferences name.
        SharedPreferences appPrefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefsEdit = appPrefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns
                // and any later getPlaylistMode call sees it.
                prefsEdit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }
    
    /**
     * Maps each repeat mode to its drawable; any mode not listed shows repeat off.
     */
    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service first, then the local playlist, the
     * indicator, the REPEAT_MODE preference and the optional toast. Either playlist side may be
     * missing; the preference is written regardless.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (playerService != null)
            playerService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        SharedPreferences appPrefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefsEdit = appPrefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause and hides play only when the caller reports playback and the service is playing
     * this screen's playlist; in every other case play is shown. So a service playing another
     * screen's playlist still leaves the play button here. Each button is looked up by id if not
     * yet cached, and a missing button is skipped.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        boolean selectionIsPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (selectionIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (selectionIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether the given source has a cached file
    boolean isCached(String uri)
    {
        // The short-circuit order keeps getFilePath from being called without a bound cache
        // service or with a null or empty uri.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Makes position the current index, hands the playlist to the service, turns off auto-resume
     * and starts the play action with that index. When not yet bound it also binds with the same
     * intent; when bound, updateSeekBar refreshes the controls at once. Nulling trackTitleView
     * makes the next updateSeekBar fetch the title from the service again. getListAdapter must
     * already be set, since the item lookup does not check it for null.
     */
    void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item is read only to confirm that the position holds a track; the service receives
        // the index, not the item.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if ((item != null) && (playerService != null))
        {
            playerService.setPlaylist(playlist);
            playerService.refresh();
            playerService.setAutoResume(false);
            // The action name comes from the bound service and the intent targets its concrete
            // class, so the command goes to the instance already bound.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            
            // Bind to the service unless already bound
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    // Hand a newly loaded playlist to the service, keeping the service's current track
    void syncWithService(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list. If the service has a playlist
        // that does not match this screen's and is not the same playlist as the new one, it
        // returns and the service keeps its own list. If it is the same playlist, the service's
        // current track is carried over. The service's own index is used when it still names its
        // current item; otherwise the item is searched in the new list, first by identity and then
        // by URI. Example: the index 3 no longer names the item, the item is found at 5, so 5
        // becomes current.
        if ((playerService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = playerService.getPlaylist();
            if (currentPlaylist != null)
            {
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(currentPlaylist.getItem(index), playerService.getCurrentItem()))
                    {
                        // See if the current item exists in the new list
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            // When the identity lookup finds nothing, the URI is tried; if both
                            // fail the index stays -1 and the new list's current index is left
                            // alone.
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.getUri());
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Runs whenever the service already had a playlist and the early return was not
                // taken, so the new list starts out with the service's playback state.
                newPlaylist.setPlaybackState(playerService.getState());
            }
            // The service receives the new list even when it had none before, and refresh follows
            // so it picks up the change.
            playerService.setPlaylist(newPlaylist);
            playerService.refresh();
        }
    }
    
    /**
     * Finds and caches the total-time view on first use; a layout without it is ignored.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }


    /**
     * Like setTotalTime, the view is cached after the first lookup; the receiver calls this on
     * state and position broadcasts.
     */
    void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * receivers' comparisons always see the last requested title.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }
        
    /**
     * Builds an empty playlist with this screen's folder and current modes and publishes it as the
     * manager's current playlist. It then asks the manager to fill it from the four track resource
     * arrays and save it to the JSON file afterwards. The manager answers with PLAYLIST_EXPANDED,
     * or with an ERROR broadcast whose status is ERROR_EXPANDING; both hide the refresh progress
     * shown here. If the builder returns null, the list is shown with whatever playlist the screen
     * already has.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio69723_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this).setFolder("Audio69723/playlist_491690_499528_69723")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName()).build();
        if (playlist != null)
        {
            Audio69723_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69723_track_files);
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69723_track_titles);
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio69723_track_descriptions);
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69723_track_types);
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69723_playlist.json");
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            
            // Show progress animation in action bar
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // Show playlist without expanding it
            ListView list = getListView();
            updatePlaylistView(list);
        }
    }
    
    /**
     * Reads the REPEAT_MODE preference, defaulting to OFF. valueOf either returns a mode or throws
     * for a stored name that is not a RepeatMode, so the playlist, service and OFF fallbacks run
     * only if getSharedPreferences returned null.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeStr); 
        }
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
    
    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE preference, defaulting to SEQUENTIAL; a
     * stored name that is not a PlaylistMode throws.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String modeStr = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(modeStr);
        }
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

    /**
     * Records the first visible row and its top edge. Example: row 12 scrolled 30 pixels up saves
     * 12 and -30, which updatePlaylistView hands to setSelectionFromTop to restore the exact
     * scroll. The playback state and current index are stored too when a playlist exists. Called
     * from onPause and before a refresh, so expanding the playlist does not return the list to the
     * top.
     */
    private void savePreferences()
    {
        // Store the current position of the list
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child views, so the offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();
        
        // Store the preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);
                if (playlist != null)
                {
                    edit.putString("playerState", playlist.getPlaybackState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());       // Store the current audio track index
                }
                edit.commit();
            }
        }
    }
    
    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * is the same one. The receivers and the prev and next buttons decide on this.
     */
    final boolean isPlayingPlaylist()
    {
        return ((playerService != null) && (playlist != null)
                && playlist.isSamePlaylist(playerService.getPlaylist()));
    }
    
    /**
     * The device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone, so the ringtone option stays available then.
     */
    private boolean isPhone()
    {
        // Get the telephone manager
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Builds the ACTION_SEND text from three sources in order. First comes the service's
     * now-playing text, plus the URI for a remote item, when the service is prepared. Next comes
     * describeTrack of the playlist's current item. Last comes listening-to with the app name. The
     * no-track placeholder is never shared as a track name. onCreateOptionsMenu builds this once
     * for the share provider, while the share menu item builds a new one on each tap.
     */
    private Intent createShareIntent()
    {
        String shareTrackName = "";
        if ((playerService != null) && playerService.isPrepared())
        {
            String trackName = playerService.getNowPlayingText();
            if ((trackName != null) && (trackName.length() > 0)
                    && !trackName.equals(getString(R.string.no_track)))
            {
                shareTrackName = getString(R.string.listening_to, trackName);
            }
            AudioItem item = playerService.getCurrentItem();
            if ((item != null) && item.isRemote())
            {
                if (shareTrackName.length() > 0)
                    shareTrackName += " ";
                shareTrackName += item.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            // Not currently playing, but we have the track already from the playlist
            AudioItem item = playlist.getCurrentItem();
            shareTrackName = describeTrack(item);
        }

        // If we did not find a track name above, just use the name of the app
        if (shareTrackName.length() == 0)
        {
            shareTrackName = getString(R.string.listening_to,
                ThemeHelper.getAppName(this, themeStyle));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareTrackName);
        return intent;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; if the menu has not been built
     * yet, progressWhenReady defers the request to onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }
    
    /**
     * Also clears progressWhenReady, so a deferred request is cancelled along with any visible
     * progress.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, time labels, title and play and pause buttons from the service. The
     * bar is enabled only while the service plays this screen's playlist, and before the track is
     * prepared its progress is just set to 0. A position or duration of -1 shows 0:00. While the
     * service is playing, progressRunnable is posted one second later. A new seek-bar listener is
     * attached on every call.
     */
    final void updateSeekBar()
    {
        // Always looked up again, because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((playerService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (playerService.isPrepared())
                {
                    seekBar.setMax(playerService.getDuration());
                    // The title is fetched only when its view reference was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null)
                        setTrackTitle(playerService.getNowPlayingText());
                    int position = playerService.getPosition();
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
                    int duration = playerService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new PlayerSeekBarListenerAlt(this));
                updatePlayPauseButtons(playerService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write Audio69723_playlist.json;
     * completion comes back as PLAYLIST_SAVED, which the playlist receiver ignores.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.action.SAVE", null, this,
                Audio69723_PlaylistManager.class);
        intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69723_playlist.json");
        Audio69723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed()
    {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Routes button taps. Play hands this screen's playlist back to the service and plays from its
     * current index, which can move the service off another screen's playlist; pause and stop go
     * straight to the service. Prev and next use the service only while it plays this playlist;
     * otherwise they just move the local cursor and redraw the list without starting playback. The
     * shuffle box toggles between two modes, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (playerService != null)
                {
                    playerService.setPlaylist(playlist);
                    playerService.refresh();
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // With no playlist the index sent is 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", index);
                    intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio69723");
                }
            }
            else if (id == R.id.pause)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                PlaylistMode mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (mode == PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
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
     * The menu item id carries the list position and the group id picks the action; listOffset
     * turns the position into a playlist index. Pause, stop and restart act on the service only
     * when it plays this playlist and the row is its current track. Items with id -1, and groups
     * not listed, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;

        int position = item.getItemId();
        if (position != -1)
        { 
            position += listOffset;
            switch (item.getGroupId())
            {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            
                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            
                case MENU_GROUP_SHARE:
                    // The shared text describes the chosen row, not the track now playing, and
                    // falls back to the app name when the description is empty.
                    if (shareEnabled)
                    {
                    	Intent shareIntent = null;
                    	if (playlist != null)
                    	{
                    		AudioItem audioItem = playlist.getItem(position);
                    		if (audioItem != null)
                    		{
                    			String shareTrackName = describeTrack(audioItem);
                    			if (shareTrackName.length() == 0)
                    				shareTrackName = getString(R.string.listening_to,
                    				        ThemeHelper.getAppName(this, themeStyle));
                    			shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrackName);
                    		}
                    		else 
                    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    	}
                    	else 
                    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    	if (shareIntent != null)
                    		startActivity(shareIntent);
                    }
                    break;
                
                case MENU_GROUP_TRACK_INFO:
                	if (playlist != null)
                	{
                		AudioItem audioItem = playlist.getItem(position);
                		if (audioItem != null)
                		{
                			audioItem.getType().isLiveStream();
                			// trackInfoItem must be set before showDialog, because onPrepareDialog
                			// reads it to choose and start the info task.
                			trackInfoItem = audioItem;
                			showDialog(DIALOG_TRACK_INFO_PROGRESS);
                		}
                	}
                	break;

                case MENU_GROUP_START_BUFFERING:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that cannot be cached are skipped silently.
                        // Without a bound cache service, the same download is requested by start
                        // intent, with AUTOPLAY false here and true for cache-and-play.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(audioItem.getUri(), false, false);
                            else
                            {
                                Intent intent = new Intent(
                                        "com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                case MENU_GROUP_PLAY_TRACK:
                    // Both play groups start the chosen track in the same way as a tap on the row.
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio69723");
                    break;

                case MENU_GROUP_PLAY_SELECTED:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio69723");
                    break;

                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(audioItem.getUri(), false, true);
                            else
                            {
                                Intent intent = new Intent(
                                        "com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio69723");
                        }
                    }
                    break;

                case MENU_GROUP_PAUSE:
                    if ((playerService != null) && (playlist != null))
                    {
                        // Pause applies only when this row is the service's current track in this
                        // playlist; any other row does nothing.
                        boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
                        if (matches && playlist.isCurrentIndex(position))
                        {
                            playerService.refresh();
                            playerService.setAutoResume(false);
                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                
                case MENU_GROUP_STOP:
                    if ((playerService != null) && (playlist != null))
                    {
                        boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
                        if (matches && playlist.isCurrentIndex(position))
                        {
                            playerService.refresh();
                            playerService.setAutoResume(false);
                            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                
                // Restart on the playing row seeks it to 0 and also clears its cached progress
                // when the cache service is bound. On any other row, only the cached progress is
                // reset, and only with a bound cache service. The list is redrawn whenever either
                // happened.
                case MENU_GROUP_RESTART:
                    if ((playerService != null) && (playlist != null))
                    {
                        boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
                        boolean refresh = false;
                        if (matches && playlist.isCurrentIndex(position))
                        {
                            playerService.refresh();
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                
                case MENU_GROUP_CANCEL_DOWNLOAD:
                	// Cancelling needs a bound cache service; unlike download and delete, there is
                	// no start-intent fallback.
                	if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.getUri());
                    }
                    break;

                // Deletes the cached copy through the service or, while it is unbound, through a
                // DELETE start intent; the playlist itself is not changed.
                case MENU_GROUP_REMOVE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteItem(audioItem.getUri());
                            else
                            {
                                Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }

                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }
    
    /**
     * Builds the view and controls, applies the theme, and restores the dialog, title and refresh
     * state from the bundle. The playlist then comes one of three ways: loaded from storage if it
     * is expandable, built directly from resources if not, or left to a load or expansion already
     * running in the manager. A running operation reports through the playlist receiver registered
     * in onStart. Binding to the services and registering receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set content view
        setContentView(R.layout.audio_list);

        // Inflate view stub for music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
            else
            {
                // Set text color of track title
                TextView trackTitleText = (TextView)v.findViewById(R.id.track_title);
                if (trackTitleText != null)
                {
                    // A color string that fails to parse just leaves the layout's default text
                    // color.
                    String colorStr = "#bebebe";
                    try
                    {
                        int color = ColorParser.parseColor(colorStr);
                        trackTitleText.setTextColor(color);
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }
        
        // Assign listener to play and pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        // Assign listener to next and previous buttons
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);

        // Assign listeners to shuffle and repeat indicator boxes
        View v = findViewById(R.id.indicator_shuffle_box);
        if (v != null)
            v.setOnClickListener(this);
        v = findViewById(R.id.indicator_repeat_box);
        if (v != null)
            v.setOnClickListener(this);
        
        Analytics.init(this);
        
        // Set our theme
        if (themeStyle == -1)
            themeStyle = ThemeHelper.getThemeId(this);

        // Set action bar styling
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.configureActionBar(actionBar, false, homeAsUpChecker.shouldUseHomeAsUp(this, "classic"));
            ThemeHelper.applyTheme(this, actionBar, themeStyle);
        }

        // Get the list view
        ListView listView = getListView();

        // Show a context menu for the list
        registerForContextMenu(listView);

        // Load the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio69723_background_image);

        v = findViewById(R.id.background_frosting);
        if (v != null)
            v.setBackgroundColor(0x7f333333);
        
        // Restore saved state
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // showingTrackInfo means the info dialog had its data; a pending trackInfoItem also
            // counts as showing, which sets the max age chosen below to 0.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            
            // Load track info variables used in track info dialog
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                isShowingTrackInfo = true;
            else
                isShowingTrackInfo = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
           
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            
            // See if we should start showing progress after the options menu is created
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared here, so a recreated activity does not start playback when the list loads.
        startPlaybackOnLoad = false;
        // A load or expansion already in progress, as after a rotation, is not started again; the
        // else branch only restores the refresh state.
        if (!Audio69723_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio69723_track_types, R.array.Audio69723_track_files);
            if (playlistExpandable)
            {
                // Show "refresh" menu item to user
                needRefreshAction = true;
                
                // Load the saved playlist
                long maxAge = ((!showingTrackInfo && !isShowingTrackInfo) ? AGE_NEW_PLAYLIST : 0);
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the static playlist from the resources
                playlist = new PlaylistBuilder(this).setFolder("Audio69723/playlist_491690_499528_69723")
                    .setTracks(this, R.array.Audio69723_track_files, R.array.Audio69723_track_titles, 
                          R.array.Audio69723_track_descriptions, R.array.Audio69723_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(this.getClass().getName()).build();

                updatePlaylistView(listView);
            }
        }
        else
        {
            // We've already started loading or expanding the playlist and will 
            // receive an event when that operation completes
            if (savedInstanceState == null)
            {
                // Without a bundle these flags were not restored, so they are recomputed from the
                // resource arrays.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio69723_track_types, R.array.Audio69723_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A recreated activity shows the spinner again while an expansion is still running.
            if (Audio69723_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Use the volume buttons to set the audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onCreate(this);
        
        ActivityHelper.setup(this);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Each entry's item id is the adapter position and its group id the action, read back in
     * onContextItemSelected after listOffset is added. The header shows the track title, and the
     * track-info entry is added only when the item exists; the ringtone entry also needs isPhone.
     * An invalid index adds no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu was opened from the list view registered in onCreate.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = adapterInfo.position;
        index += listOffset;
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(MENU_GROUP_TRACK_INFO, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled)
            {
                if (isPhone())
                    menu.add(MENU_GROUP_RINGTONE, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Creates the about, track-info and progress dialogs by id. The info dialog's inflated view is
     * kept in trackInfoView so onPrepareDialog can fill it each time it is shown. The progress
     * dialog gets CancelTrackInfoListenerAlt as its cancel listener.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
           
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogClickFlagListenerAlt(this))
                  .setOnCancelListener(new DialogCancelFlagListenerAlt(this));
                dialog = builder.create();
                break;
                
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new CancelTrackInfoListenerAlt(this));
            }
             break;
        }
        return dialog;
    }
    
    /**
     * Inflates the menu, gives the share provider an intent built now, and keeps or removes the
     * refresh item. When a refresh began before the menu existed, progressWhenReady makes the
     * progress view appear here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Initialize the share action provider
                ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
                if (sap != null)
                {
                    // The share provider keeps its ranking of chosen targets in a file with this
                    // name.
                    sap.setShareHistoryFileName("share_history.xml");
                    sap.setShareIntent(createShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        // Set menu item styling to match current theme
        ThemeHelper.addMenuItems(inflater, menu);

        // Show or hide refresh item, and show progress if it's in progress
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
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
     * Cancels any info task and drops the service, track and background-image references so they
     * are not held after destruction.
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
		playerService = null;
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
	}

    /**
     * A tap plays the tapped row; an index below zero after adding the offset is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = position + listOffset;
        if (index >= 0)
        {
            playTrack(index);
    		Analytics.trackEvent("Audio", "Play", "Audio69723");
        }
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Handles the menu items here, then lets ThemeHelper try any unhandled item, then the
     * superclass. The shuffle items leave handled false, so after changing the mode they still
     * reach ThemeHelper and the superclass. The repeat items do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.stop:
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            
            case R.id.refresh:
                savePreferences();          // Need to save position of list or we'll be returned to the top
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio69723");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            
            case R.id.share:
                startActivity(createShareIntent());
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
                if (playlist != null)
                {
                    // Only while the service plays this playlist is its current item located in
                    // the list and scrolled to; the inner break skips the no-current-track toast
                    // below.
                    int index = isPlayingPlaylist() ? playlist.indexOf(playerService.getCurrentItem()) : -1;
                    if (index != -1)
                    {
                        getListView().setSelection(index - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Give ThemeHelper an opportunity to handle menu selections
       	if (!handled)
            handled = ThemeHelper.handleMenuItem(this, item);
        
        // Return true to let menu know we've handled the event
        return ((handled) || super.onOptionsItemSelected(item));
    }
    
    /**
     * Saves the list position and playback info each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }
    
    /**
     * For the info dialog, fills in the title and shows artist, album, year, shoutcast and
     * description, each with its heading and divider only when it has text. For the progress
     * dialog, starts the fetch. Live streams use RemoteInfoTask, bundled assets use AssetInfoTask
     * on a file opened from the playlist folder, and anything else uses UrlInfoTask. A missing
     * asset or a missing item is reported through mainHandler instead of inside this callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The fields are filled only once showingTrackInfo says the info has arrived.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                            tv.setText(getString(R.string.track_has_no_title));
                        else
                            tv.setText(trackInfoTitle);
                    }
                    
                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Album name
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                   
                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            
                            final ScrollView sc = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sc != null)
                                sc.post(new ScrollToEndRunnableAlt(this, sc));
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
            	if (item.getType().isLiveStream())
            	{
                    trackInfoItem = item;
                    StreamInfoListener listener = new StreamInfoListener(this, item);
                	RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { item.getUri() });
				}
            	else
            	{
            		trackInfoItem = item;
                    PlayerTrackInfoListenerAlt listener = new PlayerTrackInfoListenerAlt(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try
                        {
                            String filename = item.getUri();
                            // While the playlist is loading again, as after a rotation, the screen's own folder is used.
                            String folder = (playlist != null) ? playlist.getFolder() : "Audio69723/playlist_491690_499528_69723";
                            // Example: folder X and URI a.mp3 open asset X/a.mp3; a null or empty
                            // folder opens the URI unchanged.
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
                        }
                        catch (IOException e)
                        {
                            // A failed open clears the task and item and reports the error
                            // asynchronously.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new TrackInfoErrorRunnableAlt(this, item));
                        }
                    }
                    else
                    {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        infoTask = urlInfoTask;
                        urlInfoTask.execute(new String[] { item.getUri() });
                    }
                }
            }
            else
            {
                if (mainHandler != null)
                    mainHandler.post(new TrackInfoToastRunnableAlt(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == DIALOG_ABOUT)
        {
        	AboutDialogs.refreshAboutDialog(dialog);
        }
    }
    
    /**
     * Checks the submenu radio items to match the stored modes each time the menu is shown; any
     * mode other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle on/off button to match the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                PlaylistMode mode = getPlaylistMode();
                int menuItemId;
                if (mode == PlaylistMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;
                item = submenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Set the repeat mode radio button to match the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int buttonId;
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        buttonId = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK:
                        buttonId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        buttonId = R.id.repeat_mode_all;
                        break;
                        
                    default:
                        buttonId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(buttonId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Acts only for expandable playlists and reacts to what the manager recorded while this screen
     * was stopped. EXPANDED runs expandPlaylist again. SAVED reloads the stored playlist with the
     * 24-hour max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            LifecycleTracker.onRestart();
            
            PlaylistStatus status = Audio69723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // We expanded the playlist while we were stopped
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(AGE_NEW_PLAYLIST);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list once and then clears it.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;  // Prevent running twice
        }
        LifecycleTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, track-info state, refresh flags and title. The info dialog's scroll
     * offset is read from its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the instance state
        super.onSaveInstanceState(savedInstanceState);
        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // Saved only while info is being fetched; onCreate treats its presence as an info dialog
        // in progress.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }
    
    /**
     * Binds to AudioService and AudioCacheService and registers the state, ringtone and playlist
     * receivers. Each step is guarded so a repeated onStart does nothing twice, and onStop undoes
     * all of it. updateSeekBar then refreshes the controls, but binding completes later, so
     * playerService may still be null at this point.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleTracker.onStart(this);
        
        ThemeHelper.updateActionBar(getSupportActionBar(), themeStyle);

        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the player service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries player type 0, the same value the play button sends.
            Intent intent = new Intent("com.garvario.aghanisyria2016.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which loads this screen's cache file once connected
        if (!cacheBindRequested)
        {
            Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService returns whether binding began; false leaves the flag clear, so the next
            // onStart tries again and onStop does not unbind.
            cacheBindRequested = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register receivers unless already registered
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
            filter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new Audio69723$AudioServiceReceiver(this);
            if (stateReceiver != null)
                registerReceiver(stateReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter notificationFilter = new IntentFilter("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
            notificationFilter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio69723$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, notificationFilter);
        }

        if (playlistReceiver == null)
        {
        	IntentFilter playlistLoadedFilter = 
                new IntentFilter("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	playlistLoadedFilter.addAction("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.garvario.aghanisyria2016.Audio69723.PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio69723$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            	registerReceiver(playlistReceiver, playlistLoadedFilter);
        }
        updateSeekBar();
        
        Analytics.startSession(this, "Audio");
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the pending task, unbinds both services, unregisters all receivers, and drops cached
     * views, so onStart and updateSeekBar start fresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio69723_PlaylistManager.isSavingOrExpanding(this))
        {
            // Store playlist to internal storage before we leave foreground
            savePlaylist();
        }
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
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
            serviceAvailable = false;
        }
        if (stateReceiver != null)
        {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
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
        // Nulled view references force new lookups after the activity starts again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    private static final int DIALOG_ABOUT = 0;
    /**
     * DIALOG_TRACK_INFO_PROGRESS starts the info fetch in onPrepareDialog, and DIALOG_TRACK_INFO
     * shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Group IDs for menu commands in context menu
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Values must stay distinct, since onContextItemSelected dispatches on them.
     */
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_START_BUFFERING = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_SELECTED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_REMOVE = 19;
    
    /**
     * The max age passed for a fresh load: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long AGE_NEW_PLAYLIST = 86400000L;          // 24 hours

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one on only one side loses
     * that value across recreation.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

}
