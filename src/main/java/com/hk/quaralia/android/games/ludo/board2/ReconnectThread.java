/*
 * Background thread that waits one second and then calls reconnect() on the shared app-state
 * client; an interrupt only ends the wait early.
 */
package com.hk.quaralia.android.games.ludo.board2;

import com.hk.quaralia.android.games.ludo.services.GamesManager;

final class ReconnectThread extends Thread {
	final LudoBoardView owner;

	ReconnectThread(LudoBoardView board) {
		super();
		owner = board;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException interruptedexception) {
		}
		GamesManager.appStateClient.reconnect();
	}
}
