/*
 * Keeps the Audio69887 screen's audioCacheService and cacheServiceBound fields in step with the
 * binding, and starts loading the screen's cache file as soon as it connects.
 */
package com.garvario.aghanisyria2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
    final Audio69887 activity;

    CacheServiceConnection6(Audio69887 activity) {
        this.activity = activity;
    }

    /**
     * Once the cache service is bound, this activity's records are loaded from its own file.
     */
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        // The file name is fixed for this screen, so each screen reads its own records.
        activity.audioCacheService.requestLoad("Audio69887_cache.dat");
    }

    /**
     * Drops the cache state when the service goes away, and the flag shows the service is unbound.
     */
    public final void onServiceDisconnected(ComponentName componentName) {
        activity.cacheServiceBound = false;
        activity.cacheStore = null;
    }
}
