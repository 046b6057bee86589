/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through broadcasts. Every status change is kept in a field and also
 * committed to a private SharedPreferences file, so other components can poll it through the
 * static getStatus helpers without binding to the service. A static field holds the current
 * playlist. A successful load or expand replaces it and a save writes it out, so an expand or save
 * needs a playlist already set by a load, an earlier expand or setCurrentPlaylist. A cancel intent
 * is caught in onStartCommand, ahead of the queue, and flags the running store or builder so the
 * worker can notice it.
 */
package com.garvario.aghanisyria2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69980_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name carries this class's own segment, while the extra keys below
     * share a prefix without it.
     */
    private static final String ACTION_LOAD = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String KEY_EXTRA_FILENAME = "com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME";
    private static final String KEY_EXTRA_PLAYLIST_ID = "com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_EXTRA_MAX_AGE_MILLISECS = "com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.action.EXPAND";
    private static final String KEY_EXTRA_FILES_RES_ID = "com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_EXTRA_TITLES_RES_ID = "com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = "com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_EXTRA_TRACK_TYPES_RES_ID = "com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = "com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file that setStatus writes and getStatus reads; it is where
     * the status outlives this service instance.
     */
    private static final String NAME_PLAYLIST_MANAGER_PREFS = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager";
    public static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Static, so it is shared by every instance of this service and stays set after the service
     * stops; getCurrentPlaylist and setCurrentPlaylist expose it within the package.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirror of the last value given to setStatus, read for broadcast extras and by onDestroy; it
     * stays UNKNOWN until the first request is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so every later request this instance handles
     * is treated as cancelled.
     */
    private volatile boolean cancelled;
    private static final String ACTION_CANCEL = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.ERROR";
    public static final String KEY_EXTRA_STATUS = "com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvario.aghanisyria2016.Audio69980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio69980_PlaylistManager() {
        super("Audio69980_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it loads and is within the age limit. Otherwise it
     * returns null and leaves the reason in the status (STALE, NOT_FOUND or ERROR_LOADING); if the
     * store reports cancelled without throwing, the status is left unchanged, and failed gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
        Playlist p = null;
        playlistStore = new PlaylistStore();
        if (null != playlistStore) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled store that did not fail falls through both branches and leaves the
                // status at LOADING; onHandleIntent then sees the cancelled store and sets
                // CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long loaded_at_elapsed = now - playlistStore.timestamp;
                    // && binds tighter than ||. A limit of zero or less accepts any timestamp;
                    // otherwise the elapsed time must lie in [0, max_age_millis], so a timestamp later
                    // than now counts as stale. Example: a limit of 86,400,000 with 90,000,000
                    // elapsed gives STALE.
                    if ((0 >= max_age_millis) || (0 <= loaded_at_elapsed) && (loaded_at_elapsed <= max_age_millis)) {
                        // Conversion runs only on the fresh path, so a stale file is never turned
                        // into a playlist.
                        p = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch has to stay ahead of the IOException one, since FileNotFoundException
                // is a subclass and the compiler rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status through any context and returns UNKNOWN when nothing has been
     * stored yet. The stored text goes through valueOf, which throws IllegalArgumentException for
     * anything but an exact constant name; setStatus only ever writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper ctw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlist_manager_prefs = ctw.getSharedPreferences(NAME_PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((null != playlist_manager_prefs) && (playlist_manager_prefs.contains(KEY_PLAYLIST_MANAGER_STATUS))) {
            status = PlaylistStatus.valueOf(
                    playlist_manager_prefs.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code set the playlist that expand and save work on, without a load.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes p under filename through a new PlaylistStore and broadcasts PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException from save
     * all end at ERROR_SAVING with an error broadcast; the early return on success is what keeps
     * that shared tail from running.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if ((null == p) || (null == filename) || ("".equals(filename))) {
            // nothing to save; reported as a saving error below
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(p);
            if (null != playlistStore) {
                try {
                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    //...Notify anyone who may be listening.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change in this class goes through here. commit writes synchronously on the
     * calling thread, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences playlist_manager_prefs = getSharedPreferences(NAME_PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (null != playlist_manager_prefs) {
            SharedPreferences.Editor editor = playlist_manager_prefs.edit();
            if (null != editor) {
                editor.putString(KEY_PLAYLIST_MANAGER_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name into the ERROR broadcast, so the caller must set the status
     * first; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        //...Notify anyone who may be listening.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(KEY_EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
        }
        if (null != playlist_id) {
            broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so they answer from any component
     * even after the service has stopped. Nothing resets the stored value, so a service stopped
     * mid-load still reads as LOADING.
     */
    static boolean isExpanding(ContextWrapper ctw) {
        return getStatus(ctw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = getStatus(ctw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = getStatus(ctw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The store is flagged cancelled only when no save is under way, so a store that is saving is
     * left alone; the builder is cancelled whenever it is still pending or running.
     */
    @Override
    public void onDestroy() {
        if (
            (status != PlaylistStatus.SAVING) &&
            (null != playlistStore) &&
            (playlistStore.isPending() || playlistStore.isRunning())
        ) {
            playlistStore.state = TaskState.CANCELLED;
        }
        if (null != playlistExpander) {
            if (
                (playlistExpander.isPending() || playlistExpander.isRunning())
            ) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order. Load, expand and
     * save each set a working status first and finish with a broadcast of the outcome; an expand
     * that saves afterwards also gets the broadcast from savePlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This is a request to load a pre-existing playlist
                setStatus(PlaylistStatus.LOADING);
                // extract various parameters from the intent
                final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                // An absent extra defaults to 86,400,000 ms, one day; zero or less turns the age
                // check in loadPlaylist off.
                final long max_age_millis = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Any of three signals counts as a cancel below: the instance flag, a
                    // cancelled store, or a cancelled builder left over from an earlier expand in
                    // this instance.
                    Playlist p = loadPlaylist(filename, max_age_millis);
                    // It's possible that the user decided to cancel this loading
                    if (cancelled || (null != playlistStore) && (playlistStore.isCancelled()) || (null != playlistExpander) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result carries the reason set in loadPlaylist (STALE, NOT_FOUND
                        // or ERROR_LOADING), and the NOT_LOADED broadcast passes that status on so
                        // receivers can tell the cases apart.
                        if (null != p) {

                            // Notify anyone who may be listening.
                            if (null != p) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful load, so a
                                // stale or missing file leaves the previous one in place.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            //...Notify anyone who may be listening.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(KEY_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // This is a request to expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on one reference
                // even if setCurrentPlaylist runs meanwhile.
                Playlist old_playlist = currentPlaylist;
                if (null != old_playlist) {
                    Playlist p = null;
                    String playlist_id = old_playlist.getId();
                    // Missing resource ids default to 0, which Android never assigns to a
                    // resource, so all four must be supplied for getStringArray below to find its
                    // arrays.
                    final int files_res_id = intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which reports ERROR_SAVING. Example: no
                    // filename extra and SAVE_AFTER_EXPANDING true gives EXPANDED, then
                    // ERROR_SAVING.
                    final boolean save_after_expanding = ("".equals(filename)
                        ? false
                        : intent.getBooleanExtra(KEY_EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only the instance flag is checked before building; the builder's own cancel
                    // flag is checked after build returns.
                    if (cancelled) {
                        // User has cancelled this expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.getId());
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder is stored in the field before building, so a cancel
                            // arriving on the main thread during the build reaches this builder.
                            playlistExpander = new PlaylistBuilder(old_playlist.getId(), old_playlist.getName());
                            if (null != playlistExpander) {
                                final String[] files_array = resources.getStringArray(files_res_id);
                                final String[] titles_array = resources.getStringArray(titles_res_id);
                                final String[] descriptions_array = resources.getStringArray(descriptions_res_id);
                                final String[] track_types_array = resources.getStringArray(track_types_res_id);
                                // The new playlist takes the old one's id, name, description,
                                // image, timestamp and tracks, and the four resource arrays are
                                // handed to addTracks before build.
                                p = playlistExpander
                                    .setDescription(old_playlist.getDescription())
                                    .setImage(old_playlist.getImage())
                                    .setTimestamp(old_playlist.getTimestamp())
                                    .setTracks(old_playlist.getTracks())
                                    .addTracks(files_array, titles_array, descriptions_array, track_types_array)
                                    .build();
                            }
                        }
                    }
                    // This branch began by setting EXPANDING, so CANCELLED_EXPANDING here can only
                    // come from the early check; skipping keeps that cancel to a single error
                    // broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel found before building has been reported already.
                    } else if ((null != playlistExpander) && (playlistExpander.isCancelled())) {
                        // User has cancelled this expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        if (null != p) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify anyone who may be listening.
                            if (null != p) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist gets the expanded one.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, p.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after EXPANDED is broadcast, so the persisted status
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (save_after_expanding) {
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error goes out
                    // with neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {   // This is a request to save a playlist to local storage
                // extract various parameters from the intent
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request; the cancel intent itself is still handed to
     * super and queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Checked by onHandleIntent before building an expansion and after a load.
                cancelled = true;
                if (null != playlistStore) {
                    // Marks whichever store the worker last created, the same write onDestroy
                    // makes.
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
