/*
 * Runnable that scrolls the given view to the player's saved trackInfoScrollY offset, keeping x at
 * 0.
 */
package com.garvario.aghanisyria2016;

import android.widget.ScrollView;

final class ScrollToPosition
implements Runnable
{
    final Audio69974 player;
    final ScrollView scrollView;

    ScrollToPosition(final Audio69974 player, final ScrollView scrollView)
    {
        this.player = player;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        // The offset is read when the task runs, not when it is created.
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
