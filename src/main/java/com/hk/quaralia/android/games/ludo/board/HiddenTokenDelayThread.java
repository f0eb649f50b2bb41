/*
 * Background thread that waits about 380 ms and then plays the hidden-token sound;
 * HiddenTokenDialogThread starts it right after showing its dialog.
 */
package com.hk.quaralia.android.games.ludo.board;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class HiddenTokenDelayThread extends Thread {

    HiddenTokenDelayThread(HiddenTokenDialogThread hiddenTokenThread) {
        this.hiddenTokenThread = hiddenTokenThread;
    }

    final HiddenTokenDialogThread hiddenTokenThread;

    @Override
    public final void run() {
        try {
            // An interrupt only shortens the wait, and the sound is played either way.
            Thread.sleep(380);
        } catch (InterruptedException iEx) {
        }
        AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_HIDDEN_TOKEN);
    }

}
