package com.hk.quaralia.android.games.ludo.board;

import android.content.DialogInterface;

import com.hk.quaralia.android.games.ludo.util.AppResources;

/**
 * Runs when the results overlay closes. It releases the overlay, then either ends the game or
 * carries on with play.
 */
final class DismissRecycler implements DialogInterface.OnDismissListener {
    final MultiplayerOkListener screen;
    DismissRecycler(MultiplayerOkListener screen) {
        this.screen = screen;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_DISMISS);
        // Nulled right after recycle so no later code can reach the released overlay.
        screen.multiplayerThread.host.dialogBackground.recycle();
        screen.multiplayerThread.host.dialogBackground = null;
        // Once every player is home the game ends; otherwise the pending turn resumes.
        if (screen.multiplayerThread.host.allPlayersHome())
            screen.multiplayerThread.host.activity.returnToTitle(false);
        else
            GameBoardView.showContinueDialog(screen.multiplayerThread.host);
    }
}
