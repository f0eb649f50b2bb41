/*
 * Render loop for the title view: while running, each pass locks the surface canvas, lets the
 * title view draw into it while holding the holder's lock, and posts the frame. setRunning(false)
 * ends the loop after the current pass, and setPaused(true) makes each pass skip locking and
 * drawing.
 */
package com.hk.quaralia.android.games.ludo;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class TitleDrawThread extends Thread
{
	final LudoTitleActivity activity;

	private boolean running = false;
	private boolean paused = false;
	private SurfaceHolder holder;
	private LudoTitleView scene;

	/**
	 * Constructor
	 */
	public TitleDrawThread(LudoTitleActivity activity, SurfaceHolder holder, LudoTitleView scene)
    {
		this.activity = activity;
		this.holder = holder;
		this.scene = scene;
    }

    public final void setRunning(boolean r)
    {
        running = r;
    }

    public final void setPaused(boolean paused)
    {
    	this.paused = paused;
    }

    @Override
    public final void run()
    {
        Canvas c;

        while (running)
        {
            c = null;

            try
            {
            	// A paused pass leaves c null, so the finally posts nothing and the loop checks
            	// running again at once.
            	if (paused) continue;

                c = holder.lockCanvas(null);

                synchronized (holder)
                {
                	scene.onDraw(c);
				}
            }
            finally
            {
                // c also stays null when lockCanvas returns null, as it does when no valid surface
                // exists.
                if (c != null)
                {
                    holder.unlockCanvasAndPost(c);
                }
            }
        }
    }
}
