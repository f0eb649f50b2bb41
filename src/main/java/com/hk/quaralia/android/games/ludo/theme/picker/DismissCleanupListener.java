/*
 * When its dialog is dismissed, calls recycle on each entry of the selector's swatches array, from
 * the first to the last.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.DialogInterface;

final class DismissCleanupListener implements DialogInterface.OnDismissListener
{
	final TokenSelector selector;
	
	DismissCleanupListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialogInterface)
	{
		for (int i = 0; i < selector.swatches.length; ++i)
			selector.swatches[i].recycle();
	}
}
