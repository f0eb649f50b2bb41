/*
 * Runs when the ammo dialog is dismissed through OK. It credits player 0's finishing place and
 * saves settings, plays the dismiss sound, frees the shared dialog background bitmap, and returns
 * to the title screen.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.content.DialogInterface;

import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class AmmoDismissListener implements android.content.DialogInterface.OnDismissListener {

    AmmoDismissListener(AmmoOkListener okListener) {
        this.okListener = okListener;
    }

    final AmmoOkListener okListener;

    @Override
    public final void onDismiss(DialogInterface dialog) {

        int iMedal = okListener.ammoThread.host.gameState.history.indexOf(String.valueOf(0));
        // Only places 0 to 3 count, and the place indexes the counters; for example, second place
        // (iMedal 1) increments unlockedLevels[1] and maxScores[1].
        if (iMedal != -1 && iMedal < 4) {
            okListener.ammoThread.host.settings.unlockedLevels[iMedal]++;
            AppResources.maxScores[iMedal]++;
            // Settings are saved only when a counter changed.
            GameStore.savePanel(okListener.ammoThread.host.activity, okListener.ammoThread.host.settings);
        }

        AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_DISMISS);
        okListener.ammoThread.host.dialogBackground.recycle();
        // Cleared after recycling, so the field no longer points at a recycled bitmap.
        okListener.ammoThread.host.dialogBackground = null;

        okListener.ammoThread.host.activity.returnToTitle(false);

    }

}
