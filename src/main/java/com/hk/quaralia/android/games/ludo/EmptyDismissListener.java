/*
 * Dismiss listener with an empty body; set on a dialog, it replaces any earlier dismiss listener,
 * so dismissing then triggers no action.
 */
package com.hk.quaralia.android.games.ludo;

import android.content.DialogInterface;

final class EmptyDismissListener implements DialogInterface.OnDismissListener
{
	final LudoTitleActivity activity;
	
	/**
	 * Constructor
	 */
	EmptyDismissListener(LudoTitleActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		
	}
}
