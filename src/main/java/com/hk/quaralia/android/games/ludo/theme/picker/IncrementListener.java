/*
 * Click handler that advances the token page and shows it again, stopping at pageCount - 1 so the
 * index stays in range.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class IncrementListener implements View.OnClickListener
{
	final TokenSelector selector;

	IncrementListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void onClick(View view)
	{
		if (selector.pageIndex + 1 < selector.pageCount)
		{
			selector.pageIndex++;
			TokenSelector.showTokenPage(selector);
		}
	}
}
