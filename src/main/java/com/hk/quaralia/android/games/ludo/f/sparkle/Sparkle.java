/*
 * Animates one burst of particles. configure seeds a Random, picks a base colour and builds each
 * particle's offset vector. launch arms the burst at an origin with an optional frame delay. Each
 * frame, update counts down the delay, drifts the colour and advances progress and then fadeFrame.
 * draw places each particle along its offset scaled by time, minus a gravity term. Each particle
 * is drawn as a dark outer shape with a coloured inner one, either circles or rotating stars. The
 * listener gets onMoveStart when progress reaches 0 and onMoveEnd when motion and fade have both
 * finished, at which point the burst becomes inactive.
 */
package com.hk.quaralia.android.games.ludo.f.sparkle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.piece.PieceListener;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;

import java.util.Random;

public final class Sparkle {
	/**
	 * Built by the first constructor call and shared by every instance, including its paint.
	 */
	private static ShapeDrawable starShape;
	
	private int x, y, delay, slot;
	public boolean active = false;
	private Point point = new Point();
	private float scale = 0, scaleBoost = 1;
	private int angle = 0;
	
	private float duration, progress, originX, originY;
	private float spread;
	private int particleCount, lifetime;
	private float[] offsetX, offsetY;
	
	private int red, green, blue, color;
	
	private float gravity;
	
	private boolean useShape = false;
	
	private Random random;
	private Paint paint;
	private PlayerPiece owner;
	private PieceListener listener;
	
	/**
	 * Alpha is 255 × (fadeLength − fadeFrame) / fadeLength. For example, fadeLength 35 and
	 * fadeFrame 7 give 204.
	 */
	private int fadeFrame, fadeLength;
	
	private Rect bounds;
	public Sparkle(final Rect inset, final int gravity, final int fadelen) {
		if (starShape == null) {
			Path star = new Path();
			star.moveTo(2, 18);
			star.lineTo(17, 16);
			star.lineTo(24, 3);
			star.lineTo(31, 16);
			star.lineTo(45, 19);
			star.lineTo(35, 28);
			star.lineTo(37, 45);
			star.lineTo(24, 37);
			star.lineTo(11, 45);
			star.lineTo(13, 29);
			star.close();
			starShape = new ShapeDrawable(new PathShape(star, 45, 45));
		}
		this.gravity = gravity;
		this.fadeLength = fadelen;
		// Kept by reference for launchFromBounds.
		bounds = inset;
		paint = starShape.getPaint();
	}
	
	/**
	 * Must run before update or launchFromBounds, because it creates the Random they use. Each
	 * colour component falls in 128 to 255. Each offsetX falls in roughly −spread to spread. slice
	 * is only stored, for getLifetime.
	 */
	public final void configure(final int spread, final int particles, final int duration, final long seed, final int slice) {
		this.spread = spread;
		this.particleCount = particles;
		this.duration = duration;
		this.lifetime = slice;
		
		this.random = new Random(seed);
		
		offsetX = new float[particleCount];	
		offsetY = new float[particleCount];
		
		red = (int)(random.nextFloat() * 128) + 128;
		blue = (int)(random.nextFloat() * 128) + 128;
		green = (int)(random.nextFloat() * 128) + 128;
		
		for(int i = 0; i < particleCount; i++) {
			offsetX[i] = ((random.nextFloat() + random.nextFloat() / 2) * spread) - spread / (random.nextInt(2) + 1);
			offsetY[i] = (((random.nextFloat() + random.nextFloat() / 2) * spread * 7.0F / 8.0F) - spread / (random.nextInt(5) + 4));
		}
	}
	
	public final void launch(final int from, final PlayerPiece piece, final int startDelay, float originX, float originY) {
		slot = from;
		this.originX = originX;
		this.originY = originY;
		
		// Starting at −1 means the first update brings progress to 0, which draw reports as
		// onMoveStart.
		progress = -1;
		fadeFrame = 0;
		
		active = true;
		owner = piece;
		delay = startDelay;
	}
	public final void draw(final Canvas c, final int translateX, final int translateY, final float zoom) {
		// Scale is fixed on the first draw. Densities below 1 on a canvas at least 1100 px on a
		// side use 1.
		if (scale == 0) {
			scale = AppResources.DENSITY_SCALE;
			if (AppResources.DENSITY_SCALE < 1 && Math.max(c.getWidth(), c.getHeight()) >= 1100) {
				scale = 1;
			}
		}
		
		if (!active || delay != 0) {
			return;
		}
		
		if (progress == 0 && listener != null) {
			listener.onMoveStart(this);
		}
		
		// The burst ends only after progress reaches duration and the fade completes.
		if (progress >= duration && fadeFrame >= fadeLength) {
			active = false;
			if (listener != null) {
				listener.onMoveEnd(this);
			}
			return;
		}
		final float size1 = 7 * scale * zoom * scaleBoost, size2 = 5 * scale * zoom * scaleBoost;
		
		final float radius1 = Math.max(2, size1), radius2 = Math.max(1, size2);
		angle = (angle + 5) % 360;
		
		for(int i = 0; i < particleCount; i++) {
			// Time t = (progress + fadeFrame) / 100. The position is offset × t, with gravity × t²
			// taken off y. Example: t = 0.35 with gravity 500 lowers a particle by about 61 px. y
			// is subtracted from originY, so a positive y means upward on screen.
			final double diff = (double)(progress + fadeFrame) / 100;
			x = (int)(offsetX[i] * diff);
			y = (int)(offsetY[i] * diff - (diff * (gravity * diff)));
			AppResources.mapToScreen(point, originX + x, originY - y, translateX, translateY, zoom);
			paint.setColor(Color.DKGRAY);
			paint.setAlpha((255 * (fadeLength - fadeFrame)) / fadeLength);
			
			if (useShape) {
				// The canvas is rotated once per particle and restored after the inner star, so
				// both stars share an angle that advances 5° each draw.
				c.save();
				c.rotate(angle, point.x, point.y);
				starShape.setBounds((int)(point.x - radius1), (int)(point.y - radius1), (int)(point.x + radius1), (int)(point.y + radius1));
				starShape.draw(c);
			} else {
				c.drawCircle(point.x, point.y, radius1, paint);
			}
			
			paint.setColor(color);
			paint.setAlpha((255 * (fadeLength - fadeFrame)) / fadeLength);
			
			if (useShape) {
				starShape.setBounds((int)(point.x - radius2), (int)(point.y - radius2), (int)(point.x + radius2), (int)(point.y + radius2));
				starShape.draw(c);
				c.restore();
			} else {
				c.drawCircle(point.x, point.y, radius2, paint);
			}
		}
		
	}
	
	public final void setListener(final PieceListener listener) {
		this.listener = listener;
	}
	public final void drawIn(final Canvas c, final Rect bounds, final float zoom) {
		draw(c, bounds.left, bounds.top, zoom);
	}
	
	public final void update() {
		if (delay > 0) {
			delay--;
			return;
		}
		
		// Each component takes a random step in −32 to 31 and keeps it only if the result stays
		// within 0 to 256. A value of 256 becomes 255 when the colour is built.
		final int newRed = (int)(random.nextDouble() * 64) - 32, newGreen = (int)(random.nextDouble() * 64) - 32, newBlue = (int)(random.nextDouble() * 64) - 32;
		if (newRed + red >= 0 && newRed + red <= 256) {
			red += newRed;
		}
		if (newGreen + green >= 0 && newGreen + green <= 256) {
			green += newGreen;
		}
		if (newBlue + blue >= 0 && newBlue + blue <= 256) {
			blue += newBlue;
		}
		color = Color.rgb(red == 256 ? 255 : red, green == 256 ? 255 : green, blue == 256 ? 255 : blue);
		
		// Motion comes first, then the fade, for duration + fadeLength frames in total. With 35
		// and 35 that is 70 frames.
		if (progress < duration) {
			progress++;
		} else if (fadeFrame < fadeLength) {
			fadeFrame++;
		}
	}
	public final int getLifetime() {
		return lifetime;
	}
	public final int getSlot() {
		return slot;
	}
	public final void enableShape() {
		useShape = true;
	}
	public final void enlarge() {
		scaleBoost = 1.2F;
	}
	/**
	 * Relaunches at a random point in the middle half of bounds, with slot 0, no owner and no
	 * delay.
	 */
	public final void launchFromBounds() {
		final int w = bounds.width(), h = bounds.height();
		launch(slot = 0, null, 0, bounds.left + (w/4 + random.nextFloat() * w / 2), 
				bounds.top + (h/4 + random.nextFloat() * h / 2));
	}
	public final PlayerPiece getOwner() {
		return owner;
	}
	/**
	 * Moves only the origin; progress and fade timing are untouched.
	 */
	public final void moveTo(final int x, final int y) {
		originX = x;
		originY = y;
	}
}
