package com.hk.quaralia.android.games.ludo.board;

/**
 * Runs the board's state update on this thread instead of the caller's.
 */
final class StateUpdateThread extends Thread {
    final GameBoardView screen;
    StateUpdateThread(GameBoardView screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        GameBoardView.runStateUpdate(screen);
    }
}
