/*
 * Sparkle effect drawn over a black background on every call to draw. The first draw after
 * construction or resize builds particleCount sparkles inside the current size. Each later draw
 * may relaunch an inactive sparkle at a random spot, and advances and draws each active one.
 * resize only records the new size and clears the initialized flag, so the rebuild happens on the
 * next draw.
 */
package com.hk.quaralia.android.games.ludo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.hk.quaralia.android.games.ludo.f.sparkle.Sparkle;

final class ParticleSystem
{
	/**
	 * Tuning values read on each draw: the three ranges bound a relaunch's position and size, and
	 * lifeSpan and speed go to each new Sparkle.
	 */
	public int particleCount = 9;
	public int xRange = 950;
	public int yRange = 90;
	public int sizeRange = 68;	
	public int lifeSpan = 400;
	public int speed = 60; 

	private transient Sparkle[] particles;
	private transient boolean initialized = false;

	private Rect rect;
	private Paint paint;

	private int width;
	private int height;

	/**
	 * Constructor
	 */
	ParticleSystem(int w, int h)
	{		
		rect = new Rect();
		paint = new Paint();
		this.width = w;
		this.height = h;

		rect.left = 0;
		rect.top = 0;
		rect.bottom = height;
		rect.right = width; 
	}

	public final void draw(Canvas c)
	{
		c.drawColor(Color.BLACK);

		if (!initialized)
		{
			initialized = true;				

			Sparkle[] particles = new Sparkle[particleCount];				
			Rect rect = new Rect(0, 0, width, height);				

			for (int i = 0; i < particleCount; i++)
			{
				particles[i] = new Sparkle(rect, lifeSpan, speed);					
			}

			this.particles = particles;
		}

		if (initialized)
		{
			boolean deadParticles = true;

			for (int i = 0; i < particleCount; i++)
			{
				deadParticles = deadParticles && !particles[i].active;
			}

			for (int i = 0; i < particleCount; i++)
			{
				// Each value lands in the upper three quarters of its range: with xRange 950 x
				// runs from 238 to 950, y from 23 to 90, and max from 18 to 68.
				int x = (int) (Math.random() * xRange * 3.0 / 4) + xRange / 4 + 1;
				int y = (int) (Math.random() * yRange * 3.0 / 4) + yRange / 4 + 1;
				int max = (int) (Math.random() * sizeRange * 3.0 / 4) + sizeRange / 4 + 1;
				long delay = (long) (Math.random() * 10000);

				Sparkle p = particles[i];

				int minCount = 2;

				// Relaunch chance per frame is 2 / (particleCount * max): with 9 particles, a max
				// of 18 gives about 1.2 percent and a max of 68 about 0.33 percent.
				if (!p.active && (Math.random() * particleCount * max < minCount))
				{
					p.configure(x, y, max, delay, 0);
					p.launchFromBounds();
				}

				if (p.active)
				{						
					p.update();
					p.drawIn(c, rect, 1f);
				}						
			}
		}
	}
	
	public synchronized final void resize(int width, int height)
	{
		this.width = width;
		this.height = height;		
		this.initialized = false;		
	}

}
