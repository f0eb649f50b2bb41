/*
 * Click handler that cancels the host's ammo dialog; AmmoDialogThread attaches it to the cancel
 * button and then hides that button.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class AmmoCancelListener implements View.OnClickListener {

    AmmoCancelListener(AmmoDialogThread ammoThread) {
        this.ammoThread = ammoThread;
    }

    final AmmoDialogThread ammoThread;

    @Override
    public final void onClick(View v) {
        ammoThread.host.dialogAmmo.cancel();
    }

}
