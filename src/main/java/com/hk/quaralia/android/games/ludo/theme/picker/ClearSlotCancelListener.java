/*
 * Holds the TokenSelector it was built with and hands it to a static TokenSelector method whenever
 * the dialog is cancelled.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.DialogInterface;

/**
 * Sends every cancel of the dialog to the selector's clearSelectedSlot.
 */
final class ClearSlotCancelListener implements DialogInterface.OnCancelListener
{
	final TokenSelector selector;
	
	ClearSlotCancelListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}
	
	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		// clearSelectedSlot is static, so the selector stored at construction is passed in to name
		// which selector it acts on.
		TokenSelector.clearSelectedSlot(selector);
	}
}
