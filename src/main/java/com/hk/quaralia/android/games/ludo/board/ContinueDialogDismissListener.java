/*
 * Unlocks board input whenever the continue dialog is dismissed, unless the No button has first
 * swapped in its own dismiss listener.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.content.DialogInterface;

final class ContinueDialogDismissListener implements DialogInterface.OnDismissListener {
    final ContinueDialogThread thread;

    ContinueDialogDismissListener(ContinueDialogThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        thread.screen.setInputLocked(false);
    }
}
