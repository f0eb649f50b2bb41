/*
 * Loads the board off the UI thread and registers the board view as the game view's listener. It
 * then waits out the rest of the minimum time, marks the board loaded, and starts music.
 */
package com.hk.quaralia.android.games.ludo;

import com.hk.quaralia.android.games.ludo.util.AppResources;

final class SplashDelayThread extends Thread
{
	final LudoBoardView view;

	SplashDelayThread(LudoBoardView view)
	{
		this.view = view;
	}

	@Override
	public final void run()
	{
		long startTime = System.currentTimeMillis();

		LudoActivity.prepareBoard(view.activity);

		view.activity.gameView.setListener(view);

		// Keep the loading screen up for at least three seconds
		long waitTime = 3000L - (System.currentTimeMillis() - startTime);

		// If loading took 1200 ms, waitTime is 1800 and the thread sleeps for that long; past 3000
		// ms it is zero or negative and the sleep is skipped.
		if (waitTime > 0)
		{
			try
			{
				sleep(waitTime);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		LudoActivity.setBoardLoaded(view.activity);

		AppResources.SoundPlayer.playMusic(R.raw.lake);
	}
}
