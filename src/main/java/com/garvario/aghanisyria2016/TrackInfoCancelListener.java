/*
 * Lets the user cancel a running track-info lookup on Audio69923.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
  final Audio69923 audio;

  TrackInfoCancelListener(Audio69923 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // It acts only while a lookup runs; cancel(true) may interrupt it, and the pending item, task
    // and progress dialog are all cleared.
    if (this.audio.trackInfoTask != null)
    {
      this.audio.trackInfoTask.cancel(true);
      this.audio.pendingInfoItem = null;
      this.audio.trackInfoTask = null;
      this.audio.removeDialog(Audio69923.GETTING_TRACK_INFO_DIALOG_ID);
    }
  }
}
