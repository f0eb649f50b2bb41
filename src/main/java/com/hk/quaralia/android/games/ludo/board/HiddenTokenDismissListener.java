/*
 * Runs after the hidden-token dialog is dismissed through OK. It plays the dismiss sound, recycles
 * and clears the shared background bitmap, and unlocks the board input that
 * HiddenTokenDialogThread locked.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.content.DialogInterface;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class HiddenTokenDismissListener implements android.content.DialogInterface.OnDismissListener {

    HiddenTokenDismissListener(HiddenTokenOkListener okListener) {
        this.okListener = okListener;
    }

    final HiddenTokenOkListener okListener;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_DISMISS);
        okListener.hiddenTokenThread.host.dialogBackground.recycle();
        // Cleared so the field no longer points at a recycled bitmap; the next showing loads a
        // fresh one.
        okListener.hiddenTokenThread.host.dialogBackground = null;
        okListener.hiddenTokenThread.host.setInputLocked(false);
    }

}
