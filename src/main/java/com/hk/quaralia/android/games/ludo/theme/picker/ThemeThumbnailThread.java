/*
 * Renders one theme's picker card on a background thread. The card holds the theme's board image
 * cropped to fit, its title, a progress label and a circular progress dial. run builds the card,
 * then publishes the bitmap and a shader over it together under the object lock. getShader stays
 * null until the card is ready, or for good if rendering threw, when isFailed turns true. fadeIn
 * steps the card's alpha. recycle can be called at any time: before the card is ready it only sets
 * a flag, which run acts on when it finishes.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class ThemeThumbnailThread extends Thread {

	private Bitmap bitmap = null;
	private Achievement theme;
	private Paint paint;
	private BitmapShader shader = null;
	private boolean recycleRequested = false;
	private int alpha = 0;
	private int index;
	private boolean failed = false;
	final ThemePicker owner;

	public ThemeThumbnailThread(ThemePicker owner, Achievement theme, Paint paint, int index) {
		super();
		this.owner = owner;
		this.theme = theme;
		this.paint = paint;
		this.index = index;
	}

	/**
	 * Falls back to ITEM_0's image if this theme's image fails to open. If both fail, the card is
	 * drawn without an image.
	 */
	private Bitmap renderTheme(Achievement theme) {
		Bitmap src = null;
				
		try (InputStream in = owner.context.getAssets().open("images/board/themes/" + theme.description + ".png")) {
			src = BitmapFactory.decodeStream(in);	
		} catch (IOException ioe) {
			try (InputStream in = owner.context.getAssets().open("images/board/themes/"
					+ GameConstants.ITEM_0.description + ".png")) {
				src = BitmapFactory.decodeStream(in);
			} catch (IOException ioe2) {
				src = null;
			}
		}
		
		// No board image (hidden theme name): a blank source leaves the card plain.
		if (src == null) src = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		// A bitmap handed in through setBitmap is drawn over and reused; otherwise a new card is
		// sized to the owner's frame width and item height.
		Bitmap resultBitmap;
		if (bitmap == null) {
			resultBitmap = Bitmap.createBitmap((int) owner.frameRect.width(), owner.itemHeight, Bitmap.Config.RGB_565);
		} else {
			resultBitmap = bitmap;
		}
		Rect dstRect = new Rect();
		dstRect.top = 0;
		dstRect.left = 0;
		dstRect.right = resultBitmap.getWidth();
		dstRect.bottom = resultBitmap.getHeight();
		// Crop the source vertically so it keeps the target's aspect ratio
		float sizeMultiplier = src.getWidth() / (float)(resultBitmap.getWidth());
		Rect srcRect = new Rect();

		srcRect.left = 0;
		srcRect.right = src.getWidth();
		// Example: a 1000x800 source on a 500x200 card gives a multiplier of 2, so 400 source rows
		// are used, from row 200 to row 600.
		srcRect.top = (int) (src.getHeight() - (resultBitmap.getHeight() * sizeMultiplier)) / 2;
		srcRect.bottom = srcRect.top + (int) (resultBitmap.getHeight() * sizeMultiplier);

		Canvas c = new Canvas(resultBitmap);
		c.drawBitmap(src, srcRect, dstRect, null);
		src.recycle();
	
		// A translucent black wash darkens the image so the white text stands out.
		c.drawColor(0x40000000);	

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);
		paint.setTextAlign(Paint.Align.CENTER);
		float size = paint.getTextSize();
		
		// Labels use 90% of the paint's text size, restored further down. Each label is stroked in
		// black and then filled in white at the same spot, which gives it an outline.
		paint.setTextSize(size * 0.90f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);		
		// x centres the text in the strip to the right of a square as wide as the card is tall,
		// then moves it left by 20 density-scaled pixels; on a 600x200 card that is 400 minus
		// 20dp.
		if (theme.title != null) c.drawText(theme.title.toUpperCase(Locale.ENGLISH), c.getHeight()
				+ ((c.getWidth() - c.getHeight()) / 2) - 20 * AppResources.DENSITY_SCALE, (75 * AppResources.DENSITY_SCALE), paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);		
		if (theme.title != null) c.drawText(theme.title.toUpperCase(Locale.ENGLISH), c.getHeight()
				+ ((c.getWidth() - c.getHeight()) / 2) - 20 * AppResources.DENSITY_SCALE, (75 * AppResources.DENSITY_SCALE), paint);	
		
		int completed = AchievementTracker.countUnlocked(theme);
		
		// The rating lock applies only to ITEM_22, and only while the game is unrated, the theme
		// isn't the selected one and none of its items are unlocked.
		boolean needRate = (!Settings2.rated)
				&& theme.trophyId == GameConstants.ITEM_22.trophyId
				&& owner.selectedThemeId != theme.trophyId
				&& completed == 0;
		
		// ITEM_23 shows as locked while fewer than two groups are closed, under the same
		// selected-theme and zero-progress conditions.
		boolean needComplete = (AchievementTracker.closedGroups.size() < 2) 
				&& theme.trophyId == GameConstants.ITEM_23.trophyId
				&& owner.selectedThemeId != theme.trophyId
				&& completed == 0;
	
		String text;
		
		// A theme needs requiredCount + 1 unlocks; with requiredCount 4 and 2 unlocked, the label
		// reads 3 TOKENS TO GO.
		if (completed >= (theme.requiredCount + 1)) {
			text = "COMPLETED";

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff000000);		
			c.drawText(text, c.getHeight()
					+ ((c.getWidth() - c.getHeight()) / 2) - 20 * AppResources.DENSITY_SCALE, c.getHeight() - (55 * AppResources.DENSITY_SCALE), paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffffffff);		
			c.drawText(text, c.getHeight()
					+ ((c.getWidth() - c.getHeight()) / 2) - 20 * AppResources.DENSITY_SCALE, c.getHeight() - (55 * AppResources.DENSITY_SCALE), paint);	
		} else {
			if (needRate) {
				text = "RATE TO UNLOCK";
			} else if (needComplete) {
				text = "LOCKED";
			} else {		
				text = (theme.requiredCount + 1 - completed) + " TOKENS TO GO";
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff000000);		
			c.drawText(text, c.getHeight()
					+ ((c.getWidth() - c.getHeight()) / 2) - 20 * AppResources.DENSITY_SCALE, c.getHeight() - (55 * AppResources.DENSITY_SCALE), paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffffffff);		
			c.drawText(text, c.getHeight()
					+ ((c.getWidth() - c.getHeight()) / 2) - 20 * AppResources.DENSITY_SCALE, c.getHeight() - (55 * AppResources.DENSITY_SCALE), paint);	
		}
		
		paint.setTextSize(size);
		
		// The outline path is built only while the owner has none, so the first card to reach this
		// point sets the shape the others share.
		if (owner.previewPath == null) {
			owner.previewPath = new Path();
			RectF bd = new RectF();
			bd.top = 0;
			bd.left = 0;
			bd.right = resultBitmap.getWidth();
			bd.bottom = resultBitmap.getHeight();
			owner.previewPath.addRoundRect(bd, new float[]{owner.radius, owner.radius, owner.radius, owner.radius, owner.radius, owner.radius, owner.radius, owner.radius}, Path.Direction.CW);
			owner.previewPath.close();
		}
				
		// The dial sits in a square as wide as the card is tall, inset by 25 density-scaled
		// pixels. A dark disc is drawn first, then the square is inset 5 more for the progress
		// sector and its outline.
		float padding = 25 * AppResources.DENSITY_SCALE;
		RectF bd = new RectF();
		bd.top = 0;
		bd.left = 0;
		bd.right = c.getHeight();
		bd.bottom = bd.width();		
		bd.left += padding;
		bd.top += padding;
		bd.bottom -= padding;
		bd.right -= padding;
				
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xa0202020);
		c.drawArc(bd, 270, 360, true, paint);
		padding = 5 * AppResources.DENSITY_SCALE;
		bd.left += padding;
		bd.top += padding;
		bd.bottom -= padding;
		bd.right -= padding;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffe18700);	
		// The sweep starts at the top (270 degrees) and runs clockwise; 2 of 5 unlocks sweeps 144
		// degrees.
		c.drawArc(bd, 270, (((float)completed / (float)(theme.requiredCount + 1)) * 360), true, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffffffff);
		c.drawArc(bd, 270, 360, true, paint);
		
		paint.setStyle(Paint.Style.FILL);
		if (needRate == false && needComplete == false) {
			// Integer division rounds down: 2 of 5 gives 40%, and 2 of 3 gives 66%.
			String percent = (completed * 100 / (theme.requiredCount + 1)) + "%";
			c.drawText(percent, bd.left + (bd.width() / 2), bd.top + (bd.height() / 2) + (10 * AppResources.DENSITY_SCALE), paint);
		} else {
			// A locked card shows a smile image in the dial instead of a percentage; the image is
			// recycled right after it is drawn.
			Bitmap smileBitmap = AppResources.loadBitmap(owner.context, "images/smile.png", 0.8f);
			if (smileBitmap != null) {
				c.drawBitmap(smileBitmap, bd.left + (bd.width() - smileBitmap.getWidth()) / 2, bd.top + (bd.height() - smileBitmap.getHeight()) / 2, null);
				smileBitmap.recycle();
			}	
		}
		// Leaves the passed-in paint left-aligned; its size was already restored above.
		paint.setTextAlign(Paint.Align.LEFT);
		
		return resultBitmap;
	}

	public final void setBitmap(Bitmap b) {
		bitmap = b;
	}

	/**
	 * Locks on the same object as run's publish step, so a card that is ready is freed at once and
	 * one still rendering is freed by run.
	 */
	public final synchronized void recycle() {
		if (shader != null) {
			bitmap.recycle();
			bitmap = null;
			shader = null;
		} else {
			recycleRequested = true;
		}
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final boolean isFailed() {
		return failed;
	}

	public final BitmapShader getShader() {
		return shader;
	}

	public final int getIndex() {
		return index;
	}

	/**
	 * Each call adds 51, so five calls take alpha from 0 to fully opaque at 255; later calls keep
	 * returning 255.
	 */
	public final int fadeIn() {		
		if (alpha < 255) {
			alpha += 51;
			if (alpha > 255) {
				alpha = 255;
			}
		} 
		return alpha;
	}
	
	@Override
	public final void run() {
		try {			
			// Rendering runs outside the lock, so recycle doesn't wait on it.
			Bitmap card = renderTheme(theme);
			synchronized (this) {
				bitmap = card;
				// Bitmap and shader are set together under the lock, so recycle sees either both
				// or neither.
				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
						Shader.TileMode.CLAMP);
				if (recycleRequested) {
					bitmap.recycle();
					bitmap = null;
					shader = null;
				}
			}
		} catch (Exception e) {
			// Any exception leaves the shader null and marks the card as failed.
			failed = true;
		}

	}
}
