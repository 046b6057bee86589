package com.garvario.aghanisyria2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Android host's part that Robolectric leaves out: one real AudioService and one real
 * AudioCacheService answer every bind and start, and each started IntentService runs its intent.
 * Media files last DURATION milliseconds for ShadowMediaPlayer.
 */
class Host
{
    static final int DURATION = 3000;

    final Application app = app();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    Host()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvario.aghanisyria2016.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Delivers pending broadcasts and runs every started service until none is left.
     */
    void run()
    {
        for (int round = 0; round < 50; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            handle(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName()))
            audioService.onStartCommand(intent, 0, 1);
        else if (name.equals(AudioCacheService.class.getName()))
            cacheService.onStartCommand(intent, 0, 1);
        else
        {
            try
            {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
