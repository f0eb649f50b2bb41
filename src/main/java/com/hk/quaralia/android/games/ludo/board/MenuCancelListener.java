package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

/**
 * Dismisses the menu dialog when its cancel button is tapped.
 */
final class MenuCancelListener implements View.OnClickListener {
    final MenuDialogThread thread;

    MenuCancelListener(MenuDialogThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onClick(View view) {
        thread.screen.dialogPause.dismiss();
    }
}
