/*
 * Click handler that cancels the selector's token dialog; cancelling also fires any cancel
 * listener before the dialog closes.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class DialogCancelButtonListener implements View.OnClickListener
{
	final TokenSelector selector;

	DialogCancelButtonListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void onClick(View view)
	{
		selector.tokenDialog.cancel();
	}
}
