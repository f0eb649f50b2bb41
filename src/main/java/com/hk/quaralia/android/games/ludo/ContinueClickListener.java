/*
 * Click handler for continuing a saved game: it shows scene 1 and stores it as the current screen,
 * closes the restore dialog, marks the title activity as awaiting a game return, and starts music.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class ContinueClickListener implements View.OnClickListener
{
	final LudoTitleView parent;

	/**
	 * Constructor
	 */
	ContinueClickListener(LudoTitleView parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onClick(View v)
	{			
		parent.titleActivity.currentScreen = parent.showScene(1);

		parent.titleActivity.restoreDialog.dismiss();
		LudoTitleActivity.markAwaitingGameReturn(parent.titleActivity);				
		
		AppResources.SoundPlayer.playMusic(R.raw.gossiping);
		
		// The scene is moved so its top sits 40 density-independent units down; at a density scale
		// of 1.5 that is 60 pixels.
		int top = (int) (40 * AppResources.DENSITY_SCALE);
		parent.titleActivity.currentScreen.moveTo(parent.titleActivity.currentScreen.getLeft(), top);		
	}
}
