/*
 * Handles Yes by dismissing only; the dismiss listener installed at build time then unlocks board
 * input.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class ContinueYesListener implements View.OnClickListener {
    final ContinueDialogThread thread;
    ContinueYesListener(ContinueDialogThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onClick(View view) {
        thread.screen.dialogContinue.dismiss();
    }
}
