/*
 * Click handler that only closes the owning board view's sign-out dialog.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener {
	final LudoBoardView owner;

	CancelClickListener(LudoBoardView board) {
		owner = board;
	}

	@Override
	public final void onClick(View view) {
		owner.signOutDialog.dismiss();
	}
}
