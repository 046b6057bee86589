/*
 * Holds the app's audio cache map and coordinates the helper services that load it, save it,
 * download files into it and delete files from it. Work is started through onStartCommand actions
 * or by direct calls from bound clients, and handed to other services with startService. It
 * finishes asynchronously when the three receivers registered in onCreate report back and update
 * the shared fields. The loading, saving and pending file names form a small state machine:
 * requestLoad saves the current map before loading another, and the saver receiver picks up the
 * queued name. Results are re-announced as broadcasts, and the AudioCacheStore methods delegate to
 * the current map, returning defaults once onDestroy has cleared it.
 */
package com.garvario.aghanisyria2016;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * loadedFileName names the file the current map came from and is the target of the final save
     * in onDestroy. loadingFileName and savingFileName name the one load and the one save whose
     * results the receivers accept. pendingFileName holds a load waiting for a save to end. The
     * two in-flight names start as null until onCreate sets them to "".
     */
    String loadedFileName = "", loadingFileName, savingFileName, pendingFileName = "";
    boolean loading, saving;

    /**
     * The map that every store method reads and writes; the loader receiver swaps it for each
     * loaded map, and onDestroy sets it to null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * Only stored by setListener; the map's own listener is the ServiceCacheListener attached in
     * onCreate and after each load.
     */
    CacheListener listener;

	private final Handler handler = new Handler();

	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;


	@Override
	public void onCreate() {
        // The EMPTY constant is replaced too, so the listener below goes to a fresh map instead of
        // that constant.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters and nulls each one, so registration and unregistration stay paired.
        if(this.downloaderReceiver == null) {
            IntentFilter downloadReceiveFilter = new IntentFilter(
                "com.garvario.aghanisyria2016.FileDownloader.broadcast.DOWNLOADED");
            downloadReceiveFilter.addAction("com.garvario.aghanisyria2016.FileDownloader.broadcast.DOWNLOADING");
            downloadReceiveFilter.addAction("com.garvario.aghanisyria2016.FileDownloader.broadcast.CANCELLED");
            downloadReceiveFilter.addAction("com.garvario.aghanisyria2016.FileDownloader.broadcast.ERROR");
            downloadReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadReceiveFilter);
            }

        }

        if(this.saverReceiver == null) {
            IntentFilter saverReceiveFilter = new IntentFilter(
                "com.garvario.aghanisyria2016.AudioCacheSaver.broadcast.SAVED");
            saverReceiveFilter.addAction("com.garvario.aghanisyria2016.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiveFilter.addAction("com.garvario.aghanisyria2016.AudioCacheSaver.broadcast.ERROR");
            saverReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverReceiveFilter);

                // A fresh service has no save in flight, so the saving state starts cleared, just
                // as the loading state does below.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter loaderReceiveFilter = new IntentFilter(
                "com.garvario.aghanisyria2016.AudioCacheLoader.broadcast.LOADED");
            loaderReceiveFilter.addAction("com.garvario.aghanisyria2016.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiveFilter.addAction("com.garvario.aghanisyria2016.AudioCacheLoader.broadcast.ERROR");
            loaderReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderReceiveFilter);

                this.loading = false;
                this.loadingFileName = "";
            }
        }

	}


	/**
	 * From API level TIRAMISU (33) the receiver is registered with RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps are not delivered to it; older levels use the two-argument form,
	 * which has no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}


	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no late outcome can touch the state cleared
		// below or the cache that is set to null at the end.
		if(this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
        if(this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            // Clearing savingFileName also keeps the final save below from being skipped when a
            // save of the same file was still running.
            this.saving = false;
            this.savingFileName = "";
        }
        if(this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            this.loading = false;
            this.loadingFileName = "";
        }

        // always try to save this sessions cache map
        this.saveCache(this.loadedFileName);

        if(this.cache != null) {
            // The map's listener is cleared before the field is set to null; from then on every
            // store method returns its default result.
            cache.setListener(null);
        }
        this.cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced directly, so every start intent needs one; START, SET_ITEM
        // and unknown actions do nothing except return.
        String action = intent.getAction();

		if (action.equals("com.garvario.aghanisyria2016.AudioCache.action.START")) {
		}
		else if (action.equals("com.garvario.aghanisyria2016.AudioCache.action.SAVE_CACHE")) {
			// obtain the target file name
            String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME falls back to the same default file for both save
                // and load, so the two actions pair up without naming a file.
                fileName = "com.garvario.aghanisyria2016_cache.dat";
            }
			this.saveCache(fileName);
		}
        else if (action.equals("com.garvario.aghanisyria2016.AudioCache.action.LOAD_CACHE")) {
            // obtain the target file name
            String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                fileName = "com.garvario.aghanisyria2016_cache.dat";
            }
            this.loadCache(fileName);
        }
        else if (action.equals("com.garvario.aghanisyria2016.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.garvario.aghanisyria2016.AudioCache.action.DOWNLOAD")) {

            String fromURI = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvario.aghanisyria2016.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
            
            // fromURI may be null here, in which case download returns false and does nothing; its
            // result is not used on this path.
            this.download(fromURI, overwrite, autoplay);
        }

        else if (action.equals("com.garvario.aghanisyria2016.AudioCache.action.DELETE")) {

            String fromURI = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI");
            // deleteItem likewise returns false for a null or empty uri, and its result is dropped
            // here too.
            this.deleteItem(fromURI);
        }

		// With START_NOT_STICKY the system does not restart a killed service on its own; it comes
		// back only when a new start intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Hands the current map to the saver service as a parcelable extra and records the file as the
	 * one save the saver receiver will accept. Requests with an empty name or a null map, and
	 * requests for the file already being saved, are ignored. Starting a save under a different
	 * name while another runs replaces savingFileName, so the earlier save's outcome is then
	 * ignored.
	 */
	private void saveCache(String fileName) {
        if(fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.savingFileName)) {
            return;
        }

		// create save cache data intent, load the stored cache into it
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);

		// The cast requires the store to be an AudioCacheMap, which holds for each value this
		// class assigns to cache.
		saverIntent.putExtra("com.garvario.aghanisyria2016.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
		saverIntent.putExtra("com.garvario.aghanisyria2016.extra.FILENAME", fileName);

		this.saving = true;
		this.savingFileName = fileName;

		// now start the audio saver service
		startService(saverIntent);
	}

	/**
	 * Starts the loader service for a file and marks it as the one load the loader receiver will
	 * accept. It does not look at savingFileName, so requestLoad is the entry point that saves the
	 * current map first. It is package-visible so the saver receiver can start a queued load.
	 */
	final void loadCache(String fileName) {
        if(fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.loadingFileName)) {
            return;
        }

		// create load cache data intent
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.garvario.aghanisyria2016.extra.FILENAME", fileName);

        this.loading = true;
        this.loadingFileName = fileName;

        // now start the audio loader service
        startService(loaderIntent);

        // The queue is cleared both here and in the saver receiver, so a queued name is loaded
        // only once.
        if(fileName.equals(this.pendingFileName)) {
            // now has been requested, so clear it in case it is waiting
            this.pendingFileName = "";
        }
	}

    /**
     * Handles three cases: when nothing is loaded yet, the file loads at once; a different file is
     * queued behind a save of the current one; requesting the file already loaded drops any queued
     * switch. Example: with "a.dat" loaded, requestLoad("b.dat") followed by requestLoad("a.dat")
     * leaves pendingFileName empty, so nothing else is loaded when the save of "a.dat" ends.
     */
    public final void requestLoad(String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return;
        }

        if(this.loadedFileName == null || this.loadedFileName.length() == 0) {
            loadCache(fileName);
        }
        else if(!fileName.equals(this.loadedFileName)) {
            // need to save the loaded cache and queue the requested cache to
            // be loaded
            this.pendingFileName = fileName;
            // If a save of loadedFileName is already running, saveCache returns early, yet the
            // queued name is still picked up when that save ends.
            saveCache(this.loadedFileName);
        }
        else {
            // are already loaded and unchanged, but may be in queue - kill it.
            this.pendingFileName = "";
        }
    }

    /**
     * Only an item in DOWNLOADING status gets a CANCEL sent to the downloader; QUEUED and every
     * other status are left as they are, and the caller is not told which case applied.
     */
    public final void cancelDownload(String uri) {
        if(this.cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheState status = this.cache.getStatus(uri);
        if(status != CacheState.QUEUED) {
            if(status == CacheState.DOWNLOADING) {
                // cancel immediately!
                Intent cancelIntent = new Intent("com.garvario.aghanisyria2016.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", uri);
                // place cancel intent on queue to go to download service
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no cache, no uri, no storage or no cached entry; otherwise it
     * returns true at once, whether the file is deleted asynchronously, was already missing, or
     * has no recorded path.
     */
    public final boolean deleteItem(String uri) {
        if(this.cache == null || uri == null || uri.length() <= 0 
            || !AppSettings.isStorageAvailable() || !this.cache.isCached(uri)) 
            {
            return false;
        }

        String filePath = this.cache.getFilePath(uri);
        // create file delete/erase task
        if(filePath != null && filePath.length() > 0) {
            File targetFile = new File(filePath);
            if(targetFile.exists()) {
                // execute call to erase this file
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteCallback(this, uri, filePath));
                // The delete runs as an async task; the cache is not changed here for this case,
                // and the callback is given the uri and the path.
                fileDeleteTask.execute(filePath);
            }
            else {
                // file missing
                this.cache.setDownloaded(uri, false);
                this.cache.setStatus(uri, CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Announces a finished deletion with both the uri and the path the file was stored at.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.TO_PATH", toPath);

        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true when the file is reported as already cached or a download was queued, and false
     * when the store, the uri or storage is unavailable.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if(this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // With overwrite off, an existing file skips the download; if the cache reports the uri
        // cached but the file is gone, execution falls through and the file is downloaded again.
        if(!overwrite && this.cache.isCached(uri)) {
            // already cached, but overwrite was false
            String toPath = this.cache.getFilePath(uri);
            File targetFile = new File(toPath);
            if(targetFile.exists()) {
                // The item is marked READY and listeners get ALREADY_IN_CACHE with the same path
                // and autoplay fields as a DOWNLOADED broadcast, without starting the downloader.
                this.cache.setStatus(uri, CacheState.READY);

                // create a quick already cached intent
                Intent alreadyCachedIntent = new Intent();

                alreadyCachedIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyCachedIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", uri);
                alreadyCachedIntent.putExtra("com.garvario.aghanisyria2016.extra.TO_PATH", toPath);
                alreadyCachedIntent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", autoplay);

                this.sendBroadcast(alreadyCachedIntent);

                return true;
            }
        }

        // The storage check applies only to the download path; the already-cached reply above does
        // not depend on it.
        if(!AppSettings.isStorageAvailable()) {
            return false;
        }

        // otherwise construct a file downloader intent with necessary
        // (default) properties for this application such as valid mime types etc.
        this.cache.setStatus(uri, CacheState.QUEUED);

        File cacheDirectory = new File(this.cache.getCacheDirPath());
        // mkdirs creates any missing parent directories and changes nothing when the directory
        // already exists.
        cacheDirectory.mkdirs();

        // A new path is generated and stored on every download, replacing any earlier path for the
        // uri; the TO_PATH extra below reads it back from the cache.
        String toPath = this.cache.generatePath(uri);
        this.cache.setFilePath(uri, toPath);

        // create download request intent, start queueing thru an explicitly named target service        
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.TO_PATH", this.cache.getFilePath(uri));
        downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite; the caller's overwrite flag only decides
        // whether the cached shortcut above is skipped.
        downloadIntent.putExtra("com.garvario.aghanisyria2016.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
            unacceptableMIMETypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.garvario.aghanisyria2016.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

        // now start the file downloader service (if not already started)
        startService(downloadIntent);

        return true;
    }

    /**
     * The status travels as its enum name string, so it can be turned back with
     * CacheState.valueOf; the uri goes in FILE, not in FROM_URI as in the download broadcasts.
     */
    final void broadcastStatusChange(String fromURI, CacheState status) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILE", fromURI);

        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorFile and broadcastErrorMessage; the empty FILE
     * extra marks the error as tied to no file.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILE", "");

        this.sendBroadcast(broadcastIntent);
    }

    /**
     * The loader and saver receivers both send this one action, so listeners can tell a cancelled
     * load from a cancelled save only by the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILENAME", filename);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorFile(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILE", filename);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILE", filename);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILENAME", filename);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromURI, String toPath) {
        Intent downloadingIntent = new Intent();

        downloadingIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", fromURI);
        downloadingIntent.putExtra("com.garvario.aghanisyria2016.extra.TO_PATH", toPath);

        this.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String fromURI, String toPath, boolean autoplay) {
        Intent downloaderIntent = new Intent();

        downloaderIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.DOWNLOADED");
        downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderIntent.putExtra("com.garvario.aghanisyria2016.extra.FROM_URI", fromURI);
        downloaderIntent.putExtra("com.garvario.aghanisyria2016.extra.TO_PATH", toPath);
        downloaderIntent.putExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", autoplay);

        this.sendBroadcast(downloaderIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.garvario.aghanisyria2016.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILENAME", filename);

        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder(this); 
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public final boolean hasItem(String uri) {
        // Like the other store methods, this delegates to the current map; once onDestroy has set
        // cache to null the getters return false, CacheState.NONE, an empty string or
        // CacheItem.empty(), and the setters do nothing.
        return this.cache != null ? this.cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }

    @Override
    public final CacheState getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return this.cache != null ? this.cache.getFileName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return this.cache != null ? this.cache.generatePath(uri) : "";
    }

    @Override
    public final CacheItem getItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override 
    public final void setListener(CacheListener listener) {
        // Kept on the service only and not passed to the map, whose listener stays the
        // ServiceCacheListener.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheState status) {
        if(this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheState status) {
        if(this.cache != null) {
            this.cache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setFilePath(String key, String filePath) {
        if(this.cache != null) {
            this.cache.setFilePath(key, filePath);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if(this.cache != null) {
            this.cache.setDownloaded(key, downloaded);
        }
    }

}
