/*
 * Render loop for the board view: while running, each pass locks the surface canvas, lets the
 * board view draw into it while holding the holder's lock, and posts the frame. setRunning(false)
 * ends the loop after the current pass, and setPaused(true) skips drawing without ending the
 * thread. Both flags are volatile, so writes from another thread reach the loop.
 */
package com.hk.quaralia.android.games.ludo;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class LudoDrawThread extends Thread
{
	final LudoActivity activity;
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private SurfaceHolder holder;
    private LudoBoardView renderer;

    public LudoDrawThread(LudoActivity activity, SurfaceHolder holder, LudoBoardView panel)
    {
    	this.activity = activity;    	
        this.holder = holder;
        this.renderer = panel;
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
					renderer.onDraw(c);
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
