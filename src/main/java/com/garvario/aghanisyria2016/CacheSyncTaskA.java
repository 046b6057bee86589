/*
 * Background task that brings the cache service's per-item records into line with the activity's
 * playlist and settings, then refreshes the list if anything changed. doInBackground walks each
 * playlist item and clears the downloaded flag on cached items that are no longer wanted. When
 * auto-download is on it restarts queued remote downloads. If the playback service is bound, it
 * also resets stale PLAYING or STREAMING records to STOPPED and stamps the current item's status.
 * onPostExecute then uses the returned change flag on the main thread.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskA extends AsyncTask
{
	/**
	 * This field must be set before execute, since doInBackground dereferences it without a check.
	 */
	Audio69861 activity;
	@Override protected void onCancelled() {}
	
	
	
	
	
	protected Object doInBackground(Object[] args)
	{
		boolean anyChanges = false;
		
		// With no playlist or no cache service, nothing is checked and false is returned.
		if(this.activity.playlist != null && this.activity.audioCacheService != null)
		{
			final boolean autoCache = AppSettings.isAutoCacheEnabled();
			final boolean useQueue = AppSettings.isAutoDownloadEnabled();
			
			if(this.activity.audioService != null)
			{
				// inPlaylist is true only when the service holds this same playlist. Otherwise
				// currentItem is AudioItem.empty(), and the status update below is skipped because
				// it also needs inPlaylist.
				final boolean inPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				final AudioItem currentItem = inPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				
				final int totalItems = this.activity.playlist.size();
				for(int i = 0; i < totalItems; i++)
				{
					// Cancellation is checked once per item and returns the changes found so far.
					if(this.isCancelled()) return new Boolean(anyChanges);
					
					final AudioItem item = this.activity.playlist.getItem(i);
					if(item == null) continue;
					
					final String itemId = item.getUri();
					boolean isCurrentItem = item.isSameAs(currentItem);
					
					// Check item status in cache.
					if(this.activity.audioCacheService.hasItem(itemId))
					{
						// A cached record is marked not downloaded when auto-cache is off, or when
						// Audio69861.isCached reports the item as not cached for this activity.
						final CacheItem storedItem = this.activity.audioCacheService.getItem(itemId);
						
						// Cached but not needed.
						if(storedItem.isCached() && (!autoCache || !Audio69861.isCached(this.activity, itemId)))
						{
							this.activity.audioCacheService.setDownloaded(itemId, false);
							anyChanges = true;
						}
						
						// Not used or stopped, but still considered active by cache.
						final CacheState state = storedItem.getState();
						
						// A queued item is downloaded only if it is cacheable and not local. This
						// branch leaves anyChanges untouched, so it alone never refreshes the
						// list.
						if(useQueue && state == CacheState.QUEUED)
						{
							if(item.isCacheable() && !item.getType().isLocal())
								this.activity.audioCacheService.download(item.getUri(), false, false);
						}
						else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!inPlaylist || !isCurrentItem))
						{
							// Only the service's current item may stay PLAYING or STREAMING; any
							// other item with that status is reset.
							this.activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
							anyChanges = true;
						}
					}
					
					// Update current item status.
					if(inPlaylist && isCurrentItem)
					{
						// The current item's status is written even when it has no cache record.
						// It counts as a change whenever the service is playing or paused, so the
						// list refreshes after every such run.
						if(this.activity.audioService.isPlaying())
						{
							if(this.activity.audioService.isStreaming())
							{
								this.activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
								anyChanges = true;
							}
							else
							{
								this.activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
								anyChanges = true;
							}
						}
						else if(this.activity.audioService.isPaused())
						{
							this.activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
							anyChanges = true;
						}
					}
				} // for
			}
			else
			{
				// Without the playback service, only the downloaded flag is reconciled and
				// statuses are left alone.
				final int totalItems = this.activity.playlist.size();
				
				// We don't have access to playback service, so just check cached status.
				for(int i = 0; i < totalItems; i++)
				{
					if(this.isCancelled()) return new Boolean(anyChanges);
					
					final AudioItem item = this.activity.playlist.getItem(i);
					if(item == null) continue;
					
					final String itemId = item.getUri();
					
					if(this.activity.audioCacheService.hasItem(itemId))
					{
						final CacheItem storedItem = this.activity.audioCacheService.getItem(itemId);
						if(storedItem.isCached() && (!autoCache || !Audio69861.isCached(this.activity, itemId)))
						{
							// Cached but not needed.
							this.activity.audioCacheService.setDownloaded(itemId, false);
							anyChanges = true;
						}
					}
				}	
			}
		}
		
		return new Boolean(anyChanges);
	}
	
	
	
	
	
	protected void onPostExecute(Object result)
	{
		final Boolean anyChanges = ((Boolean) result).booleanValue();
		
		// Once the task is cancelled, no refresh is done.
		if(this.isCancelled()) return;
		
		if(anyChanges)
		{
			// The adapter may not be set yet, so it is null-checked before notifying.
			final BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
			
			if(listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}
	}
}
