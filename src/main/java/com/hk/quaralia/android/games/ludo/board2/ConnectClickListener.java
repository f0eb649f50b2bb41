/*
 * Click handler for the board view's sign-out dialog: if the shared app-state client is connected,
 * it sets connection status 4, passes the activity to the client and resets the turn to 0; the
 * dialog is dismissed either way.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.view.View;

import com.google.android.gms.a.l;
import com.hk.quaralia.android.games.ludo.services.GamesManager;

final class ConnectClickListener implements android.view.View.OnClickListener {
	final LudoBoardView owner;

	ConnectClickListener(LudoBoardView board) {
		owner = board;
	}

	@Override
	public final void onClick(View view) {
		if (GamesManager.appStateClient.isConnected()) {
			owner.setConnectionStatus(4);
			GamesManager.appStateClient
					.a((l) owner.activity);
			owner.setTurn(0);
		}
		owner.signOutDialog.dismiss();
	}
}
