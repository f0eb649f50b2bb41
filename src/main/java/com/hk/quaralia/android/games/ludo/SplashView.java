package com.hk.quaralia.android.games.ludo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hk.quaralia.android.games.ludo.util.AppResources;

/**
 * Full-screen splash surface. Each time the surface is created, a new SplashRenderThread takes
 * over drawing.
 */
final class SplashView extends SurfaceView implements SurfaceHolder.Callback
{
	final SplashActivity activity;

	private SplashRenderThread drawThread;

	private boolean paintReady = false;

	/**
	 * Constructor
	 */
	public SplashView(SplashActivity activity, Context context)
	{
		super(context);		

		this.activity = activity;
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		drawThread = new SplashRenderThread(activity, holder, this);
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		// Returns without drawing when no canvas is available.
		if (canvas == null) return;
		
		canvas.drawRGB(75, 131, 180); // Blue

		// viewWidth is set only in onSizeChanged, which also builds the paint. A zero width
		// therefore means nothing is drawn yet.
		if (activity.viewWidth != 0)
		{
			// The paint is centre-aligned, so half the width and height puts the title in the
			// middle.
			canvas.drawText("Ludo+", activity.viewWidth / 2, activity.viewHeight / 2, activity.paint);
		}		
	}

	/**
	 * Stores the new view size in the activity and builds the title paint once.
	 */
	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		activity.viewWidth = w;
		activity.viewHeight = h;

		// The paint is built on the first size change only. Width and height are still updated on
		// every change.
		if (!paintReady)
		{
			activity.paint = new Paint();
			activity.paint.setTypeface(AppResources.typeface);
			// Sizes scale with DENSITY_SCALE, so with a scale of 2.0 the text is 36 * 2.0 = 72 px.
			activity.paint.setTextSize(36 * AppResources.DENSITY_SCALE);
			activity.paint.setAntiAlias(true);
			activity.paint.setShadowLayer(5 * AppResources.DENSITY_SCALE, 1, 1, Color.BLACK);
			activity.paint.setStrokeWidth(5 * AppResources.DENSITY_SCALE);
			activity.paint.setColor(Color.WHITE);
			activity.paint.setTextAlign(Paint.Align.CENTER);
			paintReady = true;
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		event.getAction();

		if (event.getPointerCount() > 2 || paintReady)
		{
			return true;
		}

		return true;
	}

	/**
	 * 3. Callback invoked when the surface dimensions change.	 
	 */
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{		
	}

	/**
	 * 1. Callback invoked when the Surface has been created and is ready to be used.	 
	 */
	public final void surfaceCreated(SurfaceHolder holder)
	{
		// A Thread can be started only once, so every surface creation gets a new render thread.
		drawThread = new SplashRenderThread(activity, getHolder(), this);
		
		drawThread.setRunning(true);
		drawThread.start();
	}

	/**
	 * 2. Callback invoked when the Surface has been destroyed and must no longer be touched.
	 * WARNING: after this method returns, the Surface/Canvas must never be touched again!
	 */
	public final void surfaceDestroyed(SurfaceHolder holder)
	{
		// Tell the thread to shut down and wait for it to finish
		boolean retry = true;
		// Clearing the flag first lets the run loop end so join can return. The join is retried
		// until it succeeds, so the thread has stopped before the surface goes away.
		drawThread.setRunning(false);

		while (retry)
		{
			try
			{
				drawThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
				// we will try it again and again...
			}
		}
	}
}
