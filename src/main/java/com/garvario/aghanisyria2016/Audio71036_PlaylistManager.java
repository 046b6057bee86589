/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding it with
 * tracks from string-array resources, and saving it back to a file. The outcome is reported
 * through a persisted status and through broadcasts. LOAD fills the static loadedPlaylist. EXPAND
 * and SAVE read that static value, so they need an earlier LOAD or setPlaylist, or they end in an
 * error status. Every status change goes through setStatus, which writes it to shared preferences,
 * where the static readStatus helpers let other components poll it. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, which sets flags that the worker checks after loading or
 * building.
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

public class Audio71036_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance and is shared with any caller of getPlaylist
     * and setPlaylist. It is replaced only after a LOAD or EXPAND succeeds.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Nothing in this class resets it to false, so once set, every later intent this instance
     * handles sees it.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent builder and store so that onStartCommand and onDestroy can cancel them
     * from another thread.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistStore playlistStore;
    /**
     * In-memory copy of the persisted status, read by broadcastError and by the checks after
     * expanding.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71036_PlaylistManager() {
        super("Audio71036_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the stored playlist only when the store loaded without cancel or failure and its
     * timestamp is within maxAgeMillis of now. Otherwise it returns null and leaves the reason in
     * status. Example: with the default 86400000 ms, a file stamped 25 hours ago has an age of
     * 90000000, so the status becomes STALE and the result is null. A maxAgeMillis of zero or less
     * turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load runs, so a CANCEL arriving during the load can mark this
        // store cancelled.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // When the store reports cancelled without throwing, status stays LOADING; when it
                // failed, ERROR_LOADING. The result is null.
                if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
                    long ageInMillis = now - playlistStore.timestamp;
                    // A negative age means the timestamp lies in the future; it is treated as
                    // stale too.
                    if (maxAgeMillis > 0 && (ageInMillis < 0L || ageInMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from
     * status.name() in setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvario.aghanisyria2016.Audio71036.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets a caller install a playlist, so that EXPAND or SAVE can run without a LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the store and ends with ERROR_SAVING
     * plus an ERROR broadcast carrying that filename. A successful save sets SAVED and broadcasts
     * PLAYLIST_SAVED. An IOException also falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field; onDestroy leaves this store running while the status is SAVING.
            this.playlistStore = new PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in memory and in shared preferences. commit() writes synchronously on
     * this thread, so the persisted value is updated before any broadcast sent after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.garvario.aghanisyria2016.Audio71036.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and the playlist id are each added only when non-null. STATUS always carries
     * the current status name.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These three check the persisted status, so they can be called from components that have no
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks a pending or running store cancelled unless the status is SAVING, and cancels a
     * pending or running builder.
     */
    @Override
    public void onDestroy() {
        // Cancel if running
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null &&
                (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = TaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the IntentService worker thread, one intent at a time, in the order the intents
     * were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the maximum age defaults to 86400000 ms, that is, 24
                // hours.
                long maxAge = intent.getLongExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Any cancel outranks a result: a playlist loaded before the cancel is dropped and
                // CANCELLED_LOADING is reported instead.
                if (this.cancelled ||
                        (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = playlist;
                        loaded.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loaded);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel.
                    Intent loadError = new Intent();
                    loadError.setAction("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadError.addCategory("android.intent.category.DEFAULT");
                    // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadError.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", this.status.name());
                    loadError.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadError);
                }
            } else if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                playlist = loadedPlaylist;
                boolean saveAfterExpanding = false;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    // Each id must name a string-array resource, because all four are passed to
                    // getStringArray when building.
                    int audioFileNamesResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because only the empty string is excluded;
                    // savePlaylist later rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename));
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Catches a CANCEL that arrived before expansion began; the error broadcast
                    // carries the playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder takes the old playlist's id and name. The source
                                // is copied across, the resource tracks are added, and the result
                                // becomes the new playlist.
                                this.expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                                if (this.expander != null) {
                                    String[] audioFileNames = resources.getStringArray(
                                            audioFileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlist = expander.setSource(playlist.getSource())
                                            .addTracks(audioFileNames, titles,
                                                    descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // CANCELLED_EXPANDING can only have been set by the earlier branch in this
                    // same call, so it is not reported twice.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel found before building has been reported already.
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(
                                    "com.garvario.aghanisyria2016.Audio71036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = playlist;
                            expanded.putExtra(
                                    "com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId());
                            sendBroadcast(expanded);
                        }
                        // Saving runs only after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no loaded playlist, so the error broadcast has neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here even if savePlaylist then rejects a null playlist or filename
                // and switches the status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME"));
            } else if ("com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while the worker may still be busy, so CANCEL reaches the current
     * store and builder at once. stopSelf ends the service, which runs onDestroy. The CANCEL
     * intent is still passed to super, which queues it, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.garvario.aghanisyria2016.Audio71036.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
