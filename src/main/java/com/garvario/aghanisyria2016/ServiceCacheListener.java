/*
 * Forwards each cache status change, with uri and state unchanged, to
 * AudioCacheService.broadcastStatusChange on the thread the cache calls it from.
 */
package com.garvario.aghanisyria2016;

/**
 * CacheListener put on the service's current cache map: each status change goes out as the
 * service's STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String uri, CacheState status) {
		this.service.broadcastStatusChange(uri, status);
	}
}
