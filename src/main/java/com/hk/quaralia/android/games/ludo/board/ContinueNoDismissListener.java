/*
 * Installed by the No button; once the continue dialog finishes dismissing, it sends the activity
 * back to the title screen with false.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.content.DialogInterface;

final class ContinueNoDismissListener implements DialogInterface.OnDismissListener {
    final ContinueNoListener clickListener;
    ContinueNoDismissListener(ContinueNoListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        clickListener.thread.screen.activity.returnToTitle(false);
    }
}
