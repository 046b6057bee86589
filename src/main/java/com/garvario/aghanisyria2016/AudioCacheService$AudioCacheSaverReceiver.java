/*
 * Handles the outcome broadcasts of a save started by the service's saveCache. Saved, cancelled
 * and error outcomes are handled alike apart from what is re-broadcast. When the FILENAME extra
 * matches the service's savingFileName, the saving state is reset and any file queued by
 * requestLoad in pendingFileName is loaded next. A switch of cache file is therefore a two-step
 * chain: the current map is saved first, and the queued one is loaded only after that save ends,
 * whether or not it succeeded. Outcomes for any other name, such as an earlier save whose name has
 * since been replaced, are ignored.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// extract action from intent
			String action = intent.getAction();

			if ("com.garvario.aghanisyria2016.AudioCacheSaver.broadcast.SAVED".equals(action)) {

						String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
						// The comparison is with savingFileName, so only the most recently started
						// save can end the saving state.
						if(fileName != null && fileName.equals(service.savingFileName)) {
							service.broadcastSaved(fileName);
							service.saving = false;
							service.savingFileName = "";

							// now we can load in new file if requested
							if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
								// Example: with "a.dat" loaded and "b.dat" requested, requestLoad
								// queues "b.dat" and saves "a.dat"; when this SAVED broadcast
								// arrives for "a.dat", loading of "b.dat" starts.
								service.loadCache(service.pendingFileName);
								service.pendingFileName = "";
							}
							
						}
			} else 
				if ("com.garvario.aghanisyria2016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

						String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
						if(fileName != null && fileName.equals(service.savingFileName)) {
							service.broadcastCancelled(fileName);
							service.saving = false;
							service.savingFileName = "";

							// now we can load in new file if requested
							if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
								// A cancelled save still releases the queued load, so the switch
								// of file is not held up.
								service.loadCache(service.pendingFileName);
								service.pendingFileName = "";
							}
						}
				} else
					if ("com.garvario.aghanisyria2016.AudioCacheSaver.broadcast.ERROR".equals(action)) {

							String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
							if(fileName != null && fileName.equals(service.savingFileName)) {
								service.broadcastError();
								service.saving = false;
								service.savingFileName = "";

								// now we can load in new file if requested
								if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
									// Even after a failed save the queued load goes ahead, and the
									// loader receiver then replaces the current map with the
									// loaded one.
									service.loadCache(service.pendingFileName);
									service.pendingFileName = "";
								}
							}
			}

		}
	}
