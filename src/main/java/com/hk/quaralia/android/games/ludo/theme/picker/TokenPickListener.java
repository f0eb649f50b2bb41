/*
 * Applies a tapped token to the current player: stores the image's Integer tag in that player's
 * token table, loads its bitmap into the selector, commits it, then closes the token dialog.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class TokenPickListener implements View.OnClickListener
{
	final TokenImageRunnable runnable;
	
	TokenPickListener(TokenImageRunnable tokenimagerunnable)
	{
		runnable = tokenimagerunnable;
	}
	
	@Override
	public final void onClick(View view)
	{
		// The tag is the token id set on the image; this listener is attached only when it is a
		// non-negative Integer.
		Integer integer = (Integer) view.getTag();
		// slot 4 applies the token to all four pieces
		if (runnable.selector.selectedSlot == 4)
		{
			AppResources.PlayerSlot.tokens[runnable.selector.pid][0] = integer;
			AppResources.PlayerSlot.tokens[runnable.selector.pid][1] = AppResources.PlayerSlot.tokens[runnable.selector.pid][0];
			AppResources.PlayerSlot.tokens[runnable.selector.pid][2] = AppResources.PlayerSlot.tokens[runnable.selector.pid][0];
			AppResources.PlayerSlot.tokens[runnable.selector.pid][3] = AppResources.PlayerSlot.tokens[runnable.selector.pid][0];
		}
		else
			AppResources.PlayerSlot.tokens[runnable.selector.pid][runnable.selector.selectedSlot] = integer;
		
		// The bitmap is loaded only after the table is written, and committed before the dialog
		// closes.
		runnable.selector.selectedBitmap = runnable.selector.loadTokenBitmap(integer);
		runnable.selector.commitBitmaps();
		runnable.selector.tokenDialog.dismiss();
	}
}
