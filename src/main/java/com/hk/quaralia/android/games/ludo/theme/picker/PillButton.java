/*
 * Draws one rounded button with a centred text label, optionally split into a body and a separate
 * cap on the right that shows '>'. rebuildPath computes the rectangles and paths at the origin and
 * shifts them to the current x and y; moveTo later moves them by deltas. A press is stored by
 * setTouchPoint and confirmed by isTapped on release. Both calls respect the inherited enabled
 * flag and the button's own enabled2 flag, which also turns the button gray.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class PillButton extends BaseWidget
{
	private int width, height;
	private float cornerRadius;
	private boolean enabled2 = true, hasArrow = false;
	private boolean dirty = false;
	private Path bodyPath = new Path();
	private Path arrowPath = new Path();
	private RectF bodyRect, arrowRect;
	private String label;
	private int labelColor, fillColor;
	private Paint paint;
	private LinearGradient gradient;
	
	public PillButton(boolean hasArrow, String label, int labelColor, int fillColor, int width, int cornerRadius, Paint paint)
	{
		// Passes kind 2, which keeps the full width.
		this(hasArrow, label, labelColor, fillColor, width, cornerRadius, paint, 2);
	}
	public PillButton(boolean hasArrow, String label, int labelColor, int fillColor, int width, int cornerRadius, Paint paint, int kind)
	{
		this.label = label;
		this.labelColor = labelColor;
		this.fillColor = fillColor;
		this.paint = paint;
		this.hasArrow = hasArrow;
		this.width = width;
		this.cornerRadius = cornerRadius;
		this.kind = kind;
		
		// The height is fixed at 85 scaled units whatever the width.
		height = (int)(85 * AppResources.DENSITY_SCALE);
		
		rebuildPath();
		
		gradient = new LinearGradient(0, bodyRect.top, 0, bodyRect.bottom, 0xff4b83b4, 0xffaddef8, Shader.TileMode.CLAMP);
	}
	private void rebuildPath()
	{
		int effectiveWidth = width;
		// At scale 1, width 400 with kind 1 gives 400 / 2 - 15 = 185.
		if (kind == 1)
			effectiveWidth = (int) (width / 2 - 15 * AppResources.DENSITY_SCALE); // kind 1 takes about half the width
		
		if (hasArrow)
		{
			bodyRect = new RectF();
			bodyRect.top = 0;
			bodyRect.left = 0;
			// The cap takes the last 85 scaled units: at scale 1, width 400 gives a body from 0 to
			// 315 and a cap from 315 to 400.
			bodyRect.right = bodyRect.left + effectiveWidth - (int)(85 * AppResources.DENSITY_SCALE);
			bodyRect.bottom = bodyRect.top + height;
			
			bodyPath.reset();
			// Radii come in pairs for the top-left, top-right, bottom-right and bottom-left
			// corners, so the body rounds only its left side and the cap only its right.
			bodyPath.addRoundRect(bodyRect, new float[] { cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius },
					Path.Direction.CW);
			bodyPath.close();
			bodyPath.offset(x, y);
			bodyRect.offset(x, y);
			
			arrowRect = new RectF();
			arrowRect.top = 0;
			arrowRect.left = effectiveWidth - (int)(85 * AppResources.DENSITY_SCALE);
			arrowRect.right = effectiveWidth;
			arrowRect.bottom = arrowRect.top + height;
			arrowPath.reset();
			arrowPath.addRoundRect(arrowRect, new float[] { 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0 },
					Path.Direction.CW);
			arrowPath.close();
			arrowPath.offset(x, y);
			arrowRect.offset(x, y);
		}
		else
		{
			bodyRect = new RectF();
			bodyRect.top = 0;
			bodyRect.left = 0;
			bodyRect.right = bodyRect.left + effectiveWidth;
			bodyRect.bottom = bodyRect.top + height;
			
			bodyPath.reset();
			bodyPath.addRoundRect(bodyRect, new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
					cornerRadius, cornerRadius, cornerRadius }, Path.Direction.CW);
			
			bodyPath.close();
			
			bodyPath.offset(x, y);
			bodyRect.offset(x, y);
		}
		
		dirty = false;
	}
	@Override
	public final void setHighlighted(boolean isHighlighted)
	{
	}
	@Override
	public final void setSelectedState(boolean isSelected)
	{
	}
	public final void setEnabled2(boolean isEnabled2)
	{
		this.enabled2 = isEnabled2;
	}
	@Override
	public final void draw2(Canvas c)
	{
		if (dirty)
			rebuildPath();
		
		paint.setStyle(Paint.Style.FILL);
		// A disabled button is filled gray.
		paint.setColor(enabled2 ? fillColor : Color.GRAY);
		
		c.drawPath(bodyPath, paint);
		
		if(hasArrow)
		{
			// The cap turns teal only when enabled; when disabled it keeps the gray fill.
			if (enabled2)
				paint.setColor(0xff598e96);
			
			c.drawPath(arrowPath, paint);
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		c.drawPath(bodyPath, paint);
		
		if(hasArrow)
		{
			c.drawPath(arrowPath, paint);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			c.drawText(">", arrowRect.left + arrowRect.width() / 2, arrowRect.top + arrowRect.height() / 2 + Math.abs((paint.ascent() / 2)) - 5 * AppResources.DENSITY_SCALE,
				paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(enabled2 ? labelColor : Color.WHITE);
		// Half the text ascent is added to the vertical centre to place the baseline near the
		// middle, then it is lifted 5 scaled units; a disabled label is white on the gray fill.
		c.drawText(label, bodyRect.left + bodyRect.width() / 2, bodyRect.top + bodyRect.height() / 2 + Math.abs((paint.ascent() / 2)) - 5 * AppResources.DENSITY_SCALE,
				paint);
	}
	@Override
	public final int getHeight3()
	{
		return (int) bodyRect.height();
	}
	public final boolean isEnabled()
	{
		return enabled2;
	}
	@Override
	public final void moveTo(int x, int y)
	{
		// The shapes already sit at the old position, so they are moved by the difference only.
		int offsetX = x - this.x;
		int offsetY = y - this.y;
		bodyPath.offset(offsetX, offsetY);
		bodyRect.offset(offsetX, offsetY);
		if (hasArrow)
		{
			arrowPath.offset(offsetX, offsetY);
			arrowRect.offset(offsetX, offsetY);
		}
		this.x = x;
		this.y = y;
	}
	@Override
	public final void setTouchPoint(int x, int y)
	{
		if(!enabled || !enabled2) return;
		
		touchX = x;
		touchY = y;
	}
	/**
	 * A tap counts only when the stored press point and this release point fall in the same
	 * region, body or cap; pressing one and releasing on the other fails.
	 */
	public final boolean isTapped(int x, int y)
	{
		if(!enabled || !enabled2) return false;
		
		boolean headClicked = bodyRect.contains(touchX, touchY) && bodyRect.contains(x, y);
		boolean arrowClicked = false;
		if (hasArrow)
			arrowClicked = arrowRect.contains(touchX, touchY) && arrowRect.contains(x, y);
		return headClicked || arrowClicked;
	}
}
