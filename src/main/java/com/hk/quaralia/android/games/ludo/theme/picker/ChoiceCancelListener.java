/*
 * Click handler that cancels the selector's colour dialog instead of dismissing it.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class ChoiceCancelListener implements View.OnClickListener
{
	final TokenSelector selector;
	
	ChoiceCancelListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}
	
	@Override
	public final void onClick(View view)
	{
		selector.colorDialog.cancel();
	}
}
