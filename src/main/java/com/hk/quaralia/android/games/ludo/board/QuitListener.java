/*
 * Closes the pause menu and then calls the activity's onBackPressed, so quitting goes the same way
 * as pressing the back key.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class QuitListener implements View.OnClickListener {
    final MenuDialogThread thread;

    QuitListener(MenuDialogThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onClick(View view) {
        thread.screen.dialogPause.dismiss();
        thread.screen.activity.onBackPressed();
    }

}
