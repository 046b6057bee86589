/*
 * Clears Audio69919's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio69919 activity;

    DismissCancelListener(Audio69919 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
