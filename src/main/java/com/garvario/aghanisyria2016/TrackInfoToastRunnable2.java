/*
 * Closes Audio69923's progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.garvario.aghanisyria2016;

import android.widget.Toast;

final class TrackInfoToastRunnable2 implements Runnable
{
  final Audio69923 audio;

  TrackInfoToastRunnable2(Audio69923 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio69923.GETTING_TRACK_INFO_DIALOG_ID);
    // The activity serves as the Context.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
