/*
 * Clears Audio69923's showingTrackInfo flag when any button of the track info dialog is pressed.
 * InfoDialogCancelListener covers cancelling.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class InfoDialogClickListener
  implements DialogInterface.OnClickListener
{
  final Audio69923 audio;

  InfoDialogClickListener(Audio69923 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Any button clears the flag; which button was pressed is ignored.
    this.audio.showingTrackInfo = false;
  }
}
