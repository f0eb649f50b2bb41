/*
 * OK click handler for the multiplayer results dialog; it sets a DismissRecycler as the dismiss
 * listener before dismissing host.dialogWin, so that listener runs on this close.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class MultiplayerOkListener implements View.OnClickListener {

    MultiplayerOkListener(MultiplayerResultsThread multiplayerThread) {
        this.multiplayerThread = multiplayerThread;
    }

    final MultiplayerResultsThread multiplayerThread;

    @Override
    public final void onClick(View v) {
        multiplayerThread.host.dialogWin.setOnDismissListener(new DismissRecycler(this));
        multiplayerThread.host.dialogWin.dismiss();
    }

}
