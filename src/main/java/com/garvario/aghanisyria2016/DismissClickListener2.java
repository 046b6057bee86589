/*
 * Button handler for the same Audio69887 dialog; with DismissCancelListener2, it resets
 * showingTrackInfo however the dialog closes.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener {
    final Audio69887 activity;

    DismissClickListener2(Audio69887 activity) {
        this.activity = activity;
    }

    /**
     * Any button clears the flag; the button id is ignored.
     */
    public final void onClick(DialogInterface dialog, int id) {
        activity.showingTrackInfo = false;
    }
}
