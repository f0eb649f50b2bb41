/*
 * Handler bound to a game view whose handleMessage has an empty body, so plain messages sent to it
 * are ignored.
 */
package com.hk.quaralia.android.games.ludo;

import android.os.Handler;
import android.os.Message;

final class GameHandler extends Handler
{
	final GameView view;
	
	/**
	 * Constructor
	 */
	GameHandler(GameView view)
	{
		this.view = view;		
	}

	@Override
	public final void handleMessage(Message m)
	{
	}
}
