/*
 * Draws a horizontal row of equal rounded buttons, each showing an icon tinted by its on or off
 * state. The constructor lays out one rectangle and one path per image id, then loads the icons.
 * setState swaps a single icon when its state changes, while invalidateBitmaps only sets a flag so
 * the next draw2 reloads every icon. moveTo shifts every stored rectangle and path by the
 * difference from the current position, so the geometry stays in absolute canvas coordinates.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

public final class ButtonRow extends BaseWidget
{
	private Context context;
	private Paint paint;
	private int[] imageIds;
	/**
	 * Bitmaps, paths and rectangles are parallel vectors indexed by button position.
	 */
	private Vector bitmaps = new Vector();
	private Vector bodyPaths = new Vector();
	private Vector arrowPaths = new Vector();
	private Vector bodyRects = new Vector();
	private Vector arrowRects = new Vector();
	private boolean hasArrow;
	private boolean[] states;
	private boolean needsReload = false;
	/**
	 * Static, so each new row recomputes the gap that all rows share.
	 */
	private static int gap;
	private int fillColor = Color.WHITE;

	public ButtonRow(Activity activity, int width, float cornerRadius, Paint paint,
			int[] imageIdArray, boolean[] stateArray)
	{
		gap = (int) (30 * AppResources.DENSITY_SCALE);
		this.paint = paint;
		this.imageIds = imageIdArray;
		this.context = activity;
		this.states = stateArray;

		this.hasArrow = false;

		RectF bounds;
		// Splits the width left after the gaps equally between the buttons; an empty id array
		// makes this divide by zero. At scale 1, width 1000 with three ids gives (1000 - 60) / 3 =
		// 313, so the buttons start at 0, 343 and 686.
		int perWidth = (width - (imageIdArray.length - 1) * gap)
				/ imageIdArray.length;
		int offsetX = perWidth;
		for (int i = 0; i < imageIdArray.length; ++i)
		{
			bounds = new RectF();

			bounds.top = 0;
			bounds.left = (offsetX + gap) * i;
			bounds.right = bounds.left + perWidth;
			// Height is 95 scaled units.
			bounds.bottom = bounds.top + (int) (95 * AppResources.DENSITY_SCALE);

			Path path = new Path();
			path.addRoundRect(bounds, new float[] { cornerRadius, cornerRadius,
					cornerRadius, cornerRadius, cornerRadius, cornerRadius,
					cornerRadius, cornerRadius }, Path.Direction.CW);
			path.close();

			// The shape is built at the origin, then shifted to the widget's current x and y.
			path.offset(x, y);
			bounds.offset(x, y);

			bodyRects.add(bounds);
			bodyPaths.add(path);
		}

		reloadBitmaps();
	}

	/**
	 * Recycles the old icons before loading one per button, so stateArray must be at least as long
	 * as the id array.
	 */
	private void reloadBitmaps()
	{
		for (int i = 0; i < bitmaps.size(); ++i)
			((Bitmap) bitmaps.elementAt(i)).recycle();
		bitmaps.clear();
		for (int i = 0; i < bodyRects.size(); ++i)
		{
			// An on button is tinted with the home colour of the player at playerIndex[0], an off
			// button dark gray, and both are scaled by 0.8 times the density scale.
			bitmaps.add(AppResources.loadBitmap(context, "system/",
					imageIds[i], states[i] ? GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]] : Color.DKGRAY, 0.8f * AppResources.DENSITY_SCALE));
		}
	}

	@Override
	public final void setHighlighted(boolean isHighlighted)
	{
	}

	@Override
	public final void setSelectedState(boolean isSelected)
	{
		if (!isSelected)
		{
			for (int i = 0; i < bitmaps.size(); ++i)
				((Bitmap) bitmaps.elementAt(i)).recycle();
			return;
		}
	}

	public final void setState(boolean state, int index)
	{
		// Only a real change reloads, so repeating the current state costs nothing.
		if (states[index] != state)
		{
			((Bitmap) bitmaps.elementAt(index)).recycle();
			bitmaps.setElementAt(
					AppResources.loadBitmap(context, "system/", imageIds[index],
							state ? GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]] : Color.DKGRAY,
							0.8f * AppResources.DENSITY_SCALE), index);
			states[index] = state;
		}
	}

	@Override
	public final void draw2(Canvas c)
	{
		// The reload runs before the enabled check, so a pending reload is used up even while the
		// row draws nothing.
		if (needsReload)
		{
			reloadBitmaps();
			needsReload = false;
		}

		if (!enabled)
			return;

		for (int i = 0; i < bodyPaths.size(); ++i)
		{
			paint.setStyle(Paint.Style.FILL);
			// Off buttons are filled gray instead of the fill colour.
			paint.setColor(states[i] ? fillColor : Color.GRAY);

			Path path = (Path) bodyPaths.elementAt(i);

			c.drawPath(path, paint);

			Path path2 = null;
			if (states[i])
				paint.setColor(0xff598e96);
			if (hasArrow)
			{
				path2 = (Path) arrowPaths.elementAt(i);
				c.drawPath(path2, paint);
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			c.drawPath(path, paint);

			if (hasArrow)
			{
				c.drawPath(path2, paint);

				RectF bounds = (RectF) arrowRects.elementAt(i);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				c.drawText(">", bounds.left + bounds.width() / 2, bounds.top
						+ bounds.height() / 2
						+ Math.abs((paint.ascent() / 2)) - 5 * AppResources.DENSITY_SCALE,
						paint);
			}

			RectF rect = (RectF) bodyRects.elementAt(i);
			Bitmap bitmap = (Bitmap) bitmaps.elementAt(i);

			// Centres the icon inside its button rectangle.
			c.drawBitmap(
					bitmap,
					rect.left + (rect.width() - bitmap.getWidth()) / 2,
					rect.top + (rect.height() - bitmap.getHeight()) / 2,
					paint);
		}
	}

	@Override
	public final int getHeight3()
	{
		// All buttons share one height, so the first rectangle stands for the row; an empty row
		// throws here.
		return (int) ((RectF) bodyRects.firstElement()).height();
	}

	public final void invalidateBitmaps()
	{
		this.needsReload = true;
	}

	@Override
	public final void moveTo(int x, int y)
	{
		// The shapes already sit at the old position, so they are moved by the difference only.
		int offsetX = x - this.x;
		int offsetY = y - this.y;

		for (int i = 0; i < bodyRects.size(); ++i)
		{
			((RectF) bodyRects.elementAt(i)).offset(offsetX, offsetY);
			((Path) bodyPaths.elementAt(i)).offset(offsetX, offsetY);
			if (hasArrow)
			{
				((RectF) arrowRects.elementAt(i)).offset(offsetX, offsetY);
				((Path) arrowPaths.elementAt(i)).offset(offsetX, offsetY);
			}
		}

		this.x = x;
		this.y = y;
	}

	@Override
	public final void setTouchPoint(int x, int y)
	{
		if (!enabled)
			return;

		this.touchX = x;
		this.touchY = y;
	}
}
