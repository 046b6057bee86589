/*
 * Runs each intent on the IntentService worker thread, one at a time. It checks the file name,
 * reads the map through AudioCacheMap.readFrom, and reports the outcome as a broadcast whose
 * action ends in the result word.
 */
package com.garvario.aghanisyria2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Started service that reads the cache map stored under the FILENAME extra in the app's files
 * folder and answers with LOADED (FILENAME, AUDIO_CACHE), CANCELLED or ERROR (FILENAME). A file
 * that does not exist yet is a cache never saved: it loads as an empty map, so the service takes
 * that file name as its loaded cache and saves to it later.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
		// openFileInput takes a plain name only, no path separator.
		if(fileName == null || fileName.length() == 0 || fileName.indexOf(File.separatorChar) >= 0) {
			broadcast("ERROR", fileName, null);
			return;
		}

		AudioCacheMap map;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			map = AudioCacheMap.readFrom(in);
		}
		catch(FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch has to come before
			// the general one.
			map = new AudioCacheMap();
		}
		catch(InterruptedIOException e) {
			// Reading was interrupted, also an IOException subclass, so it is reported as a cancel
			// instead of an error.
			broadcast("CANCELLED", fileName, null);
			return;
		}
		catch(IOException e) {
			broadcast("ERROR", fileName, null);
			return;
		}
		finally {
			// Runs on every path, including the early returns, so the stream is always closed.
			if(in != null) {
				try {
					in.close();
				}
				catch(IOException e) {
					// already read
				}
			}
		}

		broadcast("LOADED", fileName, map);
	}

	private void broadcast(String result, String fileName, AudioCacheMap map) {
		// For example, a successful load sends the action
		// "com.garvario.aghanisyria2016.AudioCacheLoader.broadcast.LOADED".
		Intent broadcastIntent = new Intent("com.garvario.aghanisyria2016.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers in this app's own package.
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILENAME", fileName);
		// Only LOADED carries the map; CANCELLED and ERROR send just the file name.
		if(map != null) {
			broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(broadcastIntent);
	}
}
