/*
 * Draws a row of text tabs joined edge to edge, with the selected tab filled orange, and tracks
 * which tab a tap selects. The constructor sizes each tab from its label, builds its path and adds
 * it to one outline path, all shifted to x and y. Taps take two steps: setTouchPoint stores the
 * press, and handleTap checks it against the release point before changing the selection.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class TabStrip
{
	private int x, y, touchX, touchY, selectedIndex, selectedColor;
	private Paint paint;
	private TextPaint textPaint;
	private Path[] tabPaths;
	private RectF[] tabRects;
	private String[] labels;
	private Path outlinePath = new Path();

	private int alpha = 255;

	public TabStrip(String[] texts, int selectedIndex, int x, int y)
	{
		// With maxTabWidth 0 each tab is sized only by its label and the 100-unit minimum.
		this(texts, selectedIndex, x, y, 0, null, 0);
	}

	public TabStrip(String[] texts, int selectedIndex, int x, int y,
			int verticalMargin)
	{
		this(texts, selectedIndex, x, y, 0, null, verticalMargin);
	}

	public TabStrip(String[] texts, int selectedIndex, int x, int y,
			int maxTabWidth, Paint baseStroke, int verticalMargin)
	{
		this.selectedIndex = selectedIndex;
		this.selectedColor = 0xffe18700;
		this.labels = texts;

		this.tabPaths = new Path[texts.length];
		this.tabRects = new RectF[texts.length];

		this.x = x;
		this.y = y;

		// Without a supplied paint a default one is made, and only then is the custom typeface
		// applied to the text.
		if (baseStroke == null)
		{
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(4 * AppResources.DENSITY_SCALE);
			paint.setTextSize(36 * AppResources.DENSITY_SCALE);
		}
		else
			paint = baseStroke;

		textPaint = new TextPaint(paint);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		if (baseStroke == null)
			textPaint.setTypeface(AppResources.typeface);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);

		final float cornerRadius = 15.5f * AppResources.DENSITY_SCALE;
		// A tab is as wide as the largest of 100 scaled units, its label width plus 40, and an
		// equal share of maxTabWidth. At scale 1, maxTabWidth 600 over three tabs gives 200, so a
		// label measuring 80, which needs 120, still gets 200. An empty label array divides by
		// zero here.
		int perWidth = maxTabWidth / texts.length;
		for (int i = 0; i < texts.length; ++i)
		{
			int textWidth = (int) (40 * AppResources.DENSITY_SCALE + textPaint
					.measureText(texts[i]));
			int effectiveWidth = (int) Math.max(100 * AppResources.DENSITY_SCALE, Math.max(
					textWidth, perWidth));

			tabRects[i] = new RectF();
			tabRects[i].top = 0;

			// the previous tab is already offset, so take x back off
			tabRects[i].left = i == 0 ? 0 : tabRects[i - 1].right - x;
			tabRects[i].right = tabRects[i].left + effectiveWidth;
			// verticalMargin is taken off the 75-unit height.
			tabRects[i].bottom = tabRects[i].top + 75 * AppResources.DENSITY_SCALE
					- verticalMargin;

			tabPaths[i] = new Path();
			// Only the ends of the strip are rounded: the first tab on its left corners, the last
			// on its right, middle tabs square; a single tab is rounded only on its left.
			if (i == 0)
			{
				tabPaths[i].addRoundRect(tabRects[i], new float[] {
						cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius,
						cornerRadius }, Path.Direction.CW);
			}
			else if (i == texts.length - 1)
			{
				tabPaths[i].addRoundRect(tabRects[i], new float[] { 0, 0,
						cornerRadius, cornerRadius, cornerRadius, cornerRadius,
						0, 0 }, Path.Direction.CW);
			}
			else
			{
				tabPaths[i].addRoundRect(tabRects[i], new float[] { 0, 0, 0, 0,
						0, 0, 0, 0 }, Path.Direction.CW);
			}

			tabPaths[i].close();
			tabPaths[i].offset(x, y);

			// The outline collects every tab so all of them fill and stroke in one call.
			outlinePath.addPath(tabPaths[i]);

			tabRects[i].offset(x, y);
		}
		outlinePath.close();
	}

	public final void setSelectedIndex(int val)
	{
		selectedIndex = val;
	}

	public final void draw(Canvas c)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// Every tab is filled white first, then the selected tab is painted over in orange, then
		// all edges are stroked black.
		paint.setAlpha(alpha);
		c.drawPath(outlinePath, paint);

		paint.setShadowLayer(0, 0, 0, 0);

		paint.setColor(selectedColor);
		paint.setAlpha(alpha);
		// setSelectedIndex does no range check, so a value outside the labels fails here.
		c.drawPath(tabPaths[selectedIndex], paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setAlpha(alpha);
		c.drawPath(outlinePath, paint);

		textPaint.setAlpha(alpha);

		for (int i = 0; i < labels.length; ++i)
		{
			if (i == selectedIndex)
				textPaint.setColor(Color.WHITE);
			else
				textPaint.setColor(Color.BLACK);
			// The selected label is white on orange, the others black on white; the baseline uses
			// the shape paint's ascent.
			c.drawText(labels[i], tabRects[i].left + tabRects[i].width() / 2,
					tabRects[i].top + tabRects[i].height() / 2
							+ Math.abs((paint.ascent() / 2)) - 2 * AppResources.DENSITY_SCALE,
					textPaint);
		}
	}

	public final int getHeight()
	{
		return (int) tabRects[0].height();
	}

	public final int getWidth()
	{
		// The rectangles are absolute, so taking x off the last right edge gives the strip's
		// width.
		return (int) tabRects[tabRects.length - 1].right - x;
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	public final void moveTo(int x, int y)
	{
		int offsetX = x - this.x;
		int offsetY = y - this.y;
		for (int i = 0; i < tabRects.length; ++i)
		{
			tabPaths[i].offset(offsetX, offsetY);
			tabRects[i].offset(offsetX, offsetY);
		}

		outlinePath.offset(offsetX, offsetY);
		this.x = x;
		this.y = y;
	}

	public final void setTouchPoint(int x, int y)
	{
		touchX = x;
		touchY = y;
	}

	public final boolean handleTap(int x, int y)
	{
		// Returns true only when the press and release land on the same tab and that tab is not
		// already selected; tapping the selected tab returns false.
		boolean result = false;
		for (int i = 0; i < tabRects.length; ++i)
		{
			if (tabRects[i].contains(touchX, touchY)
					&& tabRects[i].contains(x, y) && selectedIndex != i)
			{
				selectedIndex = i;
				result = true;
				break;
			}
		}

		return result;
	}
}
