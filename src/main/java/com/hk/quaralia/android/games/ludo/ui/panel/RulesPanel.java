/*
 * Draws the rules screen as a board widget: a rounded header bar reading RULES and, below it, a
 * body card with the game's rules as left-aligned text. It follows the same pattern as AboutPanel.
 * The body is rendered once into a bitmap shown through a shader, draw2 fades everything in by
 * raising alpha, and setHighlighted creates or frees the bitmap that draw2 and getHeight3 read.
 */
package com.hk.quaralia.android.games.ludo.ui.panel;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class RulesPanel extends BaseWidget {

	private Paint paint;
	private int fillColor;
	private RectF bounds;
	private int radius;
	private Path roundPath;
	private TextPaint textPaint;
	
	private int alpha;
	private static final int topMargin = (int) (50 * AppResources.DENSITY_SCALE);
	
	private StaticLayout textLayout;
	private Bitmap bitmap = null;
	private BitmapShader bitmapShader = null;
	private int bottomY;
	
	public RulesPanel(int width, int radius, int fillColor, Paint paint) {
		roundPath = new Path();
		alpha = 0;
		this.fillColor = fillColor;
		this.paint = paint;
		this.radius = radius;
		// A header as tall as AboutPanel's, 85 density-scaled pixels.
		bounds = new RectF(0, 0, width, 85 * AppResources.DENSITY_SCALE);
		roundPath.addRoundRect(bounds, new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, Path.Direction.CW);
		roundPath.close();
		
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(5 * AppResources.DENSITY_SCALE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(26 * AppResources.DENSITY_SCALE);
		// The rules text is 26 density-scaled pixels, left-aligned, and wrapped at the panel width
		// minus 50 density-scaled pixels.
		textLayout = new StaticLayout("- Each player has four tokens in a base. Tap the die on your turn to roll it.\n"
				+ "- A token leaves its base only on a take-off number (a six, or 2, 4 or 6, as set before the game) and goes to its start cell.\n"
				+ "- Tokens move around the track by the number rolled, then up their own column to the centre. A roll past the centre bounces back.\n"
				+ "- A token landing on a cell of its own colour jumps ahead to the next one; one of these cells flies it across the board.\n"
				+ "- A rival token on a cell where your token lands goes back to its base.\n"
				+ "- A six rolls again. A third six in a row calls the UFO: it sends your tokens on the track, and any token on their cells, back to base, and the turn passes.\n"
				+ "- The first player with all four tokens in the centre wins; the others play on for the next places.", textPaint,
				(int)(bounds.width() - 50 * AppResources.DENSITY_SCALE),
				Layout.Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
		// Builds the body bitmap now so it exists before the first draw2 or getHeight3 call.
		setHighlighted(true);
	}
	
	@Override
	public final void setHighlighted(boolean s) {
		if (s) {
			// A bitmap that already exists is kept, so repeated true calls don't redraw it.
			if (bitmap == null) {
				// Height is the larger of the width and the text height plus 80 density-scaled
				// pixels, which keeps the body at least square.
				bitmap = Bitmap.createBitmap((int)bounds.width(), Math.max((int) bounds.width(), (textLayout.getHeight() + (int)(80 * AppResources.DENSITY_SCALE))), Bitmap.Config.ARGB_8888);
				Canvas alphaCanvas = new Canvas(bitmap);
				alphaCanvas.drawColor(0xa0000000);
				
				alphaCanvas.save();
				// Centres the text block in the bitmap; drawing a stroke and then a fill gives
				// white text with a black outline.
				alphaCanvas.translate((alphaCanvas.getWidth() - textLayout.getWidth()) / 2, (alphaCanvas.getHeight() - textLayout.getHeight()) / 2);
				
				textPaint.setStyle(Paint.Style.STROKE);
			    textPaint.setColor(0xff000000);
			    textLayout.draw(alphaCanvas);
			    
			    textPaint.setStyle(Paint.Style.FILL);
			    textPaint.setColor(0xffffffff);
			    textLayout.draw(alphaCanvas);   
				alphaCanvas.restore();
				
				bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			}
		
			// Clears needsRedraw, which clearTouch sets.
			needsRedraw = false;
		} else {
			// Frees the body; setHighlighted(true) must run again before the next draw2 or
			// getHeight3 call.
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	@Override
	public final void draw2(Canvas canvas) {
		// At 15 per frame, full opacity arrives after 17 frames.
		alpha += 15;
		if (alpha > 255 )
			alpha = 255;	
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);	
		paint.setAlpha(alpha);
		canvas.drawPath(roundPath, paint);
		
		paint.setColor(0xffffffff);
		paint.setAlpha(alpha);
		// The title is centred across the header, with its baseline half the ascent below the
		// header's middle, raised by 5 density-scaled pixels.
		canvas.drawText("RULES", bounds.left + (bounds.width()) / 2.0f, bounds.top + (bounds.height() / 2f) + Math.abs(paint.ascent() / 2f) - (5 * AppResources.DENSITY_SCALE), paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
		paint.setAlpha(alpha);
		canvas.drawPath(roundPath, paint);
		
		// The body starts one header height plus the 50 density-scaled pixel margin below y, at
		// the header's left edge.
		int actualY = y + ((int)bounds.height()) + topMargin;		
		canvas.save();
		canvas.translate(bounds.left, actualY);
		AppResources.tempRect.top = 0;
		AppResources.tempRect.left = 0;
		AppResources.tempRect.right = AppResources.tempRect.left + bitmap.getWidth();
		AppResources.tempRect.bottom = AppResources.tempRect.top + bitmap.getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(bitmapShader);
		paint.setAlpha(alpha);
		canvas.drawRoundRect(AppResources.tempRect, radius, radius, paint);
		
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(0xff000000);
		paint.setAlpha(alpha);
		canvas.drawRoundRect(AppResources.tempRect, radius, radius, paint);
		canvas.restore();
		bottomY = actualY + bitmap.getHeight();
		// Restores the caller's paint to opaque for whatever draws next.
		paint.setAlpha(255);
	}
	
	@Override
	public final int getHeight3() {		
		// Total height is the header, the margin and the body bitmap.
		return (int) bounds.height() + topMargin + bitmap.getHeight();
	}
	
	@Override
	public final void moveTo(int x, int y) {			
		// Shifts bounds and roundPath by the change in position so they stay at the new place.
		int offsetX = x - this.x;
		int offsetY = y - this.y;
		bounds.offset(offsetX, offsetY);
		roundPath.offset(offsetX, offsetY);
				
		this.x = x;
		this.y = y;		
	}
	
	@Override
	public final void setTouchPoint(int x, int y) {
		// A disabled panel ignores touches.
		if (!enabled) {
			return;
		}
		
		touchX = x;
		touchY = y;
	}	
	
	@Override
	public final void setSize(int width, int height) {
		super.setSize(width, height);
	}

	@Override
	public final void setSelectedState(boolean selected) {
	}
	
}
