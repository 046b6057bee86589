/*
 * Reconciles the cache service's records with the playlist on a background thread, then refreshes
 * the list if anything changed. For each playlist item with a cache record, doInBackground can
 * clear the downloaded flag, reset stale PLAYING or STREAMING entries to STOPPED, and start
 * downloads for QUEUED remote items. It also stamps the service's current item with its live
 * state. Without an audio service, only the downloaded flags are checked. The boolean result
 * reaches onPostExecute, which calls notifyDataSetChanged unless the task was cancelled.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    /**
     * Must be assigned before execute(), because the constructor leaves it null and doInBackground
     * reads it directly.
     */
    Audio69887 activity;

    CacheRefreshTask2() {
    }

    protected final Object doInBackground(Object... args) {
        boolean changed = false;
        // If either the playlist or the cache service is missing, the task returns false and the
        // list is left alone.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            // Both settings are read once per run, so a change made during a run only takes effect
            // on the next run.
            boolean autoSweep = AppSettings.isAutoCacheEnabled();
            boolean autoDownload = AppSettings.isAutoDownloadEnabled();
            boolean isCurrentItem;
            String itemId;
            AudioItem item;
            CacheItem cacheItem;
            if (this.activity.audioService != null) {
                // When the service plays a different playlist, no item here can be current, so
                // every PLAYING or STREAMING entry will be stopped.
                boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // isCurrentItem is only used together with isCurrentPlaylist, so comparing
                // against the empty item never changes a state.
                AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = this.activity.playlist.size();
                // Checking isCancelled() before each item lets cancel(true) end the walk between
                // items.
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem playlistItem = this.activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        itemId = playlistItem.getUri();
                        isCurrentItem = playlistItem.isSameAs(current);
                        if (this.activity.audioCacheService.hasItem(itemId)) {
                            cacheItem = this.activity.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                // The flag is cleared when auto cache is off, or when the
                                // activity's own isCached check fails for this URI. For example,
                                // with autoSweep false every cached entry is cleared.
                                if (!autoSweep || !this.activity.isCached(itemId)) {
                                    this.activity.audioCacheService.setDownloaded(itemId, false);
                                    changed = true;
                                }
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Only a QUEUED entry with auto download on takes the else branch;
                            // every other state goes through the stale-playback check.
                            if (!autoDownload || cacheState != CacheState.QUEUED) {
                                if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // For example, a STREAMING entry for a track the service is no
                                    // longer on is set to STOPPED here.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        this.activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (playlistItem.isCacheable() && !playlistItem.getType().isLocal()) {
                                this.activity.audioCacheService.download(playlistItem.getUri(), false, false);
                            }
                        }
                        // This runs even when the item has no cache record. It sets STREAMING or
                        // PLAYING while playing and PAUSED when paused, and leaves the status
                        // unchanged if neither holds.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, nothing is current, so only the downloaded flags are
                // reconciled.
                int playlistSize = this.activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        itemId = item.getUri();
                        if (this.activity.audioCacheService.hasItem(itemId)) {
                            cacheItem = this.activity.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached() && (!autoSweep || !this.activity.isCached(itemId))) {
                                this.activity.audioCacheService.setDownloaded(itemId, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    protected final void onPostExecute(Object result) {
        Boolean rebuild = (Boolean) result;
        // Background changes only reach the UI through notifyDataSetChanged, and a cancelled run
        // skips it.
        if (!isCancelled() && rebuild.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Empty, so a cancelled run keeps any cache updates it already applied but never refreshes the
     * list.
     */
    protected final void onCancelled() {
    }
}
