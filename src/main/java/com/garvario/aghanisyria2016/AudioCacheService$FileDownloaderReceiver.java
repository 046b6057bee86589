/*
 * Keeps the state of each cache item in step with the file downloader's broadcasts, keyed by the
 * FROM_URI extra. Each handled action first requires a non-empty uri that the cache already holds,
 * so broadcasts for unknown uris change nothing. Downloading and downloaded outcomes update the
 * item and are re-sent as the service's own broadcasts. A cancellation only sets the status, while
 * an error sets the status and sends either an error broadcast carrying a message or a generic
 * one. The receiver reads the service's cache field directly. It relies on that field being set,
 * which onCreate does before registering this receiver, and onDestroy unregisters the receiver
 * before clearing the field.
 */
package com.garvario.aghanisyria2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// extract action from intent
			String action = intent.getAction();

            // This test stands apart from the if-else chain below; because an intent carries a
            // single action, at most one branch runs.
            if ("com.garvario.aghanisyria2016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    String fromURI = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI");
                    if(fromURI != null && fromURI.length() > 0) {
                        // Uris the cache does not hold are ignored rather than added.
                        if(service.cache.hasItem(fromURI)) {
                            String toPath = intent.getStringExtra("com.garvario.aghanisyria2016.extra.TO_PATH");

                            service.cache.setStatus(fromURI, CacheState.DOWNLOADING);
                            service.broadcastDownloading(fromURI, toPath);
                        }
                    }
            }

			if ("com.garvario.aghanisyria2016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

						String fromURI = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI");
						if(fromURI != null && fromURI.length() > 0) {
                            if(service.cache.hasItem(fromURI)) {
                                String toPath = intent.getStringExtra("com.garvario.aghanisyria2016.extra.TO_PATH");
                                // Both the downloaded flag and the status are updated; deleteItem
                                // resets the same pair the other way when it finds the file
                                // missing.
                                service.cache.setDownloaded(fromURI, true);
                                service.cache.setStatus(fromURI, CacheState.DOWNLOADED);

                                // AUTOPLAY defaults to false when the downloader's broadcast lacks
                                // it; the value is forwarded together with the uri and the path.
                                boolean autoplay = intent.getBooleanExtra("com.garvario.aghanisyria2016.extra.AUTOPLAY", false);
                                service.broadcastDownloaded(fromURI, toPath, autoplay);
                            }
						}
			} else 
				if ("com.garvario.aghanisyria2016.FileDownloader.broadcast.CANCELLED".equals(action)) {
						String fromURI = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI");
						if(fromURI != null && fromURI.length() > 0) {
                            if(service.cache.hasItem(fromURI)) {
							    // A cancellation is recorded only in the item status; this
							    // receiver sends no broadcast of its own for it.
							    service.cache.setStatus(fromURI, CacheState.CANCELLED);
                            }
						}
				} else
					if ("com.garvario.aghanisyria2016.FileDownloader.broadcast.ERROR".equals(action)) {
							String fromURI = intent.getStringExtra("com.garvario.aghanisyria2016.extra.FROM_URI");
							if(fromURI != null && fromURI.length() > 0) {
                                if(service.cache.hasItem(fromURI)) {
								    service.cache.setStatus(fromURI, CacheState.ERROR);
                                    String message = intent.getStringExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE");
                                    // With a message present it is passed on with the uri
                                    // through broadcastErrorMessage. Otherwise the generic error
                                    // with an empty FILE extra is sent.
                                    if(message != null && message.length() > 0) {
                                        service.broadcastErrorMessage(fromURI, message);
                                    }
                                    else {
                                        service.broadcastError();
                                    }
                                }
							}
			}

		}

	}
