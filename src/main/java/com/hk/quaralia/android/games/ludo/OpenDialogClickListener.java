/*
 * Click handler that installs a save-check dismiss listener before dismissing the quit dialog, so
 * that listener runs the return to the title screen.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

final class OpenDialogClickListener implements View.OnClickListener
{
	final LudoActivity activity;

	/**
	 * Constructor
	 */
	OpenDialogClickListener(LudoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		activity.quitDialog.setOnDismissListener(new SaveCheckDismissListener(this));
		activity.quitDialog.dismiss();
	}
}
