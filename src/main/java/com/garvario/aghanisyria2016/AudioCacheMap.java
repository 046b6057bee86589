/*
 * Keeps the cache as a map from uri to CacheItem, guarded by the object's own lock. Reads return
 * defaults for unknown uris. Setters create the entry on demand and compare the old and new status
 * under the lock. The listener is then called after the lock is released. writeTo/readFrom and the
 * Parcelable methods give the same fields in the same order, one for storage in files and one for
 * handing the map between components.
 */
package com.garvario.aghanisyria2016;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per uri. Setters on an unknown uri create its entry, and a status
 * change is passed to the CacheListener. Parcelable, so the service can hand it to AudioCacheSaver
 * and get it back from AudioCacheLoader; those two store it with writeTo and readFrom. The
 * listener is neither parcelled nor stored.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/** Shared placeholder for "no cache"; compared by identity, never written to. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Version of the stored format written by writeTo. */
	private static final int FORMAT_VERSION = 1;

	/**
	 * LinkedHashMap keeps insertion order, so both writeTo and the parcel list entries in the
	 * order they were first created. Only touched while holding this object's lock.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Read only under the lock, by changeStatus, which hands it out to be called after the lock is
	 * released.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return this.items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = this.items.get(uri);
		// Depends only on the downloaded flag; the status plays no part.
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getFileName(String uri) {
		// Not synchronized itself, because getFilePath takes the lock.
		String filePath = getFilePath(uri);
		return filePath.length() > 0 ? new File(filePath).getName() : "";
	}

	/**
	 * The file name is the hex hash of the uri and the uri's last path segment, with characters
	 * other than letters, digits, '.', '_' and '-' replaced by '_'.
	 */
	@Override
	public String generatePath(String uri) {
		if(uri == null || uri.length() == 0) {
			return "";
		}
		String name = uri;
		int end = name.length();
		int query = name.indexOf('?');
		int fragment = name.indexOf('#');
		if(query >= 0) {
			end = query;
		}
		// A '#' only counts when it comes before the '?'; a '#' after it is already cut off.
		if(fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if(name.length() > 100) {
			// Keeps the last 100 characters, so the extension survives.
			name = name.substring(name.length() - 100);
		}
		// Integer.toHexString prints a negative hashCode as unsigned, so there is no minus sign.
		// The result is <cache dir>/<hex hash>_a_b.mp3.
		return new File(getCacheDirPath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	/**
	 * The app's folder on external storage.
	 */
	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.garvario.aghanisyria2016/cache").getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String key, int progress) {
		// A null key is dropped, so no entry is ever stored under null by these setters.
		if(key == null) {
			return;
		}
		synchronized(this) {
			entry(key).progress = progress;
		}
	}

	@Override
	public void setStatus(String key, CacheState status) {
		if(key == null) {
			return;
		}
		CacheListener notify;
		synchronized(this) {
			// The lock only covers the change. The listener is called after it is released, so a
			// listener that calls back into this map or waits on another thread cannot block while
			// holding this monitor.
			notify = changeStatus(entry(key), status);
		}
		if(notify != null) {
			notify.onStatusChange(key, status);
		}
	}

	@Override
	public void setProgressAndStatus(String key, int progress, CacheState status) {
		if(key == null) {
			return;
		}
		CacheListener notify;
		synchronized(this) {
			CacheItem item = entry(key);
			item.progress = progress;
			// Progress is stored even when the status stays the same and no one is notified.
			notify = changeStatus(item, status);
		}
		if(notify != null) {
			notify.onStatusChange(key, status);
		}
	}

	@Override
	public void setFilePath(String key, String filePath) {
		if(key == null) {
			return;
		}
		synchronized(this) {
			entry(key).filePath = filePath != null ? filePath : "";
		}
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		if(key == null) {
			return;
		}
		synchronized(this) {
			entry(key).downloaded = downloaded;
		}
	}

	/** The entry for key, created when missing. Caller holds the lock. */
	private CacheItem entry(String key) {
		CacheItem item = this.items.get(key);
		if(item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	/**
	 * Sets the status (null counts as NONE) and returns the listener to tell, or null when the
	 * status did not change or no listener is set. Caller holds the lock; the listener is called
	 * outside it.
	 */
	private CacheListener changeStatus(CacheItem item, CacheState status) {
		if(status == null) {
			status = CacheState.NONE;
		}
		// An unchanged status returns null, so the listener hears nothing. For example,
		// setStatus(k, null) on an entry already at NONE sends no callback.
		if(item.state == status) {
			return null;
		}
		item.state = status;
		return this.listener;
	}

	/**
	 * Stores every entry: a version, the entry count, then per entry uri, status name, progress,
	 * file path and downloaded flag.
	 */
	synchronized void writeTo(DataOutput out) throws IOException {
		// The version comes first so that readFrom can reject data in another format before
		// reading any entry.
		out.writeInt(FORMAT_VERSION);
		out.writeInt(this.items.size());
		for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			// writeUTF throws UTFDataFormatException, an IOException, for a string longer than
			// 65535 encoded bytes, so the whole save fails.
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.downloaded);
		}
	}

	/**
	 * Reads a map stored by writeTo. Throws IOException for an unknown version or status name.
	 */
	static AudioCacheMap readFrom(DataInput in) throws IOException {
		int version = in.readInt();
		if(version != FORMAT_VERSION) {
			throw new IOException("Unknown cache format version " + version);
		}
		// The new map has no listener and is not yet shared, so items is filled without the lock.
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		// A count of zero or less reads no entries and returns an empty map.
		for(int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			try {
				item.state = CacheState.valueOf(in.readUTF());
			}
			catch(IllegalArgumentException e) {
				// Turns an unknown status name into an IOException, so the loader reports ERROR
				// instead of failing.
				throw new IOException("Unknown cache state: " + e.getMessage());
			}
			item.progress = in.readInt();
			item.filePath = in.readUTF();
			item.downloaded = in.readBoolean();
			map.items.put(key, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// The same fields as writeTo, without the version number. createFromParcel must read them
		// in exactly this order.
		dest.writeInt(this.items.size());
		for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
			// The boolean is sent as an int, 1 or 0, and read back as non-zero.
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for(int i = 0; i < count; i++) {
				String key = source.readString();
				CacheItem item = new CacheItem();
				// Unlike readFrom, an unknown status name is not caught here; valueOf throws
				// IllegalArgumentException.
				item.state = CacheState.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
				item.downloaded = source.readInt() != 0;
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
