/*
 * Lays out and animates a set of BoardWidget panels, each tagged with a section number. Only the
 * active section's selectable panels are positioned, in a two-column flow. setTurn only records a
 * requested turn. The next draw commits it and then slides the outgoing and incoming sections
 * sideways over stepTotal frames until currentTurn catches up with activeTurn. Press, touch
 * samples and drag end turn vertical finger motion into a fling offset, which draw decays frame by
 * frame. Four Sparkle bursts are created on the first draw and keep relaunching themselves through
 * the onMoveStart and onMoveEnd listener callbacks.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.billing.PurchaseCallback;
import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.piece.PieceListener;
import com.hk.quaralia.android.games.ludo.ui.panel.AboutPanel;
import com.hk.quaralia.android.games.ludo.ui.panel.RulesPanel;
import com.hk.quaralia.android.games.ludo.theme.picker.BoardWidget;
import com.hk.quaralia.android.games.ludo.f.sparkle.Sparkle;

import java.util.Vector;

public final class BoardView implements PurchaseCallback, Board, PieceListener {	
    /**
     * x and y are the layout origin last passed to moveTo. savedY keeps section 0's scroll
     * position so that returning to it restores where the user was.
     */
    private int x, y, panelWidth, savedY;
    private LudoTitleActivity activity;
    
    private long lastTouchTime;
	private TextPaint textPaint;
    
    /**
     * There are three turn values. nextTurn is the request from setTurn, activeTurn is the
     * committed target and currentTurn is what is shown. currentTurn differs from activeTurn only
     * while a slide runs, and stepCount counts that slide's frames.
     */
    private int nextTurn = 0, currentTurn = 0, activeTurn = 0, stepTotal = 5, stepCount = 0, boardWidth, boardHeight, fadeAlpha;
	private int colorA, colorB;
	private float textOffset;
	private AboutPanel home = null;
	
	private RulesPanel track = null;
	
	private Paint paint;

	/**
	 * Holds BoardWidget instances; each access casts, since the Vector is untyped.
	 */
	private Vector pieces = new Vector();
	/**
	 * Remaining fling distance in pixels, shrunk each frame by draw. flingDown selects its
	 * direction.
	 */
	private int flingOffset;
	private boolean touching = false, flingDown;
	/**
	 * Recent drag y positions, capped at six by recordTouch and averaged by onDragEnd.
	 */
	private Vector touchSamples = new Vector();
	/**
	 * Set by setTurn and cleared by applyTurn, so a turn change waits for the next draw.
	 */
	private boolean dirty = false;
	
	private Sparkle[] sparkles = null;
	
	public BoardView(final LudoTitleActivity activity) {
    	this.activity = activity;
    	
    	// Starts at 580 dp. resize can only shrink it.
    	panelWidth = (int)(580 * AppResources.DENSITY_SCALE);

    	x = y = 0;
    	
    	colorA = 0xff598e96;
    	colorB = Color.LTGRAY;
    	
    	paint = new Paint();
    	paint.setTypeface(AppResources.typeface);
    	paint.setAntiAlias(true);
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setStrokeWidth(4 * AppResources.DENSITY_SCALE);
    	paint.setTextSize(36 * AppResources.DENSITY_SCALE);
    	
    	// The bitmap is loaded only while the shared WoodShader is still null.
    	if (AppResources.WoodShader == null) {
    		paint.setStyle(Paint.Style.FILL);
    		paint.setColor(0xffe0e0e0);
    		AppResources.loadBitmap(activity, paint);
    	}
    	
    	textPaint = new TextPaint();
    	textPaint.setTextSize(30 * AppResources.DENSITY_SCALE);
    	textPaint.setAntiAlias(true);
    	textPaint.setFakeBoldText(true);
    	
    	textOffset = 15.5F * AppResources.DENSITY_SCALE;
    }
	
	private final boolean isFlinging() {
		return flingOffset > 0;
	}
	/**
	 * Commits nextTurn only when no slide is running. If a slide is running it returns before
	 * clearing dirty, so draw retries on the next frame.
	 */
	private void applyTurn() {
		if (isMoving()) {
			return;
		}
		
		if (nextTurn != activeTurn && activeTurn == currentTurn) {
    		reset();
    		// Only section 0 remembers its scroll. Every other section opens at 40 dp from the
    		// top.
    		if (currentTurn == 0) {
    			savedY = y;
    		}
    		activeTurn = nextTurn;
    		
    		if (activeTurn != 0) {
    			y = (int)(40 * AppResources.DENSITY_SCALE);
    			moveTo(x, y);
    		} else {
    			moveTo(x, savedY);
    		}
    		// Each widget's current x is stored as its tag. draw measures slide offsets from that
    		// tag. Widgets of the incoming section are highlighted.
    		for(int i = 0; i < pieces.size(); i++) {
    			if (activeTurn == ((BoardWidget)pieces.elementAt(i)).getSection()) {
    				((BoardWidget)pieces.elementAt(i)).setHighlighted(true);
    			}
    			
    			((BoardWidget)pieces.elementAt(i)).setTag(((BoardWidget)pieces.elementAt(i)).getX());
    		}
    	}
		
		dirty = false;
	}
	
	@Override
	public final void recordTouch(final int y) {
		// Drops the oldest sample once there are six, so there are at most six after the add.
		if (touchSamples.size() > 5) {
    		touchSamples.remove(0);
    	}
		touchSamples.add(Integer.valueOf(y));
		// onDragEnd compares against this time to check that the finger was still moving when it
		// lifted.
		lastTouchTime = System.currentTimeMillis();
	}
	
	@Override
	public final void onStateLoaded(final int statusCode) {	
	}
	
	/**
	 * Returns true only when turn differs from the pending request. The switch itself happens in
	 * draw.
	 */
	@Override
	public final boolean setTurn(int turn) {	
		boolean changed = false;
		
		if (nextTurn != turn) {
			dirty = true;
			nextTurn = turn;
			changed = true;
		}
		
		return changed;
	}
	
	@Override
	public final void onInventoryQueried(GameEvent event, GameAction action) {
	}
	
	@Override
	public final void onPurchaseConsumed(GameAction action, GameEvent event) {
	}
	
	@Override
	public final void draw(final Canvas c) {
		
		// Built lazily because each burst's bounds must equal the canvas size.
		if (sparkles == null) {
			sparkles = new Sparkle[4];
			
			for(int i = 0; i < sparkles.length; i++) {
				Rect bounds = new Rect(0, 0, c.getWidth(), c.getHeight());
				sparkles[i] = new Sparkle(bounds, (int)(500 * AppResources.DENSITY_SCALE), 35);
				sparkles[i].enlarge();
				sparkles[i].enableShape();
				sparkles[i].setListener(this);
				sparkles[i].configure((int)(550 * AppResources.DENSITY_SCALE), 40, 35, (long)(Math.random() * 10000), 0);
			}
		}
		
		// Translates the shared shader by y so the wood texture scrolls with the panels.
		AppResources.RotateMatrix.reset();
		AppResources.RotateMatrix.postTranslate(0, y);
		AppResources.WoodShader.setLocalMatrix(AppResources.RotateMatrix);
		
		if (dirty) {
			applyTurn();
		}
		
		int next = 0;
		boolean clear = false;
		
		int prev = 0;
		
		// Example with boardWidth 1000 and stepTotal 5: offsets run 200, 400, 600 and 800. On the
		// fifth frame stepCount resets to 0 and currentTurn adopts activeTurn, so the else branch
		// puts every widget back at its tag.
		if (currentTurn != activeTurn) {
			stepCount++;
			
			if (stepCount == stepTotal) {
				prev = currentTurn;
				next = activeTurn;
				
				currentTurn = activeTurn;
				
				stepCount = 0;
				clear = true;
			}
			
			final int offset = boardWidth * stepCount / stepTotal;
			
			for(int i = 0; i < pieces.size(); i++) {
				BoardWidget ln = (BoardWidget)pieces.elementAt(i);
				
				if (!ln.isSelectable()) {
					continue;
				}
				
				if (currentTurn != activeTurn) {
					// Going back to section 0, the outgoing widgets slide right and the incoming
					// ones enter from the left. For any other target the directions reverse.
					// Incoming widgets start a full boardWidth away.
					if (ln.getSection() == currentTurn) {
						if (activeTurn == 0) {
    						ln.moveTo(((Integer)ln.getTag()).intValue() + offset, ln.getY());
    					} else {
    						ln.moveTo(((Integer)ln.getTag()).intValue() - offset, ln.getY());
    					}
					} else if (ln.getSection() == activeTurn) {
						if (activeTurn != 0) {
							ln.moveTo(((Integer)ln.getTag()).intValue() + (boardWidth - offset), ln.getY());
    					} else {
    						ln.moveTo(((Integer)ln.getTag()).intValue() - (boardWidth - offset), ln.getY());
    					}
					}
				} else {
					ln.moveTo(((Integer)ln.getTag()).intValue(), ln.getY());
				}
			}
		}
		
		// Both sections are drawn, so that during a slide both stay visible.
		for(int i = 0; i < pieces.size(); i++) {		
			final BoardWidget ln = (BoardWidget)pieces.elementAt(i);
			
			if (!ln.isSelectable()) {
				continue;
			}
			
			final int turn = ln.getSection();
			
			if (turn == currentTurn || turn == activeTurn) {	
				ln.draw2(c);
			}
		}
		
		if (currentTurn == activeTurn) {
			final int topY = getHeight();
			// The glow shows only when content overruns the canvas by 100 dp; from onPress's -128
			// it stays hidden 16 untouched frames, then rises 8 per frame.
			if (topY > c.getHeight() + 100 * AppResources.DENSITY_SCALE) {				
				if (fadeAlpha < 255) {
					fadeAlpha += (touching || isFlinging()) ? 0 : 8;
				}
				AppResources.drawShadow(c, y, topY, x + panelWidth, paint, Math.max(0, fadeAlpha));
				// The paint is shared with the panels, so its alpha is restored to opaque.
				paint.setAlpha(255);
			}
		}
		
		// Runs on the frame a slide completes. It removes the highlight from the section that left
		// and clears touch on the section that arrived.
		if (clear) {
			for(int i = 0; i < pieces.size(); i++) {
				int turn = ((BoardWidget)pieces.elementAt(i)).getSection();
				
				if (prev == turn) {
					((BoardWidget)pieces.elementAt(i)).setHighlighted(false);
				} else if (next == turn) {
					((BoardWidget)pieces.elementAt(i)).clearTouch();
				}
			}
		}
		
		// Finished bursts are skipped here. When a burst ends it calls onMoveEnd, which relaunches
		// it.
		for(int i = 0; i < sparkles.length; i++) {
			if (sparkles[i].active) {
				sparkles[i].update();
				sparkles[i].draw(c, 0, 0, 1);
			}
		}
		
		// Each frame subtracts max(2, offset/8). Starting at 100, the offset goes 100, 88, 77, 68,
		// and so on, and each value is applied to y.
		if (flingOffset > 0) {
			flingOffset -= Math.max(2, flingOffset / 8);
			moveTo(this.x, this.y + (flingDown ? flingOffset : -flingOffset));
		}
	}
	
	@Override
	public final void onRequestFinished() {
	}
	
	@Override
	public final boolean isMoving() {
		return currentTurn != activeTurn;
	}
	
	@Override
	public final int getHeight() {
		// Estimates the active section's content height. A new row starts when the previous row is
		// full or when the widget spans two columns. The row's height is taken from its first
		// widget, and the trailing 30 dp gap is removed. Example with spans 1, 1 and 2: the result
		// is h1 + h3 + gap.
		int width = 0, ypos = 0;
		for(int i = 0; i < pieces.size(); i++) {
			final BoardWidget ln = (BoardWidget)pieces.elementAt(i);
			
			if (!ln.isSelectable()) {
				continue;
			}
			
			if (ln.getSection() == activeTurn) {
				if (width == 0 || width >= 2 || ln.getColumnSpan() >= 2) {
					ypos += ln.getHeight3() + (int)(30 * AppResources.DENSITY_SCALE);
					width = 0;
				}
				
				width += ln.getColumnSpan();
			}
		}
		
		return ypos > 0 ? ypos - (int)(30 * AppResources.DENSITY_SCALE) : ypos;
	}
	
	@Override
	public final int getPanelWidth() {
		return panelWidth;
	}
	
	@Override
	public final void reset() {
		// stop scroll
		flingOffset = 0;
		touchSamples.clear();
	}
	
	@Override
	public final int getCurrent() {
		return currentTurn;
	}
	
	@Override
	public final int getLeft() {
		return x;
	}
	
	@Override
	public final int getTop() {
		return y;
	}
	
	@Override
	public final void onMoveEnd(Object obj) {
		if (obj instanceof Sparkle) {
			((Sparkle)obj).configure((int)((350 + 200 * Math.random()) * AppResources.DENSITY_SCALE), (int)(20 + 15 * Math.random()), 35, (long)(Math.random() * 10000), 0);
			((Sparkle)obj).launchFromBounds();
		}
	}
	
	@Override
	public final void moveTo(final int x, final int y) {
    	// Places the active section's widgets two per row. Example with spans 1, 1 and 2: the
    	// first goes at (x, y), the second at (x + panelWidth/2 + 15 dp, y) and the third at (x, y
    	// + h2 + 30 dp). The row advance uses the height of the widget that closes the row.
    	int yPos = 0, width = 0;
		
		final int offset = (int)(30 * AppResources.DENSITY_SCALE);
		
		for(int i = 0; i < pieces.size(); i++) {
			final BoardWidget ln = (BoardWidget)pieces.elementAt(i);
			
			if (!ln.isSelectable()) {
				continue;
			}
			
			if (ln.getSection() == activeTurn) {
				width += ln.getColumnSpan();
				
				if (width >= 2) {					
					ln.moveTo(x + (ln.getColumnSpan() == 1 ? panelWidth / 2 + (int)(15 * AppResources.DENSITY_SCALE) : 0), y + yPos);
					yPos += ln.getHeight3() + offset;
					width = 0;
				} else {		
					ln.moveTo(x, y + yPos);
				}
			}
		}
		
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final void onMoveStart(Object obj) {
		if (obj instanceof Sparkle) {
			// Keeps burst origins within a padding of a tenth of the width and out of the bottom
			// third. Example with a 1000 by 600 board: x falls in 100 to 900 and y in 100 to 400.
			final int r = boardHeight / 3;
			final int padding = boardWidth / 10;
			((Sparkle)obj).moveTo((int)((boardWidth - padding * 2) * Math.random()) + padding, 
					(int)((boardHeight - r - padding) * Math.random()) + padding);
		}
	}
    
    @Override
    public final void onPress(final int x, final int y) {
		touching = true;
		// Setting -128 hides the glow until it climbs back above zero.
		fadeAlpha = -128;
    	
    	// A press with both coordinates non-zero stops any fling. If a fling was running, the
    	// press is used up and the widgets never see it.
    	if (x != 0 && y != 0) {
    		if (isFlinging()) {
    			reset();
    			return;
    		} else {
    			reset();
    		}
    	}
    	
    	for(int i = 0; i < pieces.size(); i++) {
			BoardWidget ln = (BoardWidget)pieces.elementAt(i);
			
			if (ln.getSection() == currentTurn) {
				((BoardWidget)ln).setTouchPoint(x, y);
			}
		}
    }
    @Override
    public final boolean onDragEnd(final int prevX, final int prevY) {
		touching = false;
		
    	// A fling is considered only when the last sample arrived within 50 ms of release.
    	if (touchSamples.size() > 0 && System.currentTimeMillis() - lastTouchTime <= 50) {
    		int yPos = 0;
    		
    		// check if the touch coordinates have a diff significant enough to warrant a fling
    		// gather the running average y coordinate
    		for(int i = 0; i < touchSamples.size(); i++) {
				yPos += ((Integer)touchSamples.elementAt(i)).intValue();
			}
			// diff is the release y minus the average of up to six samples. Example at scale 2: a
			// diff of 100 px beats the 40 px threshold, giving a flingOffset of min(100, 500) × 2
			// = 200. The fling goes down when the release is below the average.
			yPos /= touchSamples.size();
			
			final float diff = Math.abs(prevY - yPos);
			
			if (diff > 20 * AppResources.DENSITY_SCALE) {
				flingOffset = (int)(Math.min(diff, 250 * AppResources.DENSITY_SCALE) * AppResources.DENSITY_SCALE);
				flingDown = prevY > yPos;
			}
    	}
    	
    	final int panelIndex = currentTurn;
		
    	return false;
    }
    
    @Override
    public final void resize(int w, int h) {
    	boardWidth = w;
		boardHeight = h;
		
		panelWidth = Math.min(panelWidth, (int)(boardWidth - 40 * AppResources.DENSITY_SCALE));
		
		if (home == null) {
			home = new AboutPanel(activity, panelWidth, (int)textOffset, colorA, colorB, paint, textPaint);
			pieces.add(home);
			home.clearTouch();
			track = new RulesPanel(panelWidth, (int)textOffset, colorA, paint);
			pieces.add(track);
		}
		
    	for(int i = 0; i < pieces.size(); i++) {	
			((BoardWidget)pieces.elementAt(i)).setSize(boardWidth, boardHeight);
		}
    	
    	
    	moveTo((boardWidth - panelWidth) / 2, this.y);
    }
    
    @Override
    public final void setAnimated(boolean animated) {
		if (!animated) {
			for(int i = 0; i < AppResources.PlayerSlot.playerTypes.length; i++) {
				if (AppResources.PlayerSlot.playerTypes[i] == 0) {
					AppResources.PlayerSlot.playerNames[i] = "";
				}
			}
		}
    	for(int i = 0; i < pieces.size(); i++) {
    		((BoardWidget)pieces.elementAt(i)).setSelectedState(animated);
		}
    }
}
