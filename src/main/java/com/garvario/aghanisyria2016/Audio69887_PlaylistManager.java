package com.garvario.aghanisyria2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads a playlist from storage and makes it available statically, or
 * builds a playlist from resources and optionally saves it.
 */
public class Audio69887_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written to prefs by updateStatus. broadcastError and the not-loaded
     * broadcast read this field, so it has to be set before they run. It is volatile because
     * onDestroy reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The currently loaded or built playlist. */
    private static Playlist currentPlaylist;
    /** Set when a cancel request arrives. */
    private volatile boolean cancelled;
    /**
     * Used to load a previously saved playlist, or to save one.
     * It is cancelled by setting its state to {@link TaskState#CANCELLED}.
     */
    private volatile PlaylistStore store;
    /**
     * Used to build an expanded playlist from the current one and the resource arrays
     * given in the intent.
     */
    private volatile PlaylistBuilder expander;

    public Audio69887_PlaylistManager() {
        super("Audio69887_PlaylistManager");
    }

    /**
     * @return - the currently held Playlist (could be null!)
     */
    static Playlist getPlaylist() {
        // The field is static, so the playlist outlives this service instance for as long as the
        // process lives. It is written by LOAD, EXPAND and setPlaylist.
        return currentPlaylist;
    }

    /**
     * Fetch the playlist stored in the filename given by the first
     * parameter.  If it's older than the specified age, return null.
     *
     * If the playlist doesn't exist or loading fails for any reason,
     * return null as well.
     *
     * @param fileName - the file from which to load our playlist.
     * @param maxAge - PlayLists older than this, in mSecs, will be ignored.
     *               If a value not greater than 0 is given, always return the playlist
     *               if it exists and can be loaded.
     * @return - the playlist, or null if none.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (null != store) {
            try {
                // The time is taken before loading, so the load's own duration doesn't count
                // toward the age.
                final long curTime = System.currentTimeMillis();
                store.load(this, fileName);
                // A cancelled load that throws nothing leaves status unchanged, which is LOADING
                // when called from LOAD; a failed one sets ERROR_LOADING. Both return null.
                if (!store.isCancelled() && !store.isFailed()) {
                    final long ageMillis = curTime - store.timestamp;
                    // A timestamp in the future, giving a negative age, also counts as stale.
                    // Example: with maxAge 86,400,000, a playlist saved 90,000,000 ms ago gives
                    // STALE and null, while one saved 3,600,000 ms ago gives FRESH.
                    if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the status (state) of the Playlist manager from prefs
     * and return it. Note:  this may not be what this Manager
     * is currently doing!
     * @param context - the context whose preferences are read
     * @return - the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context
                .getSharedPreferences("com.garvario.aghanisyria2016.Audio69887.PlaylistManager", MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is no longer a constant, so
            // renaming or removing a PlaylistStatus constant breaks reading statuses stored
            // earlier.
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This replaces the shared playlist directly, and a LOAD or EXPAND that finishes later
     * overwrites it.
     */
    static void setPlaylist(final Playlist pl) {
        Audio69887_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * On success this sends PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if ((pl != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(pl);
            if (null == store) {
                return;
            }
            try {
                store.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Notify any listeners that this save completed.
                // Broadcast that we're done.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(final PlaylistStatus newStatus) {
        // The field is set before prefs so that broadcastError, which reads the field, reports
        // this status.
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.garvario.aghanisyria2016.Audio69887.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // this returns. Every caller runs from onHandleIntent, which keeps the blocking
                // write off the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playListId) {
        // Broadcast that something bad happenend
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playListId) {
            broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the stored status, so they report what the last instance wrote, even if it has
     * since stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a running load or expansion; a save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (null != store) && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        // Unlike the store, the expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // On to the business of the hour: saving, loading, or
            // expanding the playlists
            if ("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
                // widening to long. A value of 0 or less accepts any age.
                final long maxAge = intent.getLongExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));
                Playlist playlist = null;
                if ((null == filename) || ("".equals(filename))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Three signals mark the load as cancelled: the flag from onStartCommand, the
                    // store's state, or an expander held from an earlier EXPAND.
                    if (!cancelled && ((null == store) || !store.isCancelled())
                            && ((null == expander) || !expander.isCancelled())) {
                        // Load finished, keep current playlist in static variable
                        if (null != playlist) {
                            // Load successful, broadcast that we're done
                            if (null != playlist) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is replaced before the broadcast goes out, so a
                                // receiver calling getPlaylist sees the new one. A failed load
                                // leaves the previous playlist in place.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Load failed, broadcast that we're done
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once so that a concurrent setPlaylist cannot swap it
                // between the checks and the build.
                final Playlist playlist = currentPlaylist;
                final Playlist expanded;
                String playListId = null;
                if (null == playlist) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playListId = playlist.getId();
                    // Missing resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist, so all four extras
                    // are needed.
                    final int fileNamesResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs SAVE_AFTER_EXPANDING true and a non-empty
                    // filename. savePlaylist also rejects a null one.
                    final boolean autoSave = !"".equals(filename)
                            && intent.getBooleanExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Only onStartCommand writes this flag, and only to true, so once set it holds
                    // for the rest of this instance.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        expanded = null;
                    } else {
                        // fire up the expander
                        final Resources resources = getResources();
                        if ((playlist == null) || (resources == null)) {
                            expanded = null;
                        } else {
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                            if (null != expander) {
                                final String[] fileNames = resources.getStringArray(fileNamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                expanded =
                                        expander
                                                .setTracks(playlist.getTracks())
                                                .setType(playlist.getType())
                                                .setDescription(playlist.getDescription())
                                                .setImage(playlist.getImage())
                                                .addTracks(fileNames, titles, descriptions, trackTypes)
                                                .build();
                            } else {
                                expanded = null;
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel found before building has been reported already.
                    } else if (null != expander) {
                        // A cancel during the build wins over a result: the built playlist is
                        // dropped and CANCELLED_EXPANDING is reported.
                        if (expander.isCancelled()) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playListId);
                        } else if (null != expanded) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // Broadcast that the playlist was expanded.
                            if (null != expanded) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                                sendBroadcast(broadcast);
                            }
                            // After this, status moves from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            if (autoSave) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playListId);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                }
            } else if ("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD or
        // EXPAND already in progress instead of waiting behind it.
        if ((intent != null) && ("com.garvario.aghanisyria2016.Audio69887.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (null != store) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }

}
