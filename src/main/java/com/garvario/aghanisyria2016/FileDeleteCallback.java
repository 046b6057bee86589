/*
 * Holds the service, the uri and the path, so the task's result can be applied on the UI thread
 * once the file work is done.
 */
package com.garvario.aghanisyria2016;

/**
 * Result handler of a FileDeleteTask started by AudioCacheService.deleteItem. On success the entry
 * is reset to not downloaded and READY, as deleteItem does for a missing file, and DELETED is
 * broadcast; on failure the service's ERROR broadcast carries the message.
 */
final class FileDeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String filePath;

	FileDeleteCallback(AudioCacheService service, String uri, String filePath) {
		this.service = service;
		this.uri = uri;
		this.filePath = filePath;
	}

	void onDeleted() {
		this.service.setDownloaded(this.uri, false);
		this.service.setStatus(this.uri, CacheState.READY);
		// The path is echoed in DELETED, so receivers can tell which file was removed.
		this.service.broadcastDeleted(this.uri, this.filePath);
	}

	void onDeleteFailed(String message) {
		this.service.broadcastErrorMessage(this.uri, message);
	}
}
