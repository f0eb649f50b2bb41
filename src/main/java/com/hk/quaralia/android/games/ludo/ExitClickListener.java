/*
 * Exit handler for the title screen's quit dialog: it dismisses the dialog, calls playMusic with
 * -1 instead of a track, disables sound, and finishes the title activity.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class ExitClickListener implements View.OnClickListener
{
	final LudoTitleActivity activity;

	/**
	 * Constructor
	 */
	ExitClickListener(LudoTitleActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		activity.quitDialog.dismiss();
		AppResources.SoundPlayer.playMusic(-1); 
		AppResources.SoundPlayer.setSoundEnabled(false);
		activity.finish();
	}
}
