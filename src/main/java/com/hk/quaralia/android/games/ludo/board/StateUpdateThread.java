package com.hk.quaralia.android.games.ludo.board;

/**
 * Shows the multiplayer results from this thread instead of the caller's.
 */
final class StateUpdateThread extends Thread {
    final GameBoardView screen;
    StateUpdateThread(GameBoardView screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        GameBoardView.showMultiplayerResults(screen);
    }
}
