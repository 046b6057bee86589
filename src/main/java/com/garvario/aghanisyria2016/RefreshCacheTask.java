/*
 * In the background, syncs cache-service entries with the player's playlist. It clears downloaded
 * flags that are not kept, starts queued downloads and marks the current item's playing state. The
 * list adapter refreshes only if something changed.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheTask
extends AsyncTask
{
    /**
     * This must be set before execute, because no constructor sets it.
     */
    Audio69974 player;

    @Override
    protected final Object doInBackground(Object[] params)
    {
		// A missing playlist or cache service returns false, so no refresh follows.
		if (this.player.playlist == null || this.player.audioCacheService == null) return new Boolean(false);
		boolean autoCache = AppSettings.isAutoCacheEnabled();
		boolean downloadQueue = AppSettings.isAutoDownloadEnabled();
		boolean changed = false;

		if (this.player.audioService != null)
		{
			boolean playlistActive = this.player.playlist.isSamePlaylist(this.player.audioService.getPlaylist());
			// Only the playlist the service is playing has a current item; any other playlist
			// compares against AudioItem.empty().
			AudioItem current = playlistActive ? this.player.audioService.getCurrentItem() : AudioItem.empty();
			int count = this.player.playlist.size();

			for (int i = 0; i < count; i++)
			{
				// On cancel the loop stops, and onPostExecute then skips the refresh.
				if (isCancelled()) break;
				AudioItem item = this.player.playlist.getItem(i);
				if (item == null) continue;
				String path = item.getUri();
				boolean isCurrent = item.isSameAs(current);

				if (this.player.audioCacheService.hasItem(path))
				{
					CacheItem cacheItem = this.player.audioCacheService.getItem(path);

					if (cacheItem.isCached())
					{
						// A downloaded flag survives only when auto-cache is on and the item has a
						// cached file.
						boolean protect = autoCache && this.player.isTrackCached(path);

						if (!protect)
						{
							this.player.audioCacheService.setDownloaded(path, false);
							changed = true;
						}
					}

					CacheState state = cacheItem.getState();

					if (downloadQueue && state == CacheState.QUEUED)
					{
						// A queued item downloads only when auto-download is on and the item is
						// cacheable and not local.
						if (item.isCacheable() && !item.getType().isLocal())
						{
							this.player.audioCacheService.download(item.getUri(), false, false);
						}
					}
					else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
					{
						// A PLAYING or STREAMING mark on any item other than the active current
						// one is reset to STOPPED.
						if (!playlistActive || !isCurrent)
						{
							this.player.audioCacheService.setStatus(path, CacheState.STOPPED);
							changed = true;
						}
					}
				}

				// The current item is marked on every pass, so changed is true whenever it plays
				// or is paused, even if the mark was already set.
				if (playlistActive && isCurrent)
				{
					if (this.player.audioService.isPlaying())
					{
						if (this.player.audioService.isStreaming())
						{
							this.player.audioCacheService.setStatus(path, CacheState.STREAMING);
							changed = true;
						}
						else
						{
							this.player.audioCacheService.setStatus(path, CacheState.PLAYING);
							changed = true;
						}
					}
					else if (this.player.audioService.isPaused())
					{
						this.player.audioCacheService.setStatus(path, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		}
		else
		{
			// With no audio service, only downloaded flags are checked.
			int count = this.player.playlist.size();

			for (int i = 0; i < count; i++)
			{
				if (isCancelled()) break;
				AudioItem item = this.player.playlist.getItem(i);
				if (item == null) continue;
				String path = item.getUri();

				if (this.player.audioCacheService.hasItem(path))
				{
					CacheItem cacheItem = this.player.audioCacheService.getItem(path);

					if (cacheItem.isCached())
					{
						boolean protect = autoCache && this.player.isTrackCached(path);

						if (!protect)
						{
							this.player.audioCacheService.setDownloaded(path, false);
							changed = true;
						}
					}
				}
			}
		}

		return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
		// A cancelled task or a false result leaves the list as it is.
		if (!isCancelled() && (Boolean) result)
		{
			BaseAdapter adapter = (BaseAdapter) this.player.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
    }
}
