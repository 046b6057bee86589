package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the playlist and the service's playback state off the UI thread.
 * The result is true when any entry changed.
 */
final class PlaylistLoadTask extends AsyncTask
{
  Audio69923 audio;

  @Override
  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    boolean bool1;
    if ((this.audio.playlist != null) && (this.audio.audioCacheService != null))
    {
      boolean bool2 = AppSettings.isAutoCacheEnabled();
      boolean bool3 = AppSettings.isAutoDownloadEnabled();
      if (this.audio.audioService != null)
      {
        boolean bool8 = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
        // When the service plays a different playlist, the empty item matches nothing, so no entry
        // counts as current.
        AudioItem localAudioItem1 = bool8 ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
        int k = this.audio.playlist.size();
        bool1 = false;
        for (int l = 0; (l < k) && (!isCancelled()); l++)
        {
          AudioItem localAudioItem2 = this.audio.playlist.getItem(l);
          if (localAudioItem2 != null)
          {
            String str1 = localAudioItem2.getUri();
            boolean bool9 = localAudioItem2.isSameAs(localAudioItem1);
            if (this.audio.audioCacheService.hasItem(str1))
            {
              // The cached flag is cleared when storage is unreadable or the cached file is missing.
              CacheItem localCacheItem = this.audio.audioCacheService.getItem(str1);
              // Drop the cached flag when the cached copy can no longer be used
              if ((localCacheItem.isCached()) && (!((bool2) && (this.audio.isCached(str1)))))
              {
                this.audio.audioCacheService.setDownloaded(str1, false);
                bool1 = true;
              }
              CacheState localCacheState = localCacheItem.getState();
              // Queued entries start caching only when storage is writable and the item is a
              // cacheable, non-local source.
              if ((bool3) && (localCacheState == CacheState.QUEUED))
              {
                if ((localAudioItem2.isCacheable()) && (!localAudioItem2.getType().isLocal()))
                  this.audio.audioCacheService.download(localAudioItem2.getUri(), false, false);
              }
              else if (((localCacheState == CacheState.PLAYING) || (localCacheState == CacheState.STREAMING)) && ((!bool8) || (!bool9)))
              {
                // Playing or streaming marks left on anything but the current item are reset to
                // STOPPED.
                this.audio.audioCacheService.setStatus(str1, CacheState.STOPPED);
                bool1 = true;
              }
            }
            // The current item's state is then rewritten from the service, overriding the checks
            // above.
            if ((bool8) && (bool9))
            {
              if (this.audio.audioService.isPlaying())
              {
                if (this.audio.audioService.isStreaming())
                {
                  this.audio.audioCacheService.setStatus(str1, CacheState.STREAMING);
                  bool1 = true;
                }
                else
                {
                  this.audio.audioCacheService.setStatus(str1, CacheState.PLAYING);
                  bool1 = true;
                }
              }
              else if (this.audio.audioService.isPaused())
              {
                this.audio.audioCacheService.setStatus(str1, CacheState.PAUSED);
                bool1 = true;
              }
            }
          }
        }
      }
      else
      {
        // Without the playback service only the cached flag is checked.
        int i = this.audio.playlist.size();
        bool1 = false;
        for (int j = 0; (j < i) && (!isCancelled()); j++)
        {
          AudioItem localAudioItem3 = this.audio.playlist.getItem(j);
          if (localAudioItem3 != null)
          {
            String str2 = localAudioItem3.getUri();
            if ((this.audio.audioCacheService.hasItem(str2)) && (this.audio.audioCacheService.getItem(str2).isCached()) && (!((bool2) && (this.audio.isCached(str2)))))
            {
              this.audio.audioCacheService.setDownloaded(str2, false);
              bool1 = true;
            }
          }
        }
      }
    }
    else
    {
      if (this.audio.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.audio.audioCacheService;
      }
      bool1 = false;
    }
    return new Boolean(bool1);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object paramObject)
  {
    boolean bool = ((Boolean)paramObject).booleanValue();
    // Cancelled or unchanged results leave the list untouched.
    if ((!isCancelled()) && (bool))
    {
      BaseAdapter localBaseAdapter = (BaseAdapter)this.audio.getListAdapter();
      if (localBaseAdapter != null)
        localBaseAdapter.notifyDataSetChanged();
    }
  }
}
