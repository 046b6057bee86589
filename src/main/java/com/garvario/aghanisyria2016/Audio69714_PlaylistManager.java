/*
 * An IntentService whose worker thread handles LOAD, EXPAND and SAVE one at a time, while CANCEL
 * is caught in onStartCommand on the main thread so it can reach a job that is already running.
 * The loaded or expanded playlist lives in a static field shared across the process. Every step
 * writes a PlaylistStatus both to a field and to shared preferences. Outcomes go out as
 * broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR
 * carrying the status name. EXPAND builds on the playlist left by an earlier LOAD or setPlaylist.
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

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each step's
 * status is kept in shared preferences, so other components can poll it through getStatus without
 * binding to the service.
 */
public class Audio69714_PlaylistManager extends IntentService {
	
	/**
	 * Static, so every instance in the process shares it. It is replaced only after a load or
	 * expand succeeds, or through setPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Recreated for every load and save, and marked cancelled by onDestroy or a CANCEL through its
	 * state field.
	 */
	private volatile PlaylistStore playlistStore;
	/**
	 * Created for each expansion and never cleared, so the cancel check in LOAD also reads the
	 * expander left by an earlier EXPAND.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Once true, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts at UNKNOWN for each new instance, while the copy in preferences persists across
	 * instances. broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name given to IntentService for its worker thread.
	 */
	public Audio69714_PlaylistManager() {
		super("Audio69714_PlaylistManager");
	}
	
	/**
	 * This manager handles one playlist at a time, so any thread wanting to use the playlist can
	 * just get it from here.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file was read, not cancelled and within the max age. Every
	 * other path returns null after setting NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
		Playlist result = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// When the store ends cancelled, no status is set here, so the caller's LOADING
				// stays in place; a store that failed gives ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// check if it's gone stale
					long ageInMilliSeconds = now - playlistStore.timestamp;
					// A max age of zero or less turns the check off. A negative age means the
					// stored timestamp lies in the future, and it counts as stale. With the
					// default of 86,400,000 ms (24 hours), a playlist saved 25 hours earlier has
					// an age of 90,000,000 ms, so it is STALE and null is returned.
					if (maxAgeInMilliSeconds <= 0 || ((ageInMilliSeconds >= 0) && (ageInMilliSeconds <= maxAgeInMilliSeconds))) {
						// toPlaylist runs only on the fresh path, so a stale file is never turned
						// into a Playlist.
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns the status last committed by any instance. With no STATUS key, as before any step
	 * has run, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones setStatus writes. A stored
		// value that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = ctx.getSharedPreferences("com.garvario.aghanisyria2016.Audio69714.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Replaces the shared playlist directly, with no status change and no broadcast.
	 */
	static void setPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	/**
	 * Sets SAVING, writes through a fresh PlaylistStore, then sets SAVED and sends PLAYLIST_SAVED
	 * with the filename. An IOException leads to ERROR_SAVING and an ERROR broadcast instead.
	 */
	private void savePlaylist(Playlist list, String filename) {
		// A null list or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if ((list == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// With a null filename, broadcastError leaves out the FILENAME extra.
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistStore(list);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				// SAVED is committed before the broadcast is sent, so a receiver calling getStatus
				// reads SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent statusIntent = new Intent();
				statusIntent.setAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_SAVED");
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(statusIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}		
	}
	
	/**
	 * The field is set first because broadcastError reads it, so callers must call this before
	 * broadcastError. commit writes synchronously, so getStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.garvario.aghanisyria2016.Audio69714.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name. The filename and playlist-id extras are added only
	 * when non-null, so receivers must allow them to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);	
	}

	/**
	 * Each of these checks reads the committed status afresh, so it reflects the last step even
	 * when asked from another component.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio69714_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True during a load or an expansion, the two steps that replace the shared playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio69714_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True during a save or an expansion, and an expansion with saving turned on passes through
	 * both.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio69714_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is never cancelled here. Only a pending or running load or expansion is.
	 */
	@Override
	public void onDestroy() {
		// cancel any jobs in progress
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			// The store is cancelled by setting its state field directly.
			playlistStore.state = TaskState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is committed first, so pollers see it for the whole read, including the
				// rejection of a bad filename below.
				setStatus(PlaylistStatus.LOADING);
				// load the playlist
				final String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
				long maxAgeInMilliSeconds = intent.getLongExtra(
						"com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60*60*24);
				// An empty or missing filename is rejected before any file is touched.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSeconds);
					// A CANCEL that arrives during the load may show only in the flag or in the
					// store's state, so all three are checked. CANCELLED_LOADING then replaces
					// whatever loadPlaylist set.
					boolean isCancelled = cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) 
						|| ((playlistExpander != null) && (playlistExpander.isCancelled()));
					if (isCancelled) {
						// For example, a CANCEL during a fresh load replaces FRESH with
						// CANCELLED_LOADING, and the loaded playlist is dropped without becoming
						// current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// broadcast that playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers calling getPlaylist see
								// the new playlist.
								Audio69714_PlaylistManager.currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);	
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);	
						}
					}
				}
			} else if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPANDING is committed before the playlist check, so even the no-playlist path
				// passes through it.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setPlaylist call during the expansion does not
				// change which playlist is built on.
				final Playlist playlist = Audio69714_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.getId();
					// expand the playlist
					final int filesResId = intent.getIntExtra(
							"com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedFilename = intent.getStringExtra(
							"com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing one leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = (!"".equals(savedFilename)) && intent.getBooleanExtra(
							"com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					// A CANCEL taken in before this intent was reached ends the expansion here,
					// before any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder replaces the previous one, so onStartCommand and
							// onDestroy now cancel this one.
							playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							if (playlistExpander != null) {
								// A missing resource-id extra gives 0, which getStringArray
								// rejects with Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The result keeps the id, title, description, category, image and
								// existing tracks, with the resource tracks appended after them.
								expandedPlaylist = playlistExpander
									.setDescription(playlist.getDescription())
									.setType(playlist.getType())
									.setImage(playlist.getImage())
									.setTracks(playlist.getTracks())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked again after building, since a CANCEL can arrive while the arrays are
					// read. The current playlist is then left unchanged.
					boolean isCancelled = (playlistExpander != null) && (playlistExpander.isCancelled());
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel found before building has been reported already.
					} else if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is committed before the shared playlist is swapped and the
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// broadcast that playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio69714_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);	
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, savedFilename);
						}
					} else {
						// A null result, for example when getResources returned null, is reported
						// as ERROR_EXPANDING with the old playlist's id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id, so ERROR goes out with neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist. A null current playlist or
				// filename still ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio69714_PlaylistManager.currentPlaylist, 
						intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME"));
			} else if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garvario.aghanisyria2016.Audio69714.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel any jobs in progress
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also runs onDestroy. onHandleIntent takes no action for
				// CANCEL.
				stopSelf();
			}
		}
		// Calling super queues the intent, CANCEL included, for onHandleIntent, and returns
		// IntentService's default start mode.
		return super.onStartCommand(intent, flags, startId);
	}

}
