/*
 * Click handler that closes the restore dialog, sets settings slot 1, and prepares the token
 * theme; a game start later uses that slot for the stored settings key and the game_type extra.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

final class SingleModeClickListener implements View.OnClickListener
{
	final LudoTitleView parent;

	/**
	 * Constructor
	 */
	SingleModeClickListener(LudoTitleView parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onClick(View v)
	{									
		parent.titleActivity.restoreDialog.dismiss();
		parent.titleActivity.settingsSlot = 1;					
		parent.titleActivity.prepareTokenTheme(true);	
	}
}
