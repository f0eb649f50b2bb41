/*
 * OK click handler for the hidden-token dialog; it sets HiddenTokenDismissListener first, so
 * dismissing frees the background and unlocks board input.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class HiddenTokenOkListener implements View.OnClickListener {

    HiddenTokenOkListener(HiddenTokenDialogThread hiddenTokenThread) {
        this.hiddenTokenThread = hiddenTokenThread;
    }

    final HiddenTokenDialogThread hiddenTokenThread;

    @Override
    public final void onClick(View v) {
        hiddenTokenThread.host.dialogHiddenToken.setOnDismissListener(new HiddenTokenDismissListener(this));
        hiddenTokenThread.host.dialogHiddenToken.dismiss();
    }

}
