/*
 * OK click handler for the ammo dialog; it installs AmmoDismissListener before dismissing, so the
 * rewards and the return to the title screen follow OK.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.view.View;

final class AmmoOkListener implements View.OnClickListener {

    AmmoOkListener(AmmoDialogThread ammoThread) {
        this.ammoThread = ammoThread;
    }

    final AmmoDialogThread ammoThread;

    @Override
    public final void onClick(View v) {
        ammoThread.host.dialogAmmo.setOnDismissListener(new AmmoDismissListener(this));
        ammoThread.host.dialogAmmo.dismiss();
    }

}
