/*
 * Dismiss callback holding a board view; onDismiss has an empty body, so a closed dialog triggers
 * nothing here.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.content.DialogInterface;

final class DismissListener implements android.content.DialogInterface.OnDismissListener {
	final LudoBoardView owner;

	DismissListener(LudoBoardView board) {
		owner = board;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
	}
}
