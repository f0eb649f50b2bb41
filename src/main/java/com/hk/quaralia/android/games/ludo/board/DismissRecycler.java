/*
 * Runs when the dialog tied to a MultiplayerOkListener closes. It plays the dismiss sound and
 * frees the host's dialog background bitmap. It then returns to the title if host.allPlayersHome()
 * is true, or else offers the continue dialog.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.content.DialogInterface;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class DismissRecycler implements DialogInterface.OnDismissListener {
    final MultiplayerOkListener okListener;
    DismissRecycler(MultiplayerOkListener okListener) {
        this.okListener = okListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_DISMISS);
        okListener.multiplayerThread.host.dialogBackground.recycle();
        // The field is cleared after recycle so no later code draws or recycles the freed bitmap.
        okListener.multiplayerThread.host.dialogBackground = null;
        if (okListener.multiplayerThread.host.allPlayersHome())
            okListener.multiplayerThread.host.activity.returnToTitle(false);
        else
            GameBoardView.showContinueDialog(okListener.multiplayerThread.host);
    }
}
