/*
 * Click handler that cancels the game activity's quit dialog; cancelling, unlike dismissing, also
 * fires the dialog's cancel listener.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

final class CancelDialogClickListener implements View.OnClickListener
{
	final LudoActivity activity; 

	/**
	 * Constructor
	 */
	CancelDialogClickListener(LudoActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Cancels the quit dialog
	 */
	@Override
	public final void onClick(View v)
	{
		activity.quitDialog.cancel();
	}
}
