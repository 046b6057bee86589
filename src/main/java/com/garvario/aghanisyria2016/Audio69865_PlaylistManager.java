package com.garvario.aghanisyria2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that can load a playlist from file, and expand a partial playlist.
 * saves and restores playlist files, and builds (expands fully onto a partial
 * playlist) a playlist.
 */

public class Audio69865_PlaylistManager extends IntentService {

    /**
     * Shared by all instances of this service and kept for as long as the process lives, even
     * after the service is destroyed. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private volatile boolean cancelled;
    private volatile PlaylistStore playlistFile;
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio69865_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which handles queued intents
        // one at a time.
        super("Audio69865_PlaylistManager");
    }

    /**
     * Getter for currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from file. A cancel request while loading will cause
     * the playlist file to
     * stop reading and to return prematurely.
     *
     * @param filename    the name of the file in internal storage
     * @param maxAgeMsecs the maximum age of a playlist file in milliseconds before it
     *                    is considered
     *                    stale, or 0 if the age is not important
     * @return the playlist that is stored in the named file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        // Only the FRESH outcome returns a playlist; every other path returns null. Replacing
        // playlistFile first lets onStartCommand and onDestroy cancel this load.
        Playlist playlist = null;
        playlistFile = new PlaylistStore();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(Audio69865_PlaylistManager.this, filename);
                // A cancelled or failed load returns null. A cancelled one leaves the status at
                // LOADING and the caller reports it as CANCELLED_LOADING; a failed one sets
                // ERROR_LOADING and the caller reports PLAYLIST_NOT_LOADED.
                if (!playlistFile.isCancelled()
                        && !playlistFile.isFailed()) {
                    // now is read before the load starts, so age counts from that moment. Example:
                    // with the default limit of 86400000 ms (24 hours), a file stamped 25 hours
                    // earlier has an age of 90000000. That exceeds the limit, so the status
                    // becomes STALE and null is returned.
                    long age = now - playlistFile.timestamp;
                    // A timestamp later than now gives a negative age, which also counts as stale.
                    // A limit of 0 or less turns the age check off.
                    if (maxAgeMsecs > 0
                            && (age < 0 || age > maxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(Audio69865_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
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
     * Query the SharedPreferences file for the playlist manager to find
     * the last-recorded status of
     * the PlaylistManager.
     *
     * @param context    the ContextWrapper for the query
     * @return the status of the playlist manager from the preferences file
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in setStatus and differs from the Audio69861
        // manager's, so each manager keeps its own status. The status stays UNKNOWN until
        // setStatus has written it at least once.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.garvario.aghanisyria2016.Audio69865.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name. setStatus only ever stores names.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Setter for currentPlaylist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to file. Announces PLAYLIST_SAVED on success, otherwise an ERROR broadcast.
     *
     * @param playlist  the Playlist to store to file
     * @param filename  the String name of the file in internal storage
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name writes nothing and ends in ERROR_SAVING with an
        // ERROR broadcast. Otherwise the status goes SAVING, then SAVED, or ERROR_SAVING if save
        // throws.
        boolean errors = false;
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            errors = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(Audio69865_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Announce saving finished
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errors = true;
                }
            }
        }
        if (errors) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the playlist manager's status and store the status
     * in a SharedPreferences file for
     * retrieval by activities.
     *
     * @param status the status of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
        // it for their STATUS extra.
        this.status = status;
        SharedPreferences sPrefs = getSharedPreferences(
                "com.garvario.aghanisyria2016.Audio69865.PlaylistManager", Context.MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor editor = sPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so by the time a broadcast goes out, readStatus
                // already returns the matching status.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an ERROR broadcast with the given file and playlist,
     * or without extras if named
     * parameters are null.
     */
    private void broadcastError(String filename, String playlistID) {
        // The STATUS extra comes from the current field, so callers must set the status before
        // calling this.
        Intent bIntent = new Intent();
        bIntent.setAction("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(bIntent);
    }

    /**
     * A static method that interrogates SharedPreferences to determine if the playlist
     * manager is in
     * the EXPANDING state.
     *
     * @param context the Context of the calling application
     * @return true if the status in SharePreferences is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * A static method that interrogates SharedPreferences to determine if the playlist
     * manager is in
     * the LOADING or EXPANDING states.
     *
     * @param context the Context of the calling application
     * @return true if the status in SharePreferences is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A static method that interrogates SharedPreferences to determine if the playlist
     * manager is in
     * the SAVING or EXPANDING states.
     *
     * @param context the Context of the calling application
     * @return true if the status in SharePreferences is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels the currently running tasks in this service and its threads.
     */
    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone, so destroying the service never marks a
        // save as cancelled. A load or a running builder is cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending()
                || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * In response to an intent request, perform one of the following tasks:
     * Load a playlist from a file whose name is given in the intent extras
     * Expand the current playlist with links whose resources will be used to create the
     * links.
     * Save the current playlist to a file whose name arrives in the intent extras.
     * Cancel, which is handled in onStartCommand.
     *
     * @param intent the request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load the latest version of the playlist from file
            if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
                // The limit defaults to 86400000 ms (24 hours) when the extra is absent.
                final long maxAgeMsecs = intent
                        .getLongExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // This is checked after loading, so a cancel that arrives during the load ends
                    // as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || (playlistFile != null
                            && playlistFile.isCancelled())
                            || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Successful load!! Announce done
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bIntent);
                        }
                    } else {
                        // Broadcast response with an error status
                        Intent bIntent = new Intent();
                        bIntent.setAction("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
                        // receivers why the load did not succeed.
                        bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", status.name());
                        bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bIntent);
                    }
                }

                // Expand a playlist
                // Results of the expansion are stored in the currentPlaylist member
            } else if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The extras contain res ids of string arrays to find in the
                // res directory:
                //   intent extra FILES_RES_ID as the res id of the file names,
                //   intent extra TITLES_RES_ID as the res id of the link titles,
                //   intent extra DESCRIPTIONS_RES_ID as the res id of the link descriptions,
                //   intent extra TRACK_TYPES_RES_ID as the res id of the track types.
                Playlist currentPlaylist = Audio69865_PlaylistManager.currentPlaylist;
                // currentPlaylist here is a local copy of the shared reference. A
                // setCurrentPlaylist call during expansion does not change what gets expanded, and
                // the result overwrites whatever is current at the end.
                if (currentPlaylist != null) {
                    // This id is kept for the error broadcasts below, which name the playlist that
                    // was to be expanded.
                    final String currentPlaylistID = currentPlaylist.getId();
                    // All four ids must be supplied. The default of 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResID = intent.getIntExtra(
                            "com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra(
                            "com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID
                            = intent.getIntExtra(
                            "com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID
                            = intent.getIntExtra(
                            "com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Optional filename extra in which to save the completed playlist
                    String saveFileName = intent.getStringExtra(
                            "com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty name is excluded here. A missing name still enables the save,
                    // which savePlaylist then reports as ERROR_SAVING.
                    if (!"".equals(saveFileName)
                            && intent.getBooleanExtra(
                            "com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            saveAfterExpanding)) {
                        saveAfterExpanding = true;
                    }
                    Playlist replacementPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                    } else if (currentPlaylist != null) {
                        final Resources res = Audio69865_PlaylistManager.this.getResources();
                        if (res != null) {
                            playlistExpander = new PlaylistBuilder(
                                    currentPlaylist.getId(), currentPlaylist.getName());
                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                replacementPlaylist = playlistExpander
                                        .setId(currentPlaylist.getId())
                                        .setDescription(currentPlaylist.getDescription())
                                        .setType(currentPlaylist.getType())
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel found before building has been reported already.
                    } else if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (replacementPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (replacementPlaylist != null) {
                            // Broadcast completion of processing
                            Intent bIntent = new Intent();
                            bIntent.setAction("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            Audio69865_PlaylistManager.currentPlaylist = replacementPlaylist;
                            bIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID",
                                    replacementPlaylist.getId());
                            sendBroadcast(bIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(replacementPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                // Save a playlist
            } else if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the shared playlist. If nothing has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME"));

                // Cancel
            } else if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.action.CANCEL".equals(action)) {
                // Intervention by onStartCommand
            }
        }
    }

    /**
     * Intercept the CANCEL request in order to stop the loading or expanding of
     * the playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here because queued intents are handled one at a time. A cancel
            // queued behind a long load or expansion would only reach onHandleIntent after that
            // work had ended.
            String action = intent.getAction();
            // Requests to cancel.
            if ("com.garvario.aghanisyria2016.Audio69865.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy on the worker
                // thread. That is why this flag and the store and builder fields are volatile. The
                // flag is never cleared, so any later request handled by this instance also sees
                // it as cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, so onDestroy runs and cancels whatever the store or
                // builder is still doing.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
