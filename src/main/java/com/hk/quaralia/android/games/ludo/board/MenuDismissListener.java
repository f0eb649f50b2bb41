/*
 * Unlocks board input when the pause menu closes by any route, undoing the lock that
 * MenuDialogThread takes before showing it.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.content.DialogInterface;

final class MenuDismissListener implements DialogInterface.OnDismissListener {
    final MenuDialogThread thread;

    MenuDismissListener(MenuDialogThread thread) {
        this.thread = thread;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        thread.screen.setInputLocked(false);
    }

}
