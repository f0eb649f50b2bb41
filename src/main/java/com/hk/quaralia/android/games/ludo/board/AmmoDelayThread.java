/*
 * Background thread that waits about 380 ms and then plays the ammo sound; AmmoDialogThread starts
 * it right after showing the ammo dialog.
 */
package com.hk.quaralia.android.games.ludo.board;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class AmmoDelayThread extends Thread {

    AmmoDelayThread(AmmoDialogThread ammoThread) {
        this.ammoThread = ammoThread;
    }

    final AmmoDialogThread ammoThread;

    @Override
    public final void run() {
        try {
            // An interrupt only ends the wait early, and the sound still plays.
            Thread.sleep(380);
        } catch (InterruptedException iEx) {
        }
        AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_AMMO);
    }

}
