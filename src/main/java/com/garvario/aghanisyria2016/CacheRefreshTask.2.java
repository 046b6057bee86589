package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the shown playlist in line with network and playback state off the
 * UI thread, and refreshes the list when anything changed.
 */
final class CacheRefreshTask extends AsyncTask {

	protected final Object doInBackground(Object[] args) {
		boolean cacheChanged = false;
		
		// Without a playlist or a cache service it returns false and the list is left as it is.
		if ((player.playlist != null) && (player.cacheService != null)) {
        	boolean networkAvailable = NetworkState.isNetworkAvailable();
        	boolean networkMetered = NetworkState.isNetworkMetered();
			
			if (player.playerService != null) {
	            boolean isActivePlaylist = player.playlist.isSamePlaylist(player.playerService.getPlaylist());
	            // isActiveItem is only acted on together with isActivePlaylist, so the empty item
	            // never marks an entry as playing.
	            AudioItem activeItem = isActivePlaylist ? player.playerService.getCurrentItem() : AudioItem.empty();
	            
				int size = player.playlist.size();
				// Stops early when cancelled; entries already updated stay updated.
				for (int i = 0; (i < size) && !isCancelled(); i++) {
	        		AudioItem item = player.playlist.get(i);
	        		if (item != null) {
		        		String audioPath = item.getAudioPath();
		        		
		                boolean isActiveItem = item.isSameAs(activeItem);
				        if (player.cacheService.contains(audioPath)) {
				        	CacheItem cacheItem = player.cacheService.get(audioPath);
				            // A download flag is kept only while the network is up and the track
				            // is active; otherwise it is cleared.
				            if (cacheItem.isDownloading() && !(networkAvailable && player.isTrackActive(audioPath))) {
				    			player.cacheService.setDownloading(audioPath, false);
				    			cacheChanged = true;
				            }

				            CacheState state = cacheItem.getState();
				            // On a metered network, queued items whose download options forbid
				            // metered use are taken off the queue.
				            if (networkMetered && (state == CacheState.QUEUED)) {
			                    if (item.isCacheable()) {
			                        if (!item.getDownloadOptions().allowsMetered()) {
			                            player.cacheService.setQueued(item.getAudioPath(), false, false);
			                        }
			                    }
				            } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
				            	// PLAYING or STREAMING marks on anything but the service's current
				            	// item are reset to STOPPED.
				            	if (!isActivePlaylist || !isActiveItem) {
									player.cacheService.setState(audioPath, CacheState.STOPPED);
									cacheChanged = true;
				            	}
				            }
				        }
		                // The current item mirrors the service: STREAMING or PLAYING while
		                // playing, PAUSED when paused, unchanged otherwise.
		                if (isActivePlaylist && isActiveItem) {
		                	if (player.playerService.isPlaying()) {
			                    if (player.playerService.isStreaming()) {
					    			player.cacheService.setState(audioPath, CacheState.STREAMING);
					    			cacheChanged = true;
			                    } else {
					    			player.cacheService.setState(audioPath, CacheState.PLAYING);
					    			cacheChanged = true;
			                    }
		                	} else if (player.playerService.isPaused()) {
				    			player.cacheService.setState(audioPath, CacheState.PAUSED);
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
	        		AudioItem item = player.playlist.get(i);
	        		if (item != null) {
		        		String audioPath = item.getAudioPath();
			            if (player.cacheService.contains(audioPath)) {
			        		CacheItem cacheItem = player.cacheService.get(audioPath);
				            if (cacheItem.isDownloading() && !(networkAvailable && player.isTrackActive(audioPath))) {
				    			player.cacheService.setDownloading(audioPath, false);
				    			cacheChanged = true;
				            }
			            }
	        		}
				}
			}
		}
		
		return new Boolean(cacheChanged);
	}

	protected final void onCancelled() {
	}

	protected final void onPostExecute(Object returnFlag) {
        boolean cacheChanged = ((Boolean)returnFlag).booleanValue();
		// A cancelled task never refreshes the adapter, even if it already changed the cache.
		if (!isCancelled() && cacheChanged) {
			BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

    Audio69719 player;
}
