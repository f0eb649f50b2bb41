/*
 * Saves the name typed in the name dialog for the player whose index is in the tapped view's tag,
 * then rebuilds the display name and closes the dialog.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class TextConfirmListener implements View.OnClickListener
{
	final TokenSelector selector;

	TextConfirmListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void onClick(View view)
	{
		// A blank or whitespace-only entry falls back to the default name; any other entry is
		// stored untrimmed.
		if (selector.nameInput.getText().toString().trim().length() == 0)
			AppResources.PlayerSlot.playerNames[((Integer) view.getTag()).intValue()] = selector.defaultName;
		else
			AppResources.PlayerSlot.playerNames[((Integer) view.getTag()).intValue()] = selector.nameInput.getText().toString();

		selector.displayName = selector.buildDisplayName();
		selector.nameDialog.dismiss();
	}
}
