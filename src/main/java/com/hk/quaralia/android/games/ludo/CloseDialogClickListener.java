/*
 * Click handler on the title screen that dismisses the quit dialog; dismissing, unlike cancelling,
 * does not fire a cancel listener.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

final class CloseDialogClickListener implements View.OnClickListener
{
	final LudoTitleActivity activity; 

	/**
	 * Constructor
	 */
	CloseDialogClickListener(LudoTitleActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		activity.quitDialog.dismiss();
	}
}
