/*
 * Contract for a panel board that draws itself, reports its position and size, switches between
 * turns, takes press, drag and fling input, resizes and toggles animation.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.graphics.Canvas;

public interface Board {
	public void draw(Canvas c);

	public int getCurrent();
	
	public int getLeft();
	public int getTop();
	public int getHeight();
	
	public boolean setTurn(int turn);
	public boolean onDragEnd(int prevX, int prevY);
	public void onStateLoaded(int statusCode);
	
	public void moveTo(int x, int y);
	
	public boolean isMoving();
	
	public void onPress(int x, int y);
	public void reset();
	
	public int getPanelWidth();
	
	public void resize(int w, int h);
	
	public void recordTouch(int x);
	
	public void setAnimated(boolean animated);
	
}
