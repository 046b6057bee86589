package com.garvario.aghanisyria2016;

import android.view.View;

final class BlinkIndicatorRunnable
  implements Runnable
{
  final Audio69974 audio;

  BlinkIndicatorRunnable(Audio69974 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Nothing happens, not even the flag flip, while the time view is absent. INVISIBLE hides the
    // view but keeps its layout space.
    if (this.audio.timeCurrentView != null)
    {
      // Toggle the view on every run so it blinks
      if (this.audio.timeViewHidden)
        this.audio.timeCurrentView.setVisibility(View.VISIBLE);
      else
        this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
      this.audio.timeViewHidden = !this.audio.timeViewHidden;
    }
  }
}
