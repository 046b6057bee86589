package com.garvario.aghanisyria2016;

import android.view.View;

/**
 * Each run flips the current time view between visible and invisible, giving a blink.
 */
final class ToggleVisibilityTask implements Runnable
{
    final Audio69980 player;

    ToggleVisibilityTask(Audio69980 player)
    {
        this.player = player;
    }

	@Override
    public final void run()
    {
		if (player.currentTimeView != null)
		{
            // blinkShowsTime decides what this run shows and is then inverted, so the next run shows
            // the opposite.
            if(player.blinkShowsTime)
            {
                player.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                player.currentTimeView.setVisibility(View.INVISIBLE);
            }
            
            player.blinkShowsTime = !player.blinkShowsTime;
		}
    }
}
