/*
 * In the background, brings the cache service's per-item records in line with the playlist, the
 * cache settings and the player. For each item with a cache record, a cached mark is cleared when
 * auto-cache is off or audio.isCached fails. When a player is bound, it also starts queued
 * downloads, stops stale playing or streaming marks, and copies the player's state onto the
 * current item. The Boolean result says whether anything changed; onPostExecute then refreshes the
 * list adapter unless the task was cancelled.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {	
	/**
	 * Set by the caller before execute. doInBackground dereferences it without a null check.
	 */
	Audio69714 audio;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean updatedList = false;
		
		// With no playlist or no cache service, nothing is checked and the result is false.
		if (audio.playlist == null || audio.audioCacheService == null) {			
		} else {			
			boolean autoCacheEnabled = AppSettings.isAutoCacheEnabled();	
			boolean autoDownloadEnabled = AppSettings.isAutoDownloadEnabled();
			
			if (audio.audioService != null) {
				// Keep current + playlist statuses in sync
				boolean playerUsingActiveList = 
				  audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem = playerUsingActiveList ?
									    audio.audioService.getCurrentItem() :
									    AudioItem.empty();
									                  
				int playlistSize = audio.playlist.size();
				for (int i = 0; i < playlistSize; i++) {
		            // Cancellation is checked once per item. A cancel stops the loop before the
		            // next item, but status changes already written stay in place.
		            if (isCancelled()) break;   		            					            
		            
					AudioItem item = audio.playlist.getItem(i);
					if (item != null) {
						String guid = item.getUri();	
						boolean isCurrentItem = item.isSameAs(currentItem);								
						if (audio.audioCacheService.hasItem(guid)) {
							CacheItem cacheItem = audio.audioCacheService.getItem(guid);
							if (cacheItem.isCached()) {
								if (!autoCacheEnabled || !audio.isCached(guid)) {
									// Cache unusable or the file is missing
									audio.audioCacheService.setDownloaded(guid, false);
									updatedList = true;
								}
							}
							CacheState cacheState = cacheItem.getState();
							// A queued record starts a download only for cacheable, non-local
							// items. Without auto-download, a queued record is left alone.
							if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {
								if (item.isCacheable() && 
									!item.getType().isLocal()) {
									audio.audioCacheService.download(item.getUri(), 
											                         false, false);
								}
							} else if (cacheState == CacheState.PLAYING || 
									   cacheState == CacheState.STREAMING) {
								// Marked as playing; if current item + playlist
								// aren't in sync or it is not the current item,
								// mark it stopped
								if (!playerUsingActiveList || !isCurrentItem) {
									audio.audioCacheService.setStatus(guid, 
		            		                                         CacheState.STOPPED);
									updatedList = true;
								}
							}
						}
						// The player's state is written whether or not the item has a cache
						// record. Example: if the player is streaming item 2 of the active list,
						// item 2 becomes STREAMING and any other PLAYING or STREAMING record
						// becomes STOPPED. A player that is neither playing nor paused leaves the
						// status unchanged.
						if (playerUsingActiveList && isCurrentItem) {
		            		// Update cache state to reflect the current player state
			            	if (audio.audioService.isPlaying()) {
			            		if (audio.audioService.isStreaming()) {
			            			audio.audioCacheService.setStatus(guid, CacheState.STREAMING);
			            			updatedList = true;
			            		} else {
			            			audio.audioCacheService.setStatus(guid, CacheState.PLAYING);
			            			updatedList = true;
			            		}						            		
						    } else if (audio.audioService.isPaused()) {
						    	audio.audioCacheService.setStatus(guid, CacheState.PAUSED);
						    	updatedList = true;
		            		} 
						}
					}			
				}					
            } else {
            	// No audioService connection; only check the saved data
            	// of entries that match a cache item
            	int playlistSize = audio.playlist.size();
            	// Without a player, only the cached-file check runs. Playing marks and queued
            	// downloads are untouched.
            	for (int i = 0; i < playlistSize; i++) {
            		if (isCancelled()) break;
	            	AudioItem item = audio.playlist.getItem(i);
	            	if (item != null) {
	            		String guid = item.getUri();
	            		if (audio.audioCacheService.hasItem(guid)) {
	            			CacheItem cacheItem = audio.audioCacheService.getItem(guid);
	            			if (cacheItem.isCached()) {
	            				if (!autoCacheEnabled || 
	            					!audio.isCached(guid)) {
	            					// Cache unusable or the file is missing
	            					audio.audioCacheService.setDownloaded(guid, false);
	            					updatedList = true;
	            				}
	            			}
	            		}
	            	}
            	}
            }
		}
		
		// The result is boxed because the AsyncTask is untyped; onPostExecute casts it back to
		// Boolean.
		return new Boolean(updatedList);
	}
	
	@Override
	protected final void onCancelled() { }
	
	@Override
	protected final void onPostExecute(Object result) {
		Boolean updatedList = (Boolean)result;
		// After a cancel the adapter is not notified, even if records were changed before the loop
		// stopped.
		if (!isCancelled() && updatedList.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}			
		}
	}	
}
