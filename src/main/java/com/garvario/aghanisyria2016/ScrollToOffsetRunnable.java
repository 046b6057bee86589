/*
 * Scrolls the track-info view back to the saved vertical offset trackInfoScrollY, with no
 * horizontal offset.
 */
package com.garvario.aghanisyria2016;

import android.widget.ScrollView;

final class ScrollToOffsetRunnable
  implements Runnable
{
  final ScrollView view;
  final Audio69923 audio;

  ScrollToOffsetRunnable(Audio69923 audio, ScrollView view)
  {
    this.audio = audio;
    this.view = view;
  }

  @Override
  public final void run()
  {
    this.view.scrollTo(0, this.audio.trackInfoScrollY);
  }
}
