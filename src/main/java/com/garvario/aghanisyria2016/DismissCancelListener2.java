/*
 * Cancel handler for the Audio69887 screen's track-info dialog, keeping showingTrackInfo accurate
 * when the dialog closes without a button.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DismissCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio69887 activity;

    DismissCancelListener2(Audio69887 activity) {
        this.activity = activity;
    }

    /**
     * Cancelling the info dialog with back or an outside touch clears the showing flag.
     */
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
