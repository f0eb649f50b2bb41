/*
 * Tears down the title screen: it frees the game view's bitmaps if a cached title bitmap exists
 * and stops and clears the current screen. Then it signs out of the games service, logs, and
 * releases and clears the shared game session.
 */
package com.hk.quaralia.android.games.ludo;

import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class TitleCleanupRunnable implements Runnable
{
	final LudoTitleActivity activity;

	/**
	 * Constructor
	 */
	TitleCleanupRunnable(LudoTitleActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (LudoTitleActivity.bitmapCache.get("title") != null) {
			activity.gameView.recycleBitmaps();
		}
		
		if (activity.currentScreen != null) {
			activity.currentScreen.setAnimated(false);
			activity.currentScreen = null;
		}
		
		GamesManager.signOut();
		
		AppResources.logDebug();
		if (AppResources.GameSession != null) {		
			AppResources.GameSession.release();
		}
		AppResources.GameSession = null;
	}
}
