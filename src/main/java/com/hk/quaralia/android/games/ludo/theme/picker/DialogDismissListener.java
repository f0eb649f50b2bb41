/*
 * Click handler that dismisses the selector's token dialog, the same action as the close button.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class DialogDismissListener implements View.OnClickListener
{
	final TokenSelector selector;

	DialogDismissListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void onClick(View view)
	{
		selector.tokenDialog.dismiss();
	}
}
