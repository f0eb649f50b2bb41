/*
 * Click handler that cancels the selector's name dialog, leaving the stored player names
 * unchanged.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class PickerCancelListener implements View.OnClickListener
{
	final TokenSelector selector;
	
	PickerCancelListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}
	
	@Override
	public final void onClick(View view)
	{
		selector.nameDialog.cancel();
	}
}
