/*
 * Handles No. The dismiss listener must be swapped before dismiss() is called, otherwise closing
 * would just unlock input and the game would continue.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class ContinueNoListener implements View.OnClickListener {
    final ContinueDialogThread thread;

    ContinueNoListener(ContinueDialogThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onClick(View view) {
        thread.screen.dialogContinue.setOnDismissListener(new ContinueNoDismissListener(this));
        thread.screen.dialogContinue.dismiss();
    }
}
