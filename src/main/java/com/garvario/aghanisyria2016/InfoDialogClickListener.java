package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class InfoDialogClickListener
  implements DialogInterface.OnClickListener
{
  final Audio69923 audio;

  InfoDialogClickListener(Audio69923 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Any button clears the flag; which button was pressed is ignored.
    this.audio.showingTrackInfo = false;
  }
}
