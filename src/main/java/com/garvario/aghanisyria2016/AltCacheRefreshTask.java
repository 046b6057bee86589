/*
 * Walks every item of player.playlist in doInBackground and checks each known cache entry against
 * the current storage settings and against what player.playerService reports as playing. Along the
 * way it clears downloaded flags that no longer hold, starts queued downloads, and rewrites
 * PLAYING, STREAMING and PAUSED marks so that only the service's current item carries them. The
 * player field must be set before execute, and every cache write happens on the background thread.
 * The Boolean result reaches onPostExecute on the UI thread, which redraws the list adapter only
 * when some write was made.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the shown playlist in line with network and playback state off the
 * UI thread, and refreshes the list when anything changed.
 */
final class AltCacheRefreshTask extends AsyncTask {

	/**
	 * The args are never read. The result is true when at least one setDownloaded or setStatus
	 * call was made during this pass.
	 */
	protected final Object doInBackground(Object[] args) {
		boolean cacheChanged = false;
		
		// Without a playlist or a cache service it returns false and the list is left as it is.
		if ((player.playlist != null) && (player.cacheService != null)) {
        	// Both settings are read once before the loop, so every item in this pass sees the
        	// same storage state even if the mount changes midway.
        	boolean autoCacheEnabled = AppSettings.isAutoCacheEnabled();
        	boolean autoDownloadEnabled = AppSettings.isAutoDownloadEnabled();
			
			if (player.playerService != null) {
	            boolean isActivePlaylist = player.playlist.isSamePlaylist(player.playerService.getPlaylist());
	            // isActiveItem is only acted on together with isActivePlaylist, so the empty item
	            // never marks an entry as playing.
	            AudioItem activeItem = isActivePlaylist ? player.playerService.getCurrentItem() : AudioItem.empty();
	            
				// The size is read once, and items are fetched by index.
				int size = player.playlist.size();
				// Stops early when cancelled; entries already updated stay updated.
				for (int i = 0; (i < size) && !isCancelled(); i++) {
	        		AudioItem item = player.playlist.getItem(i);
	        		// A null entry is skipped and does not count as a change.
	        		if (item != null) {
		        		String audioPath = item.getUri();
		        		
		                boolean isActiveItem = item.isSameAs(activeItem);
				        // Only entries the cache service already knows are checked here, but the
				        // current item below can still receive a status even when it has no entry.
				        if (player.cacheService.hasItem(audioPath)) {
				        	// For example, with external storage removed autoCacheEnabled is
				        	// false, so an entry marked cached loses its flag even if
				        	// player.isCached would find the file.
				        	CacheItem cacheItem = player.cacheService.getItem(audioPath);
				            // A downloaded flag is kept only while cached files are usable and the
				            // track's file is cached; otherwise it is cleared.
				            if (cacheItem.isCached() && !(autoCacheEnabled && player.isCached(audioPath))) {
				    			player.cacheService.setDownloaded(audioPath, false);
				    			cacheChanged = true;
				            }

				            CacheState state = cacheItem.getState();
				            // With auto-download on, queued items that are cacheable and not local
				            // start downloading.
				            if (autoDownloadEnabled && (state == CacheState.QUEUED)) {
			                    if (item.isCacheable()) {
			                        if (!item.getType().isLocal()) {
			                            // Starting a download does not set cacheChanged, so
			                            // queuing downloads alone never redraws the list.
			                            player.cacheService.download(item.getUri(), false, false);
			                        }
			                    }
				            } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
				            	// PLAYING or STREAMING marks on anything but the service's current
				            	// item are reset to STOPPED.
				            	if (!isActivePlaylist || !isActiveItem) {
									player.cacheService.setStatus(audioPath, CacheState.STOPPED);
									cacheChanged = true;
				            	}
				            }
				        }
		                // The current item mirrors the service: STREAMING or PLAYING while
		                // playing, PAUSED when paused, unchanged otherwise.
		                if (isActivePlaylist && isActiveItem) {
		                	// While playback runs, the status is written on every pass, so
		                	// cacheChanged becomes true and the list redraws each time the task
		                	// runs.
		                	if (player.playerService.isPlaying()) {
			                    if (player.playerService.isStreaming()) {
					    			player.cacheService.setStatus(audioPath, CacheState.STREAMING);
					    			cacheChanged = true;
			                    } else {
					    			player.cacheService.setStatus(audioPath, CacheState.PLAYING);
					    			cacheChanged = true;
			                    }
		                	} else if (player.playerService.isPaused()) {
				    			player.cacheService.setStatus(audioPath, CacheState.PAUSED);
				    			cacheChanged = true;
		                	}
		                }
	        		}
				}
			} else {
				// With no player service, only download flags are cleared and playback states are
				// left untouched.
				int size = player.playlist.size();
				for (int i = 0; (i < size) && !isCancelled(); i++) {
	        		AudioItem item = player.playlist.getItem(i);
	        		if (item != null) {
		        		String audioPath = item.getUri();
			            if (player.cacheService.hasItem(audioPath)) {
			        		CacheItem cacheItem = player.cacheService.getItem(audioPath);
				            if (cacheItem.isCached() && !(autoCacheEnabled && player.isCached(audioPath))) {
				    			player.cacheService.setDownloaded(audioPath, false);
				    			cacheChanged = true;
				            }
			            }
	        		}
				}
			}
		}
		
		// AsyncTask is used raw here, so the flag travels as an Object and onPostExecute unboxes
		// it.
		return new Boolean(cacheChanged);
	}

	/**
	 * Does nothing, so cache writes made before cancellation stay in the cache service.
	 */
	protected final void onCancelled() {
	}

	protected final void onPostExecute(Object returnFlag) {
        // doInBackground always returns a Boolean, so this cast always matches.
        boolean cacheChanged = ((Boolean)returnFlag).booleanValue();
		// A cancelled task never refreshes the adapter, even if it already changed the cache.
		if (!isCancelled() && cacheChanged) {
			// The cast takes the player's list adapter to be a BaseAdapter, and a null adapter is
			// skipped.
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Package-visible and set by the creator; read on the worker thread in doInBackground and on
     * the UI thread in onPostExecute.
     */
    Audio69719 player;
}
