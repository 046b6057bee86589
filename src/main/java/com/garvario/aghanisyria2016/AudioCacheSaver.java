/*
 * On the worker thread, checks the file name and map, writes the map through AudioCacheMap.writeTo
 * into "<name>.tmp", and renames that file over the real one. A failure deletes the temporary
 * file, and the result goes out as a package-restricted broadcast.
 */
package com.garvario.aghanisyria2016;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Started service that stores the AUDIO_CACHE map under the FILENAME extra in the app's files
 * folder and answers with SAVED, CANCELLED or ERROR (FILENAME). The map is written to a temporary
 * file first and then renamed, so a failed save leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
		// Both a missing map and a bad file name lead to ERROR below.
		AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra("com.garvario.aghanisyria2016.extra.AUDIO_CACHE");
		// openFileOutput takes a plain name only, no path separator.
		if(fileName == null || fileName.length() == 0 || fileName.indexOf(File.separatorChar) >= 0 || map == null) {
			broadcast("ERROR", fileName);
			return;
		}

		// For example, "cache.dat" is first written as "cache.dat.tmp".
		String tempName = fileName + ".tmp";
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, Context.MODE_PRIVATE)));
			map.writeTo(out);
			// Closing flushes the buffered bytes before the rename. Setting out to null afterwards
			// stops discard from closing it again.
			out.close();
			out = null;
			// renameTo reports failure by returning false, so it is turned into an IOException to
			// reach the ERROR path.
			if(!getFileStreamPath(tempName).renameTo(getFileStreamPath(fileName))) {
				throw new IOException("Unable to replace " + fileName);
			}
		}
		catch(InterruptedIOException e) {
			// InterruptedIOException subclasses IOException, so its catch has to come first to be
			// reported as CANCELLED.
			discard(out, tempName);
			broadcast("CANCELLED", fileName);
			return;
		}
		catch(IOException e) {
			discard(out, tempName);
			broadcast("ERROR", fileName);
			return;
		}

		broadcast("SAVED", fileName);
	}

	/** Closes an unfinished stream and removes the temporary file. */
	private void discard(DataOutputStream out, String tempName) {
		if(out != null) {
			try {
				out.close();
			}
			catch(IOException e) {
				// the file is deleted below
			}
		}
		File tempFile = getFileStreamPath(tempName);
		// The result is ignored; the file may not exist if opening it failed.
		tempFile.delete();
	}

	private void broadcast(String result, String fileName) {
		Intent broadcastIntent = new Intent("com.garvario.aghanisyria2016.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra("com.garvario.aghanisyria2016.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
