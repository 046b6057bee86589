/*
 * Lets a cancelled track info dialog in Audio69923 clear the same showingTrackInfo flag that
 * InfoDialogClickListener clears on a button press.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class InfoDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  final Audio69923 audio;

  InfoDialogCancelListener(Audio69923 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Cancelling resets the flag just as a button click does, so neither path leaves it set.
    this.audio.showingTrackInfo = false;
  }
}
