/*
 * When the token dialog is dismissed, calls the selector's recycleCache and then removes every
 * child view from the token container.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.DialogInterface;

final class DialogDismissCleanupListener implements DialogInterface.OnDismissListener
{
	final TokenSelector selector;
	
	DialogDismissCleanupListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialogInterface)
	{
		selector.recycleCache();
		selector.tokenContainer.removeAllViews();
	}
}
