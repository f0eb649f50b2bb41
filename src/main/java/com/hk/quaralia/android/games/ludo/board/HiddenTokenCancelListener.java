/*
 * Click handler that cancels the hidden-token dialog; HiddenTokenDialogThread attaches it to the
 * cancel button and then hides that button.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class HiddenTokenCancelListener implements View.OnClickListener {

    HiddenTokenCancelListener(HiddenTokenDialogThread hiddenTokenThread) {
        this.hiddenTokenThread = hiddenTokenThread;
    }

    final HiddenTokenDialogThread hiddenTokenThread;

    @Override
    public final void onClick(View v) {
        hiddenTokenThread.host.dialogHiddenToken.cancel();
    }

}
