/*
 * Contract for board items that can be positioned, measured, hit-tested, drawn, flagged for
 * resource reload and released.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.graphics.Canvas;

public interface LudoWidget {
	int getKind();
	int getX();
	int getY();
	int getWidth();
	int getHeight();
	int getBottom();
	String getTitle();
	boolean contains(int x, int y);
	void setPosition(int x, int y);
	void markNeedsReload();
	void draw(Canvas canvas);
	void release();
} // interface LudoWidget
