/*
 * Click handler that closes the shop panel's confirmation dialog whenever its view is tapped.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final ShopPanel panel;

	DismissClickListener(ShopPanel sp) {
		panel = sp;
	}

	@Override
	public final void onClick(View view) {
		panel.confirmDialog.dismiss();
	}
}
