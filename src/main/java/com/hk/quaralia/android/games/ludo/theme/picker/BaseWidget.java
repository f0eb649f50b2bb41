package com.hk.quaralia.android.games.ludo.theme.picker;

/**
 * Common state for board widgets. Widgets start enabled, with kind 2 and mode 0. getColumnSpan
 * returns kind, the columns a widget spans (1 or 2), and getSection returns mode, the section it
 * shows in.
 */
public abstract class BaseWidget implements BoardWidget {
	
	protected int offsetX;
	protected int offsetY;
	protected int touchX;
	protected int touchY;
	
	protected int mode;
	protected int x;
	protected int y;
	
	protected int kind;
	protected Object tag = null;
	protected boolean enabled;
	
	protected boolean needsRedraw;


	public BaseWidget() {
		this.enabled = true;
		this.kind = 2;
		this.mode = 0;
		this.needsRedraw = false;
	}

	public void setEnabled(boolean status) {
		this.enabled = status;
	}
	
	@Override
	public boolean isSelectable() {
		return this.enabled;
	}
	
	@Override
	public final Object getTag() {
		return tag;
	}
	
	@Override
	public final int getColumnSpan() {
		return kind;
	}

	@Override
	public final int getSection() {
		return mode;
	}
	
	@Override
	public final void clearTouch() {
		// This only flags needsRedraw. The panels clear the flag again in setHighlighted(true).
		needsRedraw = true;
	}

	@Override
	public final int getX() {
		return x;
	}

	@Override
	public final int getY() {
		return y;
	}

	@Override
	public final void setTag(Object tag) {
		this.tag = tag;
	}
	
	@Override
	public void setSize(int width, int height) {
		// The size is stored in offsetX and offsetY.
		this.offsetX = width;
		this.offsetY = height;
	}
}
