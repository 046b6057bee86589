/*
 * Reacts to the outcome broadcasts of a cache load started by the service's loadCache. Only an
 * outcome whose FILENAME extra equals the service's loadingFileName is acted on, so results from a
 * load that has since been replaced by another are dropped. On success the parcelled map becomes
 * the service's cache. In each handled case the service sends its own matching broadcast and then
 * clears its loading state.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * The owning service, whose package-visible loading fields and cache this receiver reads
		 * and writes directly.
		 */
		final AudioCacheService service;

		public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// extract action from intent
			String action = intent.getAction();

			if ("com.garvario.aghanisyria2016.AudioCacheLoader.broadcast.LOADED".equals(action)) {

						String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
						if(fileName != null && fileName.equals(service.loadingFileName)) {
							service.loadedFileName = fileName;

							// The received map replaces the previous one as a whole, so a fresh
							// listener is attached to it below.
							service.cache = (AudioCacheMap)intent.getParcelableExtra("com.garvario.aghanisyria2016.extra.AUDIO_CACHE");
							// A finished load of the queued file satisfies the queue, so the queue
							// is emptied and the saver receiver will not start the same load
							// again.
							if(fileName.equals(service.pendingFileName)) {
								service.pendingFileName = "";
							}

							// register a listener for the loaded cache
							service.cache.setListener(new ServiceCacheListener(service));

							service.broadcastLoaded(fileName);
							service.loading = false;
							service.loadingFileName = "";
						}
			} else 
				if ("com.garvario.aghanisyria2016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

						String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
						if(fileName != null && fileName.equals(service.loadingFileName)) {
							service.broadcastCancelled(fileName);
							service.loading = false;
							service.loadingFileName = "";
						}
				} else
					if ("com.garvario.aghanisyria2016.AudioCacheLoader.broadcast.ERROR".equals(action)) {

							String fileName = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FILENAME");
							if(fileName != null && fileName.equals(service.loadingFileName)) {
								service.broadcastError();
								service.loading = false;
								service.loadingFileName = "";
							}
			}

		}
	}
