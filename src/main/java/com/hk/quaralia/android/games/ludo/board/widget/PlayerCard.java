/*
 * Draws a player card at a movable position by translating the canvas and letting a CardFrame,
 * whose coordinates stay local, supply the outline and hit testing. Theme thumbnails come from
 * ThumbnailLoader objects looked up in the shared loaders table by Achievement. Until the primary
 * thumbnail is ready, the body is shaded instead. Over the frame it writes the name in the header,
 * the theme titles below it and the subtitle in the footer, plus a count badge built from a static
 * icon and each theme's requiredCount.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Hashtable;

/**
 * Card showing one or two themes' thumbnails inside a CardFrame, with a name, theme titles, a
 * subtitle and a count badge.
 */
public final class PlayerCard implements LudoWidget {
	private static float cardWidth = 100 * AppResources.DENSITY_SCALE;
	/**
	 * Shared by all cards. The first constructor that finds it null loads it, and any card's
	 * release recycles it.
	 */
	private static Bitmap countIcon = null;
	/**
	 * Scratch rectangles shared by every card. Each draw resets the fields it uses before drawing.
	 */
	private static Rect srcRect = new Rect(),
			dstRect = new Rect();
	private Matrix matrix;
	private Paint paint;
	private TextPaint textPaint;
	private Context context;
	/**
	 * Maps Achievement to ThumbnailLoader. draw treats a missing entry as not loaded.
	 */
	private Hashtable loaders;
	private Achievement primaryTheme,
		secondaryTheme;
	private String title,
		name,
		themesText,
		subtitle;
	private StaticLayout nameLayout,
		subtitleLayout;
	private CardFrame frame;
	private boolean needsReload;
	private int x, y;
	
	public PlayerCard(Context context, Hashtable loaders, CardFrame frame, Achievement primaryTheme, Achievement secondaryTheme, String title, String name, String subtitle, Paint paint, TextPaint textPaint) {
		matrix = new Matrix();
		this.context = context;
		this.loaders = loaders;
		this.primaryTheme = primaryTheme;
		this.secondaryTheme = secondaryTheme;
		this.title = title;
		this.name = name;
		// Becomes "A & B" for two themes, or just "A" when there is no secondary theme.
		this.themesText = primaryTheme.title + (secondaryTheme == null? "": " & " + secondaryTheme.title);
		this.subtitle = subtitle;
		this.paint = paint;
		this.textPaint = textPaint;
		this.frame = frame;
		// Wrap width is the subtitle's measured width plus 20 * DENSITY_SCALE.
		this.subtitleLayout = new StaticLayout(subtitle, textPaint, (int)(textPaint.measureText(subtitle) + 20 * AppResources.DENSITY_SCALE), Layout.Alignment.ALIGN_NORMAL, 1.2f, 20 * AppResources.DENSITY_SCALE, false);
		// Theme titles wrap to the full frame width.
		this.nameLayout = new StaticLayout(themesText, textPaint, frame.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
		if (countIcon == null)
			countIcon = AppResources.loadBitmap(context, "system/", 24/2, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], 0.6f * AppResources.DENSITY_SCALE);
	}

	@Override
	public final void release() {
		if (countIcon != null) {
			countIcon.recycle();
			countIcon = null;
		}
	}

	@Override
	public final int getHeight() {
		return frame.getHeight();
	}

	@Override
	public final int getWidth() {
		return frame.getWidth();
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final boolean contains(int x, int y) {
		// Shifts the point into the frame's local coordinates.
		return frame.contains(x - this.x, y - this.y);
	}

	public final String getTitle() {
		return title;
	}

	@Override
	public final int getBottom() {
		return y + frame.getHeight();
	}

	public final int getKind() {
		return frame.getKind();
	}

	public final Achievement getPrimaryTheme() {
		return primaryTheme;
	}
	
	public final Achievement getSecondaryTheme() {
		return secondaryTheme;
	}
	
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void markNeedsReload() {
		needsReload = true;
	}
	
	@Override
	public final void draw(Canvas canvas) {
		if (needsReload) {
			// Reloading replaces the static icon, so the change reaches every card.
			if (countIcon != null)
				countIcon.recycle();
			countIcon = AppResources.loadBitmap(context, "system/", 24/2, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], 0.6f * AppResources.DENSITY_SCALE);
			needsReload  = false;
		}
		canvas.save();
		canvas.translate(x, y);
		ThumbnailLoader thumb = (ThumbnailLoader)loaders.get(primaryTheme);
		// Shades the body with a translucent fill while no primary thumbnail is ready.
		if (thumb == null || thumb.getThumbnail() == null || thumb.isPending()) {
			paint.setStyle(Style.FILL);
			paint.setColor(0x40000000);
			canvas.drawPath(frame.getBodyPath(), paint);
		} else {
			// stepAlpha is called once per draw, and its value sets the opacity of both
			// thumbnails.
			final int alpha = thumb.stepAlpha();
			// Moves the origin to the top of the body so the destination rectangle can start at
			// 0,0. This is undone before frame.draw.
			canvas.translate(0, frame.getHeaderHeight());
			paint.setAlpha(alpha);
			srcRect.left = 0;
			srcRect.right = srcRect.left + thumb.getThumbnail().getWidth();
			// Crops a band of body height from the vertical middle of the thumbnail, e.g. a 300 px
			// image and a 200 px body give rows 50 to 250. The full thumbnail width is scaled into
			// width / kind, so kind must not be zero.
			srcRect.top = (thumb.getThumbnail().getHeight() - frame.getBodyHeight()) / 2;
			srcRect.bottom = srcRect.top + frame.getBodyHeight();
			dstRect.top = dstRect.left = 0;
			dstRect.right = dstRect.left + frame.getWidth() / frame.getKind();
			dstRect.bottom = dstRect.top + frame.getBodyHeight();
			canvas.drawBitmap(thumb.getThumbnail(), srcRect, dstRect, paint);
			if (secondaryTheme != null) {
				thumb = (ThumbnailLoader)loaders.get(secondaryTheme);
				if (thumb != null && thumb.getThumbnail() != null) {
					// With two themes the second image is pushed to the right edge and reuses the
					// primary's crop rectangle. For example, width 200 and kind 2 give halves
					// 0..100 and 100..200, with the divider at x 100.
					dstRect.offset(frame.getWidth() - dstRect.width(), 0);
					canvas.drawBitmap(thumb.getThumbnail(), srcRect, dstRect, paint);
					paint.setStyle(Style.STROKE);
					paint.setColor(Color.BLACK);
					canvas.drawLine(dstRect.width(), 0, dstRect.width(), dstRect.height(), paint);
				}
			}
			canvas.translate(0, -frame.getHeaderHeight());
		}
		// Restores full opacity before the frame is painted.
		paint.setAlpha(255);
		frame.draw(canvas);
		canvas.restore();
		
		// Saved so every size change below can be undone.
		final float textSize = textPaint.getTextSize();
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(5 * AppResources.DENSITY_SCALE, 1, 1, Color.BLACK);
		canvas.save();
		// Theme titles start 10 * DENSITY_SCALE below the header, at the card's horizontal center.
		canvas.translate(x + frame.getWidth() / 2, y + frame.getHeaderHeight() + 10 * AppResources.DENSITY_SCALE);
		nameLayout.draw(canvas);
		canvas.restore();
		textPaint.setTextSize(textSize);
		textPaint.setShadowLayer(0f, 0f, 0f, 0);
		
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.BLACK);
		// The name's baseline sits 10 * DENSITY_SCALE below the header's vertical middle.
		canvas.drawText(name, x + frame.getWidth() / 2, y + frame.getHeaderHeight() / 2 + 10 * AppResources.DENSITY_SCALE, textPaint);
		if (secondaryTheme ==  null) {
			// A single theme counts requiredCount + 1, so 3 gives the label " x 4".
			final int numCounts = primaryTheme.requiredCount + 1;
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(textSize * 1.1f);
			// The subtitle's baseline is 10 * DENSITY_SCALE below the footer's vertical middle,
			// drawn at 1.1 times the base size.
			canvas.drawText(subtitle, x + frame.getWidth() / 2, y + frame.getHeaderHeight() + frame.getBodyHeight() + frame.getFooterHeight() / 2 + 10 * AppResources.DENSITY_SCALE, textPaint);
			textPaint.setTextSize(textSize);
			
			// The size is raised before measuring, so the icon and label positions both use the
			// width of the label at 1.5 times the base size.
			textPaint.setTextSize(textSize * 1.5f);
			textPaint.setShadowLayer(5f * AppResources.DENSITY_SCALE, 1f, 1f, Color.BLACK);
			// Icon and label are centered together as one group. Vertically, with header 130, body
			// 200, scale 2 and a 40 px icon, the icon's top lands at y + 130 + 120 + (200 - 120 -
			// 40) / 2 - 10 = y + 260.
			canvas.drawBitmap(countIcon, x + (frame.getWidth() - (countIcon.getWidth() + textPaint.measureText(" x " + numCounts))) / 2f, y + frame.getHeaderHeight() + (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) + (frame.getBodyHeight() - (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) - countIcon.getHeight()) / 2 - countIcon.getWidth() / 4, null);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setShadowLayer(0f, 0f, 0f, 0);
			// The label is drawn twice in the same spot: a thick black stroke first, then a white
			// fill over it, which gives an outline.
			textPaint.setStyle(Style.STROKE);
			textPaint.setColor(Color.BLACK);
			textPaint.setStrokeWidth(5f * AppResources.DENSITY_SCALE);
			// The baseline is the icon's top plus three quarters of the icon's width, y + 290 in
			// the example above.
			canvas.drawText(" x " + numCounts, x + (frame.getWidth() - (countIcon.getWidth() + textPaint.measureText(" x " + numCounts))) / 2f + countIcon.getWidth(), y + frame.getHeaderHeight() + (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) + (frame.getBodyHeight() - (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) - countIcon.getHeight()) / 2 + countIcon.getWidth() / 2, textPaint);
			textPaint.setStyle(Style.FILL);
			textPaint.setColor(Color.WHITE);
			canvas.drawText(" x " + numCounts, x + (frame.getWidth() - (countIcon.getWidth() + textPaint.measureText(" x " + numCounts))) / 2f + countIcon.getWidth(), y + frame.getHeaderHeight() + (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) + (frame.getBodyHeight() - (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) - countIcon.getHeight()) / 2 + countIcon.getWidth() / 2, textPaint);
			textPaint.setTextSize(textSize);
			textPaint.setShadowLayer(0f, 0f, 0f, 0);
			
		} else {
			// Two themes add both counts, e.g. requiredCount 2 and 3 give 3 + 4 = 7.
			final int numCounts = (primaryTheme.requiredCount + 1) + (secondaryTheme.requiredCount + 1);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(textSize * 1.1f);
			canvas.drawText(subtitle, x + frame.getWidth() / 2, y + frame.getHeaderHeight() + frame.getBodyHeight() + frame.getFooterHeight() / 2 + 10 * AppResources.DENSITY_SCALE, textPaint);
			textPaint.setTextSize(textSize);
			
			textPaint.setTextSize(textSize * 1.5f);
			textPaint.setShadowLayer(5f * AppResources.DENSITY_SCALE, 1f, 1f, Color.BLACK);
			// Same badge layout as the single-theme branch, using the combined count.
			canvas.drawBitmap(countIcon, x + (frame.getWidth() - (countIcon.getWidth() + textPaint.measureText(" x " + numCounts))) / 2f, y + frame.getHeaderHeight() + (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) + (frame.getBodyHeight() - (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) - countIcon.getHeight()) / 2 - countIcon.getWidth() / 4, null);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setShadowLayer(0f, 0f, 0f, 0);
			textPaint.setStyle(Style.STROKE);
			textPaint.setColor(Color.BLACK);
			textPaint.setStrokeWidth(5f * AppResources.DENSITY_SCALE);
			canvas.drawText(" x " + numCounts, x + (frame.getWidth() - (countIcon.getWidth() + textPaint.measureText(" x " + numCounts))) / 2f + countIcon.getWidth(), y + frame.getHeaderHeight() + (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) + (frame.getBodyHeight() - (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) - countIcon.getHeight()) / 2 + countIcon.getWidth() / 2, textPaint);
			textPaint.setStyle(Style.FILL);
			textPaint.setColor(Color.WHITE);
			canvas.drawText(" x " + numCounts, x + (frame.getWidth() - (countIcon.getWidth() + textPaint.measureText(" x " + numCounts))) / 2f + countIcon.getWidth(), y + frame.getHeaderHeight() + (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) + (frame.getBodyHeight() - (frame.getHeaderHeight() - (int)(5 * AppResources.DENSITY_SCALE)) - countIcon.getHeight()) / 2 + countIcon.getWidth() / 2, textPaint);
			textPaint.setTextSize(textSize);
			textPaint.setShadowLayer(0f, 0f, 0f, 0);
			
		}
		// Leaves textPaint left-aligned, at its entry size and with no shadow, but its stroke
		// width stays 5 * DENSITY_SCALE.
		textPaint.setTextAlign(Align.LEFT);
	}
} // class PlayerCard
