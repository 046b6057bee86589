/*
 * Runs off the UI thread to bring each playlist item's cache entry in line with the settings, the
 * files on disk and the player service, then reports to the list adapter on the UI thread. The
 * activity field must be set before execute, and every check reads the activity's fields at that
 * moment. Two loops share the downloaded-flag check. The loop used when the service is bound also
 * queues downloads and fixes play statuses; the other fixes only the flags.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that matches cache entries to the shown playlist. The Boolean result says
 * whether any entry changed, and the list is redrawn only then.
 */
final class InfoLoadTask extends AsyncTask
{
    /**
     * Must be set before execute, since doInBackground dereferences it at once.
     */
    Audio71036 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        // With no playlist or no cache service there is nothing to match, so the result is false.
        if (activity.playlist == null || activity.cacheService == null) return new Boolean(false);
        // Settings are read once per pass, so a change made during the pass takes effect on the
        // next run.
        boolean autoCache = AppSettings.isAutoCacheEnabled();
        boolean autoDownload = AppSettings.isAutoDownloadEnabled();
        boolean changed = false;

        if (activity.playerService != null)
        {
            // Playing statuses are kept only for the current item, and only if this playlist is
            // the one the service holds.
            boolean playlistActive = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
            // isCurrent is only read together with playlistActive, so the value of current for an
            // inactive playlist never decides anything.
            AudioItem current = playlistActive ? activity.playerService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();

            for (int i = 0; i < count; i++)
            {
                // Checked per item, so a cancelled task stops partway through the list. Entries
                // already changed stay changed.
                if (isCancelled()) break;
                AudioItem item = activity.playlist.getItem(i);
                // A null slot is skipped, and the loop still covers all size() positions.
                if (item == null) continue;
                String path = item.getUri();
                boolean isCurrent = item.isSameAs(current);

                if (activity.cacheService.hasItem(path))
                {
                    CacheItem cacheItem = activity.cacheService.getItem(path);

                    // A downloaded flag survives only when auto-cache is on and the item has a
                    // cached file.
                    if (cacheItem.isCached() && !(autoCache && Audio71036.isCachedFile(activity, path)))
                    {
                        activity.cacheService.setDownloaded(path, false);
                        changed = true;
                    }

                    CacheState state = cacheItem.getState();

                    // Queued items are fetched only when they are cacheable and not already on
                    // disk.
                    if (autoDownload && state == CacheState.QUEUED)
                    {
                        if (item.isCacheable() && !item.getType().isLocal())
                            activity.cacheService.download(item.getUri(), false, false);
                    }
                    // A PLAYING or STREAMING mark on any item other than the active current
                    // one falls back to STOPPED.
                    else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistActive || !isCurrent))
                    {
                        // Example: auto-download is off and an item that is not current is marked
                        // PLAYING. The first branch fails on autoDownload, and this one resets the
                        // item to STOPPED and records a change.
                        activity.cacheService.setStatus(path, CacheState.STOPPED);
                        changed = true;
                    }
                }

                // The current item's status comes from the service: streaming, playing or paused.
                // If the service reports none of these, the status is left as it is.
                if (playlistActive && isCurrent)
                {
                    if (activity.playerService.isPlaying())
                    {
                        // Runs after the cache branch, so for the current item the service's state
                        // overrides whatever that branch left, including QUEUED. While playing or
                        // paused, changed is set on every pass, so the list is redrawn each run
                        // even when the status was already right.
                        activity.cacheService.setStatus(path, activity.playerService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        changed = true;
                    }
                    else if (activity.playerService.isPaused())
                    {
                        activity.cacheService.setStatus(path, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        }
        else
        {
            // Without the audio service only the downloaded flags are updated. Statuses are left
            // as they are.
            int count = activity.playlist.size();

            // Same per-item cancel check and null skip as the first loop.
            for (int i = 0; i < count; i++)
            {
                if (isCancelled()) break;
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;
                String path = item.getUri();

                if (activity.cacheService.hasItem(path) && activity.cacheService.getItem(path).isCached()
                        && !(autoCache && Audio71036.isCachedFile(activity, path)))
                {
                    activity.cacheService.setDownloaded(path, false);
                    changed = true;
                }
            }
        }

        // Boxed so that onPostExecute can unbox it. A cancelled run still returns its partial
        // result, but that result is ignored there.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // The list is refreshed only when the task was not cancelled and something changed.
        if (!isCancelled() && (Boolean) result)
        {
            // The cast requires a BaseAdapter, and notifyDataSetChanged makes the list redraw its
            // rows.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
