package com.hk.quaralia.android.games.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * Render loop for the particle scene. The SurfaceHolder is the lock shared with resize() and
 * markRunning().
 */
final class GameThread extends Thread
{
	final GameView view;
	
	private volatile boolean running = false;

	private SurfaceHolder holder;	
	private Context context;

	private Paint paint;

	private Handler handler;
	
	private RunState state;

	ParticleSystem scene;

	/**
	 * Constructor
	 */
	GameThread(GameView view, SurfaceHolder holder, Context context, Handler handler)
	{
		this.view = view;
		this.holder = holder;		
		this.context = context;		
		this.handler = handler;		

		// Before layout, the view reports 0 x 0. resize() later supplies the real size.
		scene = new ParticleSystem(view.getWidth(), view.getHeight());
		paint = new Paint();

		int strokeWidth = 2;		
		// Stroke width is divided by density, so on a density-2.0 screen it is 2 / 2.0 = 1 px.
		paint.setStrokeWidth(strokeWidth / view.getResources().getDisplayMetrics().density);

		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
	}

	public final void resize(int w, int h)
	{
		// Synchronize on the surface holder
		synchronized (holder)
		{
			// Holds the holder lock so the size cannot change in the middle of a frame.
			scene.resize(w, h);
		}
	}

	public final void markRunning()
	{
		RunState state = RunState.asRunning;

		// Synchronize on the surface holder
		synchronized (holder)
		{
			this.state = state;
		}
	}

	public final void setRunning(boolean r)
	{
		running = r;
	}

	public final void run()
	{
		Canvas c;

		while (running)
		{						
			c = null;

			try
			{
				// Passing null locks the whole surface.
				c = holder.lockCanvas(null);

				synchronized (holder)
				{										
					// Nothing is drawn until markRunning() has set the state, but the canvas is
					// still posted.
					if (state == RunState.asRunning)
					{
						scene.draw(c); 
					}
				}
			}
			finally
			{
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (c != null)
				{
					// Unlocking in finally means the canvas is always released, even when drawing
					// throws.
					holder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
