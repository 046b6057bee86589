/*
 * Runs playlist jobs on the IntentService worker thread, handling queued intents one after
 * another. LOAD reads a playlist file with PlaylistStore, EXPAND builds a new playlist from the
 * current one plus tracks listed in string-array resources, and SAVE writes the current playlist
 * to a file. A successful LOAD or EXPAND stores its playlist in a static field, which is the input
 * EXPAND and SAVE use later in the same process. Every step writes a PlaylistStatus to a field and
 * to this class's own preferences file, read back by the static getStatus and is… helpers, and
 * results go out as broadcasts. CANCEL is handled in onStartCommand on the main thread, which sets
 * volatile flags that the worker looks at after loading or building.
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

public class Audio69923_PlaylistManager extends IntentService {

	/**
	 * One value shared by every instance that survives the service being destroyed while the
	 * process lives; written only after a successful LOAD or EXPAND, and read by EXPAND and SAVE
	 * as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile since the main thread, in onStartCommand and onDestroy, writes these fields while
	 * the worker thread in onHandleIntent reads them.
	 */
	volatile private PlaylistStore storage;
	volatile private	PlaylistBuilder expander;
	volatile private	boolean cancelled;
	/**
	 * Holds the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
	 * which is why setStatus must come before them.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio69923_PlaylistManager() {
		// IntentService gives its worker thread this name.
		super("Audio69923_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return Audio69923_PlaylistManager.currentPlaylist;
    }

    /**
     * Gives a playlist only when the file was read and is not too old; every other case returns
     * null with the reason left in status. A maxAge of 0 or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;		
		
		// Kept in the field so that onStartCommand and onDestroy can mark this load cancelled; any
		// earlier store is replaced.
		this.storage = new PlaylistStore();					
		if (this.storage != null) {
			try {
				// Taking the time before the load means the age counts from the start of the read,
				// not its end.
				long atTime = System.currentTimeMillis();
				this.storage.load(this, filename);
				// On a cancelled open no status is set, so the caller gets null and the previous
				// status; a failed one gives ERROR_LOADING.
				if (!this.storage.isCancelled() && !this.storage.isFailed()) {
					long age = atTime - this.storage.timestamp;	
					// For example, with maxAge 86400000 and a stamp 25 hours old, age is 90000000
					// and exceeds it, giving STALE and null; a stamp in the future gives a
					// negative age and is STALE as well.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.storage.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.storage.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// A missing file gives NOT_FOUND instead of ERROR_LOADING; this catch must precede
				// the IOException one, since that broader catch would otherwise handle it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();		
				this.setStatus(PlaylistStatus.ERROR_LOADING);			
			}		
		}
		
		return playlist;
	}
    
    /**
     * Returns the status last committed by any instance, letting callers outside the service poll
     * it, or UNKNOWN if none has been stored; setStatus writes the constant name, and valueOf
     * converts it back.
     */
    static PlaylistStatus getStatus(ContextWrapper from) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = from.getSharedPreferences("com.garvario.aghanisyria2016.Audio69923.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}				
		return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		Audio69923_PlaylistManager.currentPlaylist = playlist;
	}   
    
	/**
	 * Without a playlist or a non-empty filename, no write happens and the method falls to
	 * ERROR_SAVING and an error broadcast; after a good write it returns early, so those last two
	 * steps only run on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The field lets a CANCEL mark this save cancelled, whereas onDestroy skips the store
			// while status is SAVING.
			this.storage = new PlaylistStore(playlist);
			if (this.storage == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Notify anything listening that Playlist has been saved
				Intent filterIntent = new Intent();
				filterIntent.setAction("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
				filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(filterIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);	
		this.broadcastError(filename, null);
	}
    
    /**
     * Field and preferences file are updated together; commit is synchronous, so an immediate
     * getStatus call sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.garvario.aghanisyria2016.Audio69923.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts ERROR with the current status as its reason, so the status must be set
	 * beforehand; FILENAME and PLAYLIST_ID are included only when non-null, EXPAND errors sending
	 * the id instead of a filename.
	 */
	private void broadcastError(String filename, String playlistId) {		
		Intent filterIntent = new Intent();
		filterIntent.setAction("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.ERROR");
		filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
		filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(filterIntent);	
	}
	

	/**
	 * These use the persisted status rather than the field, so no service reference is needed;
	 * they return the last committed value, possibly from a run that has ended.
	 */
	static boolean isExpanding(ContextWrapper from) {
		return getStatus(from) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper from) {
		PlaylistStatus status = getStatus(from);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper from) {
		PlaylistStatus status = getStatus(from);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}    

	/**
	 * Unless status is SAVING, a pending or running store is marked cancelled, so a write already
	 * under way can complete; a builder that is running or pending is cancelled.
	 */
	@Override
	public void onDestroy() {			
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
			this.storage.state = TaskState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Invoked on the worker thread once per queued intent, in order, so LOAD, EXPAND and SAVE
	 * never run at the same time; an unmatched action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.LOAD".equals(action)) {	
				// Committing LOADING up front makes isLoadingOrExpanding true for the whole read.
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");		
				long maxAge =  intent.getLongExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours
					
				// With no FILENAME, or an empty one, the job ends at once as ERROR_LOADING and no
				// store is made.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);	
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
				
					// Check that loading was not cancelled				
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {				
						// Cancellation is checked before the result, so a playlist that loaded
						// anyway is discarded and CANCELLED_LOADING is reported.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);					
						this.broadcastError(filename, null);	
					}
					else if (playlist != null) {
						// Make sure Playlist is loaded successfully						
						if (playlist != null) {
							// Notify everyone that the Playlist has been loaded
							Intent filterIntent = new Intent();
							filterIntent.setAction("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_LOADED");
							filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only this step and the expand path replace the current playlist, so
							// a load that fails or is cancelled leaves the old one in place.
							Audio69923_PlaylistManager.setCurrentPlaylist(playlist);
							filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(filterIntent);					
						}					
					}
					else {
						// Notify anything listening that Playlist could not be loaded
						Intent filterIntent = new Intent();
						// STATUS carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						filterIntent.setAction("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
						filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS", this.status.name());
						filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(filterIntent);						
					}	
				}			
			}
			else if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
								
				Playlist playlist = null;
				// The starting point is the playlist from an earlier LOAD or EXPAND; if there is
				// none, the job fails as ERROR_EXPANDING and the error carries no filename or id.
				Playlist original = getCurrentPlaylist();
				
				if (original == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);	
				}
				else {
					String originalPlaylistID = original.getId();
					// Each id refers to a string array in the app resources, and all four arrays
					// go to addTracks together.
					int filesResourcesID = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourcesID = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourcesID = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourcesID = intent.getIntExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);		
					String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
					// A null FILENAME passes and an empty one fails this test;
					// SAVE_AFTER_EXPANDING, false if absent, then decides, and savePlaylist turns
					// a null name into ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename);
					if (savePlaylist) {
						savePlaylist = intent.getBooleanExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// Check that expanding was not cancelled				
					if (this.cancelled) {				
						// This catches only a CANCEL that arrived before the build; one that comes
						// during the build is found by the builder check below.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						this.broadcastError(null, original.getId());	
					}
					else if (original != null) {
						
						Resources resources = this.getResources();
						if (resources != null) {
							
							// The builder starts from the original id and name, and the chain
							// copies source, description, image and type before adding the
							// resource tracks.
							this.expander = new PlaylistBuilder(original.getId(), original.getName());
							if (this.expander != null) {
							
								// Get the files and the titles, descriptions and track types													
								// for each item on the Playlist from the Resources
								String[] files = resources.getStringArray(filesResourcesID);
								String[] names = resources.getStringArray(titlesResourcesID);
								String[] descriptions = resources.getStringArray(descriptionsResourcesID);
								String[] trackTypes = resources.getStringArray(trackTypesResourcesID);
					
								// Expand the current Playlist into a new Playlist adding tracks
								playlist = this.expander
									.setSource(original.getSource())
									.setDescription(original.getDescription())
									.setImage(original.getImage())
									.setType(original.getType())
									.addTracks(files, names, descriptions, trackTypes)
									.build();							
							}
						}
					}
					
					// Check that expander was not cancelled				
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel found before building has been reported already.
					}
					else if (this.expander != null && this.expander.isCancelled()) {				
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						this.broadcastError(null, originalPlaylistID);	
					}
					else if (playlist != null) {										
						this.setStatus(PlaylistStatus.EXPANDED);	
						if (playlist != null) {
							// Notify everyone that the Playlist has been expanded		
							Intent filterIntent = new Intent();
							filterIntent.setAction("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Setting the current playlist before broadcasting means receivers
							// calling getCurrentPlaylist get the expanded one.
							Audio69923_PlaylistManager.setCurrentPlaylist(playlist);
							filterIntent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							this.sendBroadcast(filterIntent);					
						}
						
						// The save follows the EXPANDED broadcast, so status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							this.savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);	
						this.broadcastError(null, originalPlaylistID);	
					}		
				}				
			}
			else if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the current playlist, and with no current playlist savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME");
				this.savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so a CANCEL acts
	 * during a running job: it sets the flag, marks the store cancelled, cancels the builder and
	 * requests a stop. The intent still goes to super and reaches onHandleIntent later, where
	 * CANCEL does nothing.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel our work ...
		if (intent != null) {
			// Trigger a cancellation and cancel any pending work
			if ("com.garvario.aghanisyria2016.Audio69923.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;				
				if (this.storage != null) {
					this.storage.state = TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// ... and then stop ourselves
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
