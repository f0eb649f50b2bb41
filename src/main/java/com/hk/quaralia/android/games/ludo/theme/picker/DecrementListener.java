/*
 * Click handler that moves the selector back one token page and shows it again; on the first page
 * it does nothing.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class DecrementListener implements View.OnClickListener
{
	final TokenSelector selector;

	DecrementListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void onClick(View view)
	{
		if (selector.pageIndex > 0)
		{
			selector.pageIndex--;
			TokenSelector.showTokenPage(selector);
		}
	}
}
