/*
 * Brings the cache service's per-item state in line with the screen's playlist on a background
 * thread, and refreshes the list adapter if anything changed. With the audio service bound, it
 * also stops stale PLAYING or STREAMING marks, starts queued downloads and marks the current
 * item's play state. Without the service, it only clears cached flags. The result is a Boolean
 * telling whether any state was written.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistLoadTask extends AsyncTask
{
  /**
   * No constructor sets this field, so it must be assigned before the task is executed.
   */
  Audio69923 audio;

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Without a playlist or a cache service, the task reports no change.
    if ((this.audio.playlist != null) && (this.audio.audioCacheService != null))
    {
      boolean autoCache = AppSettings.isAutoCacheEnabled();
      boolean autoDownload = AppSettings.isAutoDownloadEnabled();
      if (this.audio.audioService != null)
      {
        // The service's current item counts only when the service plays this same playlist;
        // otherwise AudioItem.empty() is compared instead.
        boolean playlistActive = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
        AudioItem currentItem = playlistActive ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.audio.playlist.size();
        changed = false;
        // Cancellation stops the loop early, and changed reflects only the items handled so far.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String uri = item.getUri();
            boolean isCurrent = item.isSameAs(currentItem);
            if (this.audio.audioCacheService.hasItem(uri))
            {
              // The cached flag is cleared when storage is unreadable or the cached file is missing.
              CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
              // Drop the cached flag when the cached copy can no longer be used
              if ((cacheItem.isCached()) && (!((autoCache) && (this.audio.isCached(uri)))))
              {
                this.audio.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // Queued entries start caching only when storage is writable and the item is a
              // cacheable, non-local source.
              if ((autoDownload) && (state == CacheState.QUEUED))
              {
                if ((item.isCacheable()) && (!item.getType().isLocal()))
                  this.audio.audioCacheService.download(item.getUri(), false, false);
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!playlistActive) || (!isCurrent)))
              {
                // Because this is an else branch, a QUEUED item under auto-download is never reset
                // here; only PLAYING or STREAMING marks on an item that is not the active current
                // track become STOPPED.
                this.audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's status is written even if hasItem returned false. changed is set
            // on every run during play or pause, even when the status is already the same.
            if ((playlistActive) && (isCurrent))
            {
              if (this.audio.audioService.isPlaying())
              {
                if (this.audio.audioService.isStreaming())
                {
                  this.audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.audio.audioService.isPaused())
              {
                this.audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // Without the service, play states are left as they are, and only unusable cached flags
        // are cleared.
        int count = this.audio.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = this.audio.playlist.getItem(i);
          if (item != null)
          {
            String uri = item.getUri();
            if ((this.audio.audioCacheService.hasItem(uri)) && (this.audio.audioCacheService.getItem(uri).isCached()) && (!((autoCache) && (this.audio.isCached(uri)))))
            {
              this.audio.audioCacheService.setDownloaded(uri, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      changed = false;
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
    // The adapter is refreshed only for an uncancelled run that wrote some state.
    boolean changed = ((Boolean)result).booleanValue();
    if ((!isCancelled()) && (changed))
    {
      BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}
