/*
 * Click handler that dismisses the selector's token dialog without going through its cancel path.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class DialogCloseListener implements View.OnClickListener
{
	final TokenSelector selector;

	DialogCloseListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void onClick(View view)
	{
		selector.tokenDialog.dismiss();
	}
}
