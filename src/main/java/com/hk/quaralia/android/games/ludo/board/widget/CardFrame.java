/*
 * Builds and paints a card outline made of three stacked rectangles, in local coordinates with the
 * origin at the top-left: a header with rounded top corners, a plain body, and a footer with
 * rounded bottom corners. The constructor fixes all geometry once. Callers translate the canvas to
 * place the card, and pass local coordinates to contains. draw fills only the header, the footer
 * and two circles, so callers paint the body's content themselves before calling draw.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;

import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class CardFrame {
	private Path headerPath,
		bodyPath,
		footerPath;
	private RectF headerBounds,
		bodyBounds,
		footerBounds;
	/**
	 * Shared with the caller. draw changes its style and color and leaves it black in STROKE
	 * style.
	 */
	private Paint paint;
	private int width, 
		kind;
	
	public CardFrame(int width, int kind, float bodyHeight, float cornerRadius, Paint paint) {
		headerPath = new Path();
		bodyPath = new Path();
		footerPath = new Path();
		headerBounds = new RectF();
		bodyBounds = new RectF();
		footerBounds = new RectF();
		this.width = width;
		this.kind = kind;
		this.paint = paint;
		headerBounds.top = 0f;
		headerBounds.left = 0f;
		headerBounds.right = headerBounds.left + width;
		// Header height is 65 * DENSITY_SCALE, so with scale 2 the header is 130 px high, and a
		// bodyHeight of 200 puts the footer from 330 to 460.
		headerBounds.bottom = headerBounds.top + 130 / 2f * AppResources.DENSITY_SCALE;
		headerPath.reset();
		// Radius pairs run top-left, top-right, bottom-right, bottom-left, so only the header's
		// top corners are rounded here and only the footer's bottom corners below.
		headerPath.addRoundRect(headerBounds, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f}, Path.Direction.CW);
		headerPath.close();
		
		bodyBounds.top = headerBounds.bottom;
		bodyBounds.left = 0f;
		bodyBounds.right = headerBounds.right;
		bodyBounds.bottom = bodyBounds.top + bodyHeight;
		bodyPath.reset();
		bodyPath.addRoundRect(bodyBounds, new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f}, Path.Direction.CW);
		bodyPath.close();
		
		footerBounds.top = bodyBounds.bottom;
		footerBounds.left = 0f;
		footerBounds.right = headerBounds.right;
		// The footer is always as tall as the header.
		footerBounds.bottom = footerBounds.top + headerBounds.height();
		footerPath.reset();
		footerPath.addRoundRect(footerBounds, new float[]{0f, 0f, 0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, Path.Direction.CW);
		footerPath.close();
	}
	
	/**
	 * Fills come before strokes so the black outlines sit on top. Each circle is centered half a
	 * header height in from its side, with radius a sixth of the header height: for a 130 px
	 * header the centers are 65 px in and the radius is about 21.7 px.
	 */
	public final void draw(Canvas canvas) {
		paint.setStyle(Style.FILL);
		paint.setColor(0xFF936037);
		canvas.drawPath(footerPath, paint);
		
		
		paint.setColor(0xFFCACACA);
		canvas.drawPath(headerPath, paint);
		
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(headerBounds.left + headerBounds.height() / 2f, headerBounds.top + headerBounds.height() / 2f, headerBounds.height() / 6f, paint);
		canvas.drawCircle(headerBounds.right - headerBounds.height() / 2f, headerBounds.top + headerBounds.height() / 2f, headerBounds.height() / 6f, paint);
		
		paint.setStyle(Style.STROKE);
		paint.setColor(0xFF000000);
		canvas.drawPath(headerPath, paint);
		canvas.drawPath(bodyPath, paint);
		canvas.drawPath(footerPath, paint);
		canvas.drawCircle(headerBounds.left + headerBounds.height() / 2f, headerBounds.top + headerBounds.height() / 2f, headerBounds.height() / 6f, paint);
		canvas.drawCircle(headerBounds.right - headerBounds.height() / 2f, headerBounds.top + headerBounds.height() / 2f, headerBounds.height() / 6f, paint);
		
	} // draw
	
	/**
	 * Coordinates are relative to the card's top-left corner. RectF.contains excludes the right
	 * and bottom edges.
	 */
	public final boolean contains(int x, int y) {
		return bodyBounds.contains(x, y)
			|| headerBounds.contains(x, y)
			|| footerBounds.contains(x, y);
	}
	
	public final int getWidth() {
		return width;
	}

	/**
	 * The float sum is truncated to int after adding, e.g. 130 + 200 + 130 = 460.
	 */
	public final int getHeight() {
		return (int)(headerBounds.height() + bodyBounds.height() + footerBounds.height());
	}

	public final int getKind() {
		return kind;
	}

	public final int getHeaderHeight() {
		return (int)headerBounds.height();
	}

	public final int getBodyHeight() {
		return (int)bodyBounds.height();
	}

	public final int getFooterHeight() {
		return (int)footerBounds.height();
	}
	
	public final Path getBodyPath() {
		return bodyPath;
	}
	
} // class CardFrame
