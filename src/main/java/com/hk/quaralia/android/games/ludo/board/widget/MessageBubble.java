/*
 * Draws a rounded bubble with an icon on its left and wrapped text beside it, sized to fit the
 * text. The constructor loads the icon first, because the text's wrap width and the bubble's
 * height both depend on the icon's size. setPosition moves the stored bounds and path in place, so
 * both always hold absolute coordinates. draw reloads the icon when markNeedsReload has flagged
 * it, and release frees it.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class MessageBubble implements LudoWidget {
	private Paint paint;
	private TextPaint textPaint;
	private Context context;
	private StaticLayout textLayout;
	private RectF bounds;
	private Path bubblePath;
	private boolean needsReload;
	private Bitmap icon;
	private int x, y;
	
	public MessageBubble(Context context, String text, int width, float cornerRadius, Paint paint, TextPaint textPaint) {
		bubblePath = new Path();
		bounds = new RectF();
		needsReload = false;
		this.context = context;
		this.paint = paint;
		this.textPaint = textPaint;
		reloadIcon();
		// Wrap width leaves room for the icon and 60 * DENSITY_SCALE px of margin, e.g. width 600,
		// icon 48 and scale 2 give 600 - 48 - 120 = 432. The layout is not rebuilt on reload, so
		// it keeps this width.
		textLayout = new StaticLayout(text, textPaint, (int)(width - icon.getWidth() - 20 * 3f * AppResources.DENSITY_SCALE), Layout.Alignment.ALIGN_NORMAL, 1.2f, 1f, false);
		bounds.top = 0f;
		bounds.left = 0f;
		bounds.right = bounds.left + width;
		// Height is the taller of icon and text, plus 40 * DENSITY_SCALE of padding.
		bounds.bottom = bounds.top + Math.max(icon.getHeight(), textLayout.getHeight()) + 40 * AppResources.DENSITY_SCALE;
		bubblePath.reset();
		bubblePath.addRoundRect(bounds, new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius}, Path.Direction.CW);
		bubblePath.close();
	}
	
	private void reloadIcon() {
		// Recycles the previous bitmap before replacing it.
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
		icon = AppResources.loadBitmap(context, "system/", 20/2, 0xffe18700, 0.8f * AppResources.DENSITY_SCALE);
	}
	
	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return (int)bounds.width();
	}

	public final int getHeight() {
		return (int)bounds.height();
	}

	public final int getBottom() {
		return (int)bounds.bottom;
	}
	
	public final int getKind() {
		return 2;
	}

	/**
	 * Applies only the change since the last position, because bounds and path are offset in
	 * place. The starting x and y of 0 match the constructor's origin.
	 */
	public final void setPosition(int x, int y) {
		final int dx = x - this.x,
				  dy = y - this.y;
		bounds.offset(dx, dy);
		bubblePath.offset(dx, dy);
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns false for every point, so the bubble never takes a hit.
	 */
	public final boolean contains(int x, int y) {
		return false;
	}

	public final void markNeedsReload() {
		needsReload = true;
	}

	@Override
	public final void draw(Canvas canvas) {
		if (needsReload) {
			reloadIcon();
			needsReload = false;
		}
		// Skips drawing while the whole bubble lies above the top edge.
		if ((y + bounds.height()) > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(0xffcacaca);
			paint.setShader(AppResources.WoodShader);
			canvas.drawPath(bubblePath, paint);
			// The shader is cleared right after the fill, so the outline stroke and other users of
			// the shared paint are not textured.
			paint.setShader(null);
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawPath(bubblePath, paint);
			canvas.drawBitmap(icon, x + (int)(AppResources.DENSITY_SCALE * 20f), y + (int)((bounds.height() - icon.getWidth()) / 2f), null);
			canvas.save();
			// Text starts 20 * DENSITY_SCALE past the icon's right edge, and the icon itself sits
			// 20 * DENSITY_SCALE in from x. Vertically the text is centered in the bounds, then
			// nudged down by 5 * DENSITY_SCALE.
			canvas.translate(x + AppResources.DENSITY_SCALE * 20f + icon.getWidth() + AppResources.DENSITY_SCALE * 20f, bounds.top + (bounds.height() - textLayout.getHeight()) / 2f + 5 * AppResources.DENSITY_SCALE);
			textPaint.setColor(Color.DKGRAY);
			textLayout.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public final void release() {
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
	}

	public final String getTitle() {
		return null;
	}

} // class MessageBubble
