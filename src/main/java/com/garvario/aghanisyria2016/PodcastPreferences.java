/*
 * Turns the player type name saved in the default shared preferences back into a PlayerType
 * constant.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings. "player_type" names a PlayerType; streaming is the default.
 */
final class PodcastPreferences
{
    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        try
        {
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            // A saved name that matches no constant makes valueOf throw, so the streaming default
            // is returned.
            return PlayerType.STREAM;
        }
    }
}
