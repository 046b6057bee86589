/*
 * Runs a list screen for one fixed audio playlist. It shows the playlist in a PlaylistAdapter list
 * and controls playback through a bound AudioService and downloads through a bound
 * AudioCacheService. Expandable playlists are loaded from a JSON file, or expanded from resource
 * arrays, by Audio69980_PlaylistManager, and the results come back through
 * PlaylistManagerReceiver. Other playlists are built directly in onCreate. Playback commands go
 * out as startService intents, and service state returns as broadcasts that AudioServiceReceiver
 * turns into calls on the package-private UI helpers here. onStart binds both services and
 * registers three receivers; onStop undoes this and saves the playlist.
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
 * Also the click listener for the play, pause, prev, next, shuffle and repeat controls wired up in
 * onCreate.
 */
public class Audio69980 extends SherlockListActivity implements
                                                     View.OnClickListener {
    /**
     * SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE. List scroll position goes
     * to getPreferences instead, which is a separate file per activity.
     */
    private static final String    PREFS_NAME = "com.garvario.aghanisyria2016.AudioActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one loses
     * that value when the activity is recreated.
     */
    private static final String    SHOWING_TRACK_INFO            = "ShowingTrackInfo";
    private static final String    GETTING_TRACK_INFO            = "GettingTrackInfo";
    private static final String    TRACK_INFO_TITLE              = "TrackInfoTitle";
    private static final String    TRACK_INFO_ALBUM              = "TrackInfoAlbum";
    private static final String    TRACK_INFO_ARTIST             = "TrackInfoArtist";
    private static final String    TRACK_INFO_YEAR               = "TrackInfoYear";
    private static final String    TRACK_INFO_SHOUTCAST          = "TrackInfoShoutcast";
    private static final String    TRACK_INFO_DESCRIPTION        = "TrackInfoDescription";
    private static final String    TRACK_INFO_SCROLL_Y           = "TrackInfoScrollY";
    private static final String    START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String    NEED_REFRESH_ACTION           = "NeedRefreshAction";
    private static final String    PLAYLIST_IS_EXPANDABLE        = "PlaylistIsExpandable";
    private static final String    STATUS_TEXT                   = "StatusText";

    private static boolean firstRun = true;

    /**
     * Shared by all instances. onCreate asks it whether the action bar should show home-as-up.
     */
    private static HomeAsUpChecker homeAsUpChecker = new HomeAsUpChecker();
    /**
     * -1 means the theme is not yet resolved; onCreate asks ThemeHelper only in that case.
     */
    int  themeId = -1;

    /**
     * The item whose info the progress dialog (id 3) is fetching. onPrepareDialog reads it, and
     * onSaveInstanceState keeps it across recreation.
     */
    AudioItem   gettingTrackInfo;
    /**
     * Set while the track info dialog (id 2) is showing. onPrepareDialog fills the dialog only
     * when it is true, and onCreate treats it as a sign the playlist was loaded before.
     */
    boolean     showingTrackInfo;
    private View        trackInfoView;
    /**
     * Text for the info dialog's sections. onPrepareDialog hides each section whose value is null
     * or empty.
     */
    String      trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String      trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is read from the live scroll view in
     * onSaveInstanceState and restored through the bundle.
     */
    int         trackInfoScrollY;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private Audio69980$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio69980$AudioServiceReceiver    audioServiceReceiver;
    private Audio69980$SetRingtoneReceiver     setRingtoneReceiver;

    /**
     * Lazily looked-up views. refreshSeekBar treats a null trackTitleView as the cue to reload the
     * title from the service, which is why playTrack and onStop clear it.
     */
    private TextView       trackTitleView;
    TextView       currentTimeView;
    private TextView       totalTimeView;
    SeekBar        seekBar;
    private ImageView      backgroundImage;
    private ImageButton    playButton;
    private ImageButton    pauseButton;
    /**
     * The action-bar refresh item. It is set in onCreateOptionsMenu only when needRefreshAction is
     * set; while it is null, spinner requests are deferred through startProgressWhenReady.
     */
    private MenuItem       refreshMenuItem;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    ProgressTimer podcastTimer;

    /**
     * The list this screen shows. The service may hold a different Playlist object, so comparisons
     * use isSamePlaylist rather than identity.
     */
    Playlist         playlist;
    AudioService     audioService;
    AudioCacheService    audioCacheService;

    /**
     * Checked by playTrack and onStart to avoid a second bind to the audio service; onStop resets
     * it.
     */
    boolean        serviceConnected = false;
    boolean        cacheServiceBound;
    /**
     * Set whenever a bind to the audio service is requested and cleared only in onStop, which
     * unbinds whenever it is set. onStart binds again only when neither this flag nor
     * serviceConnected is set.
     */
    private boolean        bindingInProgress = false;
    /**
     * Holds bindService's return value. A failed bind is therefore retried at the next onStart,
     * and onStop unbinds only after a successful request.
     */
    private boolean        cacheBindRequested = false;
    TrackInfoTask trackInfoLoader;
    private BackgroundTask cacheTask;

    /**
     * Whether the track resources need expansion by the playlist manager. It decides between
     * loading and building in onCreate, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * A spinner request made before the refresh menu item existed; onCreateOptionsMenu honours it.
     */
    private boolean startProgressWhenReady;

    /**
     * When set, the next refreshList that has both a playlist and a service may start track 0, and
     * then clears it.
     */
    boolean pendingInitialSync;
    private boolean retainingInstance;

    /**
     * Switches for the context-menu entries. The context handlers check them again, so turning one
     * off also blocks that action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    boolean blinkShowsTime = false;

    /**
     * One Toast is reused, so rapid mode changes replace the shown message instead of queuing a
     * new toast for each click.
     */
    private Toast toast = null;

    /**
     * Added to adapter positions to get playlist indexes, and subtracted to turn a playlist index
     * back into a list row.
     */
    private int listOffset;

    private int rotation = -1;

    /**
     * List view state held between onRestoreInstanceState and the next onResume, which applies it
     * once and clears it.
     */
    private Parcelable listState;

    /**
     * Created with the activity, so runnables posted from onPrepareDialog run on the main thread
     * after that method returns.
     */
    private final Handler handler = new Handler();
    /**
     * Each connection object is created once per activity, so the same instance is passed to
     * bindService and later to unbindService.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection5(this);

    /**
     * Toggles the current-time view while playback is paused; startBlinking starts it and
     * stopBlinking stops it.
     */
    ProgressTimer blinkTimer = new ProgressTimer(new ToggleVisibilityTask(this));
    /**
     * Posted on the seek bar one second after refreshSeekBar when the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdateTask(this);

    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, so it can
     * be saved to the bundle and compared with no_track.
     */
    String statusText;

    /**
     * Builds the share text for an item. The title is followed by whichever of artist, album and
     * year are non-empty, in parentheses and separated by commas. For example, title T, artist R,
     * no album and year Y gives "T (R, Y)". An untitled item falls back to its URI alone, or to an
     * empty string when it has none. A null item gives an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String info;

        if (audioItem != null) {
            info = audioItem.getTitle();
            if (info != null && info.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();

                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of the three fields is non-empty,
                // so a bare title stays as it is.
                if (addArtist || addAlbum || addYear) {
                    info += " (";
                    if (addArtist) {
                        info += artist;
                        if (addAlbum) {
                            info += ", " + album;
                        }
                        if (addYear) {
                            info += ", " + year;
                        }
                    } else if (addAlbum) {
                        info += album;
                        if (addYear) {
                            info += ", " + year;
                        }
                    } else if (addYear) {
                        info += year;
                    }
                    info += ")";
                }

                // Remote items also carry their URL after the description, separated by one
                // space.
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.getUri();
                }
            } else {
                String url = audioItem.getUri();
                if (url != null && url.length() > 0) {
                    info = audioItem.getUri();
                } else {
                    info = "";
                }
            }
        } else {
            info = "";
        }

        // The text is passed into the listening_to string resource as its format argument.
        return getString(R.string.listening_to, info);
    }

    /**
     * Asks SetRingtoneService to install the item at position as the ringtone, notification or
     * alarm sound given by type. The result comes back as a broadcast that SetRingtoneReceiver
     * shows as a toast. Each refusal shows its own toast: no mounted external storage, no
     * playlist, an invalid index, a live stream, or a ringtone on a device without telephony.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The item and its playlist folder travel as extras, so the service gets
                        // everything it needs without reading the activity's state.
                        ringtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.AUDIO_FOLDER",
                                                playlist.getFolder());
                        ringtoneIntent.putExtra("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis through as
     * MAX_AGE_MILLISECS. onCreate passes 0 when track-info state was restored and 86400000
     * otherwise; onRestart passes 86400000. The outcome arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.action.LOAD",
                      null, this, Audio69980_PlaylistManager.class);

        load.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69980_playlist.json");
        load.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(load);
    }

    /**
     * Creates the PlaylistAdapter on the first call and otherwise hands the existing adapter the
     * current playlist. It then restores the saved scroll position and, when pendingInitialSync is
     * set, synchronises once with the service. A null list view does nothing.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio69980);
                setListAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Reads the per-activity preferences that saveListPosition writes. The defaults of 0
            // and 0 put the first row at the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                ListView list = getListView();
                list.setSelectionFromTop(listIndex, listTop);
            }

            // Example: if the service reports isActive, or is paused on a different list, track 0
            // of this list is played; if it is paused on this same list, it is left alone. The
            // flag is cleared in both cases, so this runs at most once per setting.
            if (pendingInitialSync && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingInitialSync = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other mode show "off". A missing
     * indicator view is skipped.
     */
    private void updateShuffleIndicator(PlaylistMode playOrder) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a play order to the activity's list and to the service's list, shuffling both for
     * SHUFFLE. It then updates the indicator, stores the order under PLAYLIST_MODE and toasts
     * message when it is non-empty. onClick passes a confirmation message; the options menu passes
     * null and gets no toast.
     */
    private void setPlaylistMode(PlaylistMode playOrder, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(playOrder);
            if (playOrder == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playOrder);
            if (playOrder == PlaylistMode.SHUFFLE) {
                // The activity's list was already shuffled above. The service's list is shuffled
                // again only when hasSameOrder says it is in another order, or when the activity
                // has none.
                boolean differentList = true;

                if (playlist != null) {
                    differentList = !servicePlaylist.hasSameOrder(playlist);
                }

                if (differentList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator shows the requested order even when neither list exists yet.
        updateShuffleIndicator(playOrder);

        // The stored name is read back by getPlaylistMode through PlaylistMode.valueOf, so it must
        // stay an exact enum constant name.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS get their own icons; OFF and any other mode show the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Follows the same flow as setPlaylistMode for the repeat mode: service, then the activity's
     * list, then the indicator, the REPEAT_MODE preference and an optional toast. Unlike shuffle,
     * the mode goes to the service itself rather than to the service's playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // name() is stored because getRepeatMode reads it back through RepeatMode.valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the short toast lazily and then reuses it by replacing its text. A null or empty
     * message shows nothing.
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
     * Play and pause are shown one at a time. Pause appears only when isPlaying is true and the
     * service is playing this screen's list, so a service busy with another list leaves Play
     * visible. The buttons are looked up lazily because the controls come from a ViewStub.
     */
    void updatePlayButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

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
     * Starts the track at playlist index index. It marks that index current, hands this playlist
     * to the service and sends the play action with TRACK_INDEX. If the service is not connected
     * yet, the same intent is also used to bind; otherwise the seek bar is refreshed at once.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the list adapter, so the adapter must already be set, and index
        // must be a valid adapter position.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next refreshSeekBar reloads the title from the service's now-playing
            // text.
            trackTitleView = null;

            if (! serviceConnected) {
                // Setting bindingInProgress makes onStop unbind this connection, and it stops
                // onStart from binding a second time.
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // If the service's list is neither the activity's list nor the same playlist as
                // the new one, the service keeps its own list and nothing is handed over.
                if (! currentPlaylist.matches(playlist)) {
                    if (! currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    } else {
                        // The service list's index is kept if its item is still the service's
                        // current item. Otherwise the service's item is searched for in the new
                        // list, first with indexOf and then by URI. Example: the service plays X,
                        // which sits at index 2 of the new list, so the new list's index becomes
                        // 2. An index of -1 or an invalid index leaves the new list's index
                        // unchanged.
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        boolean match = false;

                        if (currentIndex != -1) {
                            AudioItem oldItem = currentPlaylist.getItem(currentIndex);
                            AudioItem serviceItem  = audioService.getCurrentItem();
                            match = AudioItem.isSameItem(oldItem, serviceItem);
                        }

                        if (! match) {
                            AudioItem serviceItem  = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                currentIndex = newPlaylist.indexOf(serviceItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(serviceItem.getUri());
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                }

                // This runs both when the service's list matches this screen's list and when it is
                // the same playlist. The new list takes the service's playback state so the row
                // indicators agree with it.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // This is also reached when the service had no playlist; the service then adopts the
            // new list without any index or state being copied.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so setRingtone's callers must pass one of the three types.
     */
    private String typeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    final void setTrackTitle(String title) {
        // statusText is set before the view lookup, so it stays current even when the title view
        // is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist with the stored modes and publishes it as the manager's current
     * playlist. It then asks the manager to fill that playlist from the four resource arrays and
     * save it under the JSON file name; the result comes back as PLAYLIST_EXPANDED. If the builder
     * returns null, a toast is shown and the list is redrawn with the existing playlist.
     */
    final void expandPlaylist() {
        Context appContext = getApplicationContext();

        Intent expand = new Intent("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.action.EXPAND", null,
                             appContext, Audio69980_PlaylistManager.class);

        // The folder must match the one onCreate uses, because asset paths in onPrepareDialog are
        // built from playlist.getFolder().
        Playlist newPlaylist = new PlaylistBuilder(this)
            .setFolder("Audio69980/playlist_491690_499528_69980")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();

        if (newPlaylist != null) {
            // This is the static slot that PlaylistManagerReceiver later reads with
            // getCurrentPlaylist.
            Audio69980_PlaylistManager.setCurrentPlaylist(newPlaylist);

            expand.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio69980_track_files);
            expand.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio69980_track_titles);
            expand.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio69980_track_descriptions);
            expand.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio69980_track_types);

            expand.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69980_playlist.json");
            expand.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expand);
            // The spinner shows now if the refresh item exists, or is deferred until
            // onCreateOptionsMenu.
            showExpandProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                           Toast.LENGTH_LONG).show();

            refreshList(getListView());
        }
    }

    /**
     * Reads REPEAT_MODE from the activity's preferences file, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode name.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                         prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL. It is called by
     * onClick, onPrepareOptionsMenu, refreshIndicators and both playlist builders, so the stored
     * value is the source of truth for the order.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playOrder = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            playOrder = PlaylistMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playOrder = audioService.getPlaylistMode();
            } else {
                playOrder = PlaylistMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Saves the first visible row and its pixel offset so refreshList can restore the exact
     * scroll. For example, row 12 drawn 30 px above the top stores listIndex 12 and listTop -30.
     * It also records the playlist's playback state and current index.
     */
    private void saveListPosition() {
        ListView list = getListView();
        int listIndex = list.getFirstVisiblePosition();
        View child = list.getChildAt(0);
        // An empty list has no child, so the offset defaults to 0.
        int listTop = (child == null) ? 0 : child.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack",  playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns false whenever the service or the playlist is missing. Otherwise it compares with
     * isSamePlaylist, so a different Playlist object for the same list still counts.
     */
    final boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }

        return playingThisPlaylist;
    }

    // Whether the audio cache already holds a local file for this URL.
    boolean isCached(String url) {
        // Evaluation stops at a missing cache service or an empty URL, so getFilePath is only
        // asked about non-empty URLs.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Ends the paused blinking and shows the time steadily. Does nothing until currentTimeView has
     * been looked up, so the time shows only after setCurrentTime or refreshSeekBar has run.
     */
    void stopBlinking() {
        if (blinkTimer != null &&
                currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        boolean telephonyAvailable = true;

        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyAvailable = false;
            }
        }

        return telephonyAvailable;
    }

    /**
     * Share text in order of preference. First is the service's current title (ignored when it
     * equals the no_track text) plus the URL for remote items. Next is the activity's current
     * item. Last is the theme name, when the text is still empty.
     */
    private Intent buildShareIntent() {
        String info = "";

        // Only a prepared service is used as a source; an unprepared one falls through to the
        // playlist branch.
        if (audioService != null && audioService.isPrepared()) {
            String audioItemTitle = audioService.getNowPlayingText();
            if (audioItemTitle != null && audioItemTitle.length() > 0 &&
                    ! audioItemTitle.equals(getString(R.string.no_track))) {
                info = getString(R.string.listening_to, audioItemTitle);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
                // The separator is added only when a title came first, so a remote item without a
                // usable title shares the bare URI.
                if (info.length() > 0) {
                    info += " ";
                }
                info += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            info = describeItem(audioItem);
        }

        if (info.length() == 0) {
            info = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, info);

        return shareIntent;
    }

    /**
     * Puts the indeterminate spinner in the refresh item. Before onCreateOptionsMenu has found
     * that item, it only records the request, and onCreateOptionsMenu shows the spinner later.
     */
    private void showExpandProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred spinner request, so a menu created afterwards shows no spinner.
     */
    final void hideExpandProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call and enables it only while the service plays this
     * playlist. For a prepared track it sets the max to the duration, the progress and both time
     * labels, using "0:00" when the service reports -1. It posts positionUpdater after 1000 ms
     * while playing and attaches the drag listener. Example: position 65000 and duration 180000
     * give progress 65000 of max 180000, with labels from TimeFormatter.
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view marks the title as stale, so it is reloaded from the
                    // service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new PlayerSeekBarListenerB(this));

                // The buttons follow the service's real playing state, whether or not the track is
                // prepared.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist to the manager's static slot and asks the manager to write
     * the JSON file. Completion arrives as PLAYLIST_SAVED, which the receiver ignores.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.action.SAVE", null,
                                 this, Audio69980_PlaylistManager.class);

        saveIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "Audio69980_playlist.json");

        // The slot must be filled before startService, since the intent itself carries only the
        // file name.
        Audio69980_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // While paused, the time blinks until stopBlinking.
    void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar lazily, then zeroes it and the current-time label; the total time is
     * left as it was.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The icons follow the stored preferences, not the playlist object.
     */
    void refreshIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Every Play hands this playlist to the service, so the button always plays
                    // this screen's list, starting at its current index, or at 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garvario.aghanisyria2016.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio69980");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null audioService, which the
                // intent below needs. When another list is playing, only this list's current index
                // moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                PlaylistMode playOrder = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (playOrder == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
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
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the adapter position given in onCreateContextMenu; listOffset is added to it
     * to get the playlist index, and the group id picks the action. Items with id -1, and groups
     * not listed, go to the superclass. Example: with an offset of 0, a long press on row 3 acts
     * on playlist index 3.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;

        int menuId = item.getItemId();

        if (menuId != -1) {
            result = true;

            int position = listOffset + menuId;

            switch (item.getGroupId()) {
                // play
                case 14:
                case 15:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio69980");
                    break;

                // pause
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act on the service only when the row is the
                        // current track of the list the service is playing.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                       audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // stop
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // restart from the beginning
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&  playlist.isCurrentIndex(position);

                        if (isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            // Restart rewinds the playing track and clears its cached progress.
                            // For any other row only the cache progress is reset, and the rows are
                            // redrawn whenever something changed.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    break;

                // track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            gettingTrackInfo = audioItem;
                            // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                            // fetch for gettingTrackInfo.
                            showDialog(3);
                        }
                    }
                    break;

                // download and play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Downloads apply only to cacheable items that are not live streams.
                            // Without a bound cache service the request is sent as a DOWNLOAD
                            // intent instead, with AUTOPLAY true for download-and-play.
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Context appContext = getApplicationContext();
                                    Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
                                                               null, appContext, AudioCacheService.class);

                                    intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio69980");
                            }
                        }
                    }
                    break;

                // download only
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Same checks as download-and-play, with autoplay false both for the
                            // bound service and for the intent.
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Context appContext = getApplicationContext();
                                    Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD",
                                                               null, appContext, AudioCacheService.class);

                                    intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // delete cached file
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting uses the bound service when there is one and otherwise
                            // sends a DELETE intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Context appContext = getApplicationContext();
                                Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.DELETE",
                                                           null, appContext, AudioCacheService.class);

                                intent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // set as ringtone
                case 1:
                    // The flag is checked again, so the action is blocked when the menu entry is
                    // switched off.
                    if (showRingtoneMenu) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                // set as notification sound
                case 2:
                    if (showNotificationMenu) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                // set as alarm sound
                case 3:
                    if (showAlarmMenu) {
                        // Menu group 3 maps to TYPE_ALARM, the alarm code in typeLabel.
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // share
                case 4:
                    if (showShareMenu) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String info = describeItem(audioItem);

                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to,
                                                     ThemeHelper.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;


                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the music controls from a ViewStub, wires up the buttons, applies the theme and
     * restores saved state. It then gets a playlist by one of three routes: load or expand it
     * through the manager when the track resources are expandable, build it directly otherwise, or
     * wait for a load that is already running. State is restored before that choice because it
     * decides the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            musicControlsView.setInflatedId(View.NO_ID);

            View realView = musicControlsView.inflate();

            if (realView == null) {
                musicControlsView.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) realView.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // If parsing fails, the title keeps its default text color.
                        int color = ColorParser.parseColor("#bebebe");
                        textView.setTextColor(color);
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

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.configureActionBar(actionBar, false,
                        homeAsUpChecker.shouldUseHomeAsUp(this, "classic"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                                 R.drawable.audio69980_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB value: alpha 0x7f, about half opacity, over dark gray, laid over the background
            // image.
            frostingView.setBackgroundColor(0x7f333333);
        }

        boolean playlistLoaded = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A track-info dialog that was fetching or showing counts as proof the playlist was
            // loaded before, which selects max age 0 for the load below.
            playlistLoaded = (gettingTrackInfo != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);

            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);

            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);

            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);

            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);

            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                // Restores the last status text before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingInitialSync = false;

        // While the manager is busy, no load or build starts here; the list is filled when
        // PlaylistManagerReceiver handles the result.
        boolean isExpandingOrLoading = Audio69980_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpandingOrLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio69980_track_types,
                                                       R.array.Audio69980_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long maxAgeMilliSeconds = (showingTrackInfo || playlistLoaded) ? 0 : 86400000;
                loadPlaylist(maxAgeMilliSeconds);
            } else {
                playlist = new PlaylistBuilder(this)
                    .setFolder("Audio69980/playlist_491690_499528_69980")
                    .setTracks(this, R.array.Audio69980_track_files,
                                   R.array.Audio69980_track_titles,
                                   R.array.Audio69980_track_descriptions,
                                   R.array.Audio69980_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                // A directly built playlist is shown at once, with no round trip through the
                // manager.
                refreshList(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio69980_track_types,
                                                           R.array.Audio69980_track_files);
                // Only a fresh start recomputes these flags; after recreation the values from the
                // bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio69980_PlaylistManager.isExpanding(this)) {
                showExpandProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);
        ActivityHelper.setup(this);

        WindowManager windowManager =
           (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row. Item ids carry the adapter position, not the playlist
     * index, and group ids pick the action handled in onContextItemSelected. Rows outside the
     * playlist get no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The playlist index is used only to look up the row here; the menu items keep the raw
        // adapter position.
        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, ContextMenu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE,
                         R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, info.position, ContextMenu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, info.position, ContextMenu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, info.position, ContextMenu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 is About, 2 shows the track info and 3 is the cancellable "getting info" progress
     * dialog. Each is created once, and onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;

            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find the
                // text and scroll views inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                                   new HideDialogOnClickB(this))
                                .setOnCancelListener(new HideDialogOnCancelB(this))
                                .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackInfoOnCancelB(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action gets an intent built from the state at the moment the menu is created. The
     * refresh item stays only when needRefreshAction is set, and a deferred spinner request is
     * shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider actionProvider =
                        (ShareActionProvider)menuItem.getActionProvider();

                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = buildShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ThemeHelper.addMenuItems(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshMenuItem is
            // set.
            if (startProgressWhenReady) {
                showExpandProgress();
            }
        } else {
            // Clearing the field makes later showExpandProgress calls defer instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        // cancel(true) stops a running track-info fetch when the activity goes away.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        // The image and background drawables are dropped from the view when the activity is
        // destroyed.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped row plays at playlist index position plus listOffset; negative indexes are
        // ignored.
        int index = position + listOffset;

        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio69980");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items not handled here go to ThemeHelper and then to the superclass. The shuffle items leave
     * processed false, so after changing the mode they are still offered to both.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                processed = true;
                // The scroll position is saved first, so refreshList can restore it once the
                // expanded list comes back.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio69980");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                processed = true;
                break;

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

            case R.id.goto_current_track:
                if (playlist != null) {
                    // isPlayingThisPlaylist guarantees the service is present. The found index is
                    // turned back into a list row by subtracting listOffset.
                    int index = isPlayingThisPlaylist() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
                    if (index != -1) {
                        getListView().setSelection(index - listOffset);
                        processed = true;
                        break;
                    }
                }
                // Reached when there is no playlist, when the service is playing another list, or
                // when its current item is not in this list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

        }

        if (! processed) {
            processed = ThemeHelper.handleMenuItem(this, item);
        }

        if (! processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        // Saved to preferences on every pause, so refreshList can restore the scroll even in a new
        // process.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section (artist, album, year, shoutcast, description) from the
     * track info fields and hides heading, line and text when the value is null or empty. A
     * missing title shows track_has_no_title. For dialog 3, starts the fetch: RemoteInfoTask for
     * live streams, AssetInfoTask on an asset file descriptor, and UrlInfoTask otherwise. Each
     * task is stored in trackInfoLoader so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view from
            // onCreateDialog exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the new text has been
                            // laid out.
                            scrollView.post(new ScrollToPositionB(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    gettingTrackInfo = audioItem;

                    MetadataStatusCallback callback = new MetadataStatusCallback(this, audioItem);
                    RemoteInfoTask task = new RemoteInfoTask(callback);

                    trackInfoLoader = task;
                    task.execute(audioItem.getUri());
                } else {
                    gettingTrackInfo = audioItem;
                    MetadataCallbackB callback = new MetadataCallbackB(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;

                        try {
                            String filePath = audioItem.getUri();
                            // While the playlist is loading again, as after a rotation, the screen's own folder is used.
                            String folder = (playlist != null) ? playlist.getFolder() : "Audio69980/playlist_491690_499528_69980";
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder F and item URI x.mp3 open the asset F/x.mp3; an
                                // empty folder opens the URI unchanged.
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);

                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorTaskB(this, audioItem));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // A missing item posts an "unable to get info" toast and logs the case.
                if (handler != null) {
                    handler.post(new UnableToGetInfoToastB(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            AboutDialogs.refreshAboutDialog(dialog);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu modeMenu = mode.getSubMenu();
            if (modeMenu != null) {
                PlaylistMode playOrder = getPlaylistMode();
                int checkedItemId = (playOrder == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = modeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu modeMenu = repeat.getSubMenu();
            if (modeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int checkedItemId;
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
                        break;
                }

                MenuItem checkedItem = modeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, a manager status of EXPANDED runs the expansion again and SAVED
        // reloads the file with a 24-hour max age; any other status does nothing.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio69980_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Applied in onResume, which runs after this method.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the track-info dialog state and the flags that onCreate restores. The
     * dialog's scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless it is connected or a bind is already pending, and binds the
     * cache service unless it was requested before. It then registers the three receivers and
     * refreshes the seek bar; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.updateActionBar(actionBar, themeId);

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindingInProgress) {
            bindingInProgress = true;

            Intent intent = new Intent("com.garvario.aghanisyria2016.audio.action.START",
                                       null, this, AudioService.class);

            // The PLAYER_TYPE extra is sent as 0, the same value Play uses.
            intent.putExtra("com.garvario.aghanisyria2016.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service loads this screen's cache file once connected.
        if (!cacheBindRequested) {
            Intent intent = new Intent("com.garvario.aghanisyria2016.AudioCache.action.START",
                                       null, this, AudioCacheService.class);
            cacheBindRequested = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These five actions match the ones AudioServiceReceiver tests; an action left out
            // here never reaches it.
            IntentFilter statusIntentFilter = new IntentFilter("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio69980$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter =
                    new IntentFilter("com.garvario.aghanisyria2016.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio69980$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio69980$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, statusIntentFilter);
            }
        }

        // The seek bar stays disabled until the service is present and playing this playlist.
        refreshSeekBar();

        Analytics.startSession(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cacheTask, unbinds both services, unregisters the receivers and clears the cached
     * views, so the next onStart begins clean.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio69980_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a live or pending connection, then resets both binding flags so the next onStart
        // binds again.
        if (bindingInProgress) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindingInProgress = false;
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

        // Cleared so the next use looks the views up again, and so refreshSeekBar reloads the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Drops the spinner and any deferred spinner request.
        hideExpandProgress();

        LifecycleTracker.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint () {
    }
}
