package com.hk.quaralia.android.games.ludo;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view that hosts the particle scene drawn by GameThread.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	private GameThread gameThread;

	/**
	 * Constructor
	 */
	public GameView(Context context)
	{
		super(context);		

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		getHolder().addCallback(this);

		GameHandler gameHandler = new GameHandler(this);

		gameThread = new GameThread(this, holder, context, gameHandler);

		setFocusable(true); 
	}

	/**
	 * 3. Callback invoked when the surface dimensions change.	 
	 */
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{	
		// Forwards every size change, so the scene rebuilds its particles for the new bounds.
		gameThread.resize(width, height);
	}

	/**
	 * 1. Callback invoked when the Surface has been created and is ready to be used.	 
	 */
	public final void surfaceCreated(SurfaceHolder holder)
	{
		// A thread can be started only once, so each new surface gets a fresh one.
		gameThread = new GameThread(this, holder, getContext(), new GameHandler(this));
		// Both flags are set before start(), so the first loop iteration already draws.
		gameThread.setRunning(true);
		gameThread.markRunning();
		gameThread.start();	
	}

	/**
	 * 2. Callback invoked when the Surface has been destroyed and must no longer be touched.
	 * WARNING: after this method returns, the Surface/Canvas must never be touched again!
	 */
	public final void surfaceDestroyed(SurfaceHolder holder)
	{
		// Tell the thread to shut down and wait for it to finish
		boolean retry = true;
		// Stops the loop, then waits until the thread has finished before the surface is released.
		gameThread.setRunning(false);

		while (retry)
		{
			try
			{
				gameThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
				// we will try it again and again...
			}
		}
	}
}
