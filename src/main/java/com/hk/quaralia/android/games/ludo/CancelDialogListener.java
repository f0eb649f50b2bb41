/*
 * Cancel listener for the game's quit dialog: when the dialog is cancelled, it unlocks input on
 * the game view so play can resume.
 */
package com.hk.quaralia.android.games.ludo;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener
{
	final LudoActivity activity; 

	/**
	 * Constructor
	 */
	CancelDialogListener(LudoActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Resumes after displaying the quit dialog
	 */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.gameView.setInputLocked(false);
	}
}
