/*
 * Click handler that cancels the multiplayer results dialog; MultiplayerResultsThread attaches it
 * to the cancel button and then hides that button.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class MultiplayerCancelListener implements View.OnClickListener {

    MultiplayerCancelListener(MultiplayerResultsThread multiplayerThread) {
        this.multiplayerThread = multiplayerThread;
    }

    final MultiplayerResultsThread multiplayerThread;

    @Override
    public final void onClick(View v) {
        multiplayerThread.host.dialogWin.cancel();
    }

}
