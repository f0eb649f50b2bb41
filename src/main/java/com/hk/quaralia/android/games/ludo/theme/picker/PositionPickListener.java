/*
 * Handles a tap in the colour dialog: decodes the tapped view's tag into a seat and a hue,
 * rewrites the shared player index table, tells the selector's listener which seats changed or
 * asks for a redraw, then closes the dialog.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class PositionPickListener implements View.OnClickListener
{
	final TokenSelector selector;

	PositionPickListener(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void onClick(View view)
	{
		// Read before the write below, so the old value can be moved to the target seat.
		int mainPid = AppResources.PlayerSlot.playerIndex[selector.pid];
		// The tag packs hue * 4 + seat: tag 9 means seat 1 with hue 2.
		int targetPid = ((Integer) view.getTag()).intValue() % 4;
		int hue = ((Integer) view.getTag()).intValue() / 4;

		// swap with the target player instead of only assigning
		AppResources.PlayerSlot.playerIndex[selector.pid] = hue * 4 + AppResources.PlayerSlot.playerIndex[targetPid] % 4;
		if (selector.pid != targetPid)
			AppResources.PlayerSlot.playerIndex[targetPid] = mainPid;

		if (selector.listener != null)
		{
			if (selector.pid != targetPid)
				selector.listener.resetSeats(selector.pid, targetPid);
			else
				selector.listener.resetSeats(selector.pid);
		}
		else
		{
			selector.requestRedraw();
		}
		selector.colorDialog.dismiss();
	}
}
