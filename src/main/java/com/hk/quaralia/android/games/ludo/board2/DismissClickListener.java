/*
 * Click handler for the game panel's OK button; it closes the panel's confirmation dialog.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.view.View;

final class DismissClickListener implements android.view.View.OnClickListener {
	final GamePanel owner;

	DismissClickListener(GamePanel gamePanel) {
		owner = gamePanel;
	}

	@Override
	public final void onClick(View view) {
		owner.confirmDialog.dismiss();
	}
}
