/*
 * Delays a sound effect by sleeping on this thread itself, so the thread that starts it is not
 * blocked.
 */
package com.hk.quaralia.android.games.ludo.board;

import com.hk.quaralia.android.games.ludo.util.AppResources;

/**
 * Plays the ammo sound 380 ms after the thread starts.
 */
final class SplashDelayThread extends Thread {
    final MultiplayerResultsThread resultsThread;
    SplashDelayThread(MultiplayerResultsThread resultsThread) {
        this.resultsThread = resultsThread;
    }

    @Override
    public final void run() {
        // An interrupt ends the wait early, and the sound still plays because the exception is
        // swallowed.
        try {Thread.sleep(380L);} catch (InterruptedException e) {}
        AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_AMMO);
    }
}
