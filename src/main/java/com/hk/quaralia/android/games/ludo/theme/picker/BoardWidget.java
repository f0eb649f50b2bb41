/*
 * Contract for picker widgets drawn on a Canvas: callers size and place them with setSize and
 * moveTo, record presses with setTouchPoint, and paint them with draw2.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.graphics.Canvas;

public interface BoardWidget
{	
	public void setHighlighted(boolean isHighlighted);
	public void setSelectedState(boolean isSelected);
	public int getHeight3();
	public int getColumnSpan();
	public void setSize(int width, int height);
	public void draw2(Canvas c);
	public void moveTo(int x, int y);
	public int getSection();
	public int getX();
	public int getY();
	public void setTouchPoint(int x, int y);
	public void clearTouch();
	public void setTag(Object t);
	public Object getTag();
	public boolean isSelectable();
}
