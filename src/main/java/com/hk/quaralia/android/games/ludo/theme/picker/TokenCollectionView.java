/*
 * A scrollable picker widget that draws a title panel, a two-tab strip and one square page per
 * token group in the selected tab, and lets a tap on an unlocked token assign it to a player's
 * token slot. Tab 0 lists the tracker's owned groups, and tab 1 is rebuilt on each
 * setHighlighted(true) from the number of hidden tokens unlocked. draw2 lazily starts a
 * TokenPageRenderer thread per page it reaches and keeps at most maxRenderers of them, with their
 * keys sorted by page position in renderOrder. An evicted renderer's bitmap is handed to the new
 * one for reuse. Renderers fill hitRects with token cell rectangles, which onTap uses to map a tap
 * back to a token id; configure sets the player, slot and selection that setHighlighted(true) and
 * onTap read.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Hashtable;
import java.util.Vector;

public final class TokenCollectionView extends BaseWidget {
	/**
	 * Player index used to pick the tint colour and the row of PlayerSlot.tokens that a tap
	 * writes.
	 */
	int pid;
	int radius;
	private Paint paint;
	Context context;
	RectF bounds;
	private int slotIndex;
	int selectedId;
	/**
	 * Cap on live page renderers; setSize recomputes it and never lets it fall below 4.
	 */
	private int maxRenderers = 4;
	/**
	 * Achievement keys of live renderers, kept sorted by ascending page order; renderers maps the
	 * same keys to their threads, which poll it to learn they were dropped.
	 */
	private Vector renderOrder = new Vector();
	volatile Hashtable renderers = new Hashtable();
	private Rect cellRect = new Rect();
	private Path panelPath = new Path();
	Path tilePath = null, headerPath = null;
	private RectF rect = new RectF();
	private int scrollBase = 0;
	private int pnColor = 0xFF598E96, pn2Color = 0xFFCCCCCC;
	int unlockedCount;
	/**
	 * Side of one token cell on a page, in pixels.
	 */
	static final int tokenSize = (int) (100 * AppResources.DENSITY_SCALE);
	Bitmap tile, hidden;
	private static final int margin = (int) (50 * AppResources.DENSITY_SCALE);
	private StaticLayout emptyNotice;
	private TextPaint textPaint2;
	private TabStrip tab;
	private Vector tabs[];
	private int drawnBottom;

	public TokenCollectionView(Context context, int width, int radius, Paint paint) {
		this.paint = paint;
		pendingId = -1;
		this.context = context;
		mode = 5;
		this.radius = radius;
		bounds = new RectF();
		bounds.top = 0;
		bounds.left = 0;
		bounds.right = bounds.left + width;
		// The title panel is 85 scaled pixels tall, while each page is a square whose side is the
		// panel width.
		bounds.bottom = bounds.top + 85 * AppResources.DENSITY_SCALE;
		panelPath.addRoundRect(bounds, new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, Path.Direction.CW);
		panelPath.close();
		
		textPaint2 = new TextPaint();
		textPaint2.setAntiAlias(true);
		textPaint2.setStrokeWidth(paint.getStrokeWidth());
		textPaint2.setTextSize(36 * AppResources.DENSITY_SCALE);
		textPaint2.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint2.setTextAlign(Align.CENTER);

		emptyNotice = new StaticLayout("No hidden token yet.\nUnlock hidden tokens as you play!\n(Hidden tokens can be unlocked in single player mode only.)", textPaint2, (int) bounds.width(), Alignment.ALIGN_NORMAL,
				1.1f, 1.0f, false);

		textPaint2.setTextSize(28 * AppResources.DENSITY_SCALE);
		tab = new TabStrip(new String[] { "THEME", "HIDDEN" }, 0, x, (int) bounds.bottom + margin, width, textPaint2, (int) (-10 * AppResources.DENSITY_SCALE));
		tabs = new Vector[2];
		// Tab 0 holds the tracker's own vector, not a copy, so it follows changes to
		// ownedGroups.
		tabs[0] = AchievementTracker.ownedGroups;
		tabs[1] = new Vector();

		// Panel path and bounds are built at the origin and then shifted to the widget position.
		panelPath.offset(x, y);
		bounds.offset(x, y);
		cellRect.top = 0;
		cellRect.left = 0;
		// Square page cell the size of the panel width, used by onTap to rebuild page boxes with
		// the same size draw2 paints.
		cellRect.right = (int) bounds.width();
		cellRect.bottom = (int) bounds.width();
		headerPath = new Path();
		RectF headerBounds = new RectF();
		headerBounds.top = 0;
		headerBounds.left = 0;
		headerBounds.right = bounds.width();
		headerBounds.bottom = headerBounds.top + 85 * AppResources.DENSITY_SCALE;
		// Only the first four radii are non-zero, so only the top-left and top-right corners of
		// the page header are rounded.
		headerPath.addRoundRect(headerBounds, new float[] { radius, radius, radius, radius, 0, 0, 0, 0 }, Path.Direction.CW);
		headerPath.close();
	}

	public final int getPid() {
		return pid;
	}

	private void clearRenderers() {
		// Each key is removed from the end and its renderer released, so a running job discards
		// its page. hitRects is cleared so the next renderers rebuild the cell rectangles.
		for (int i = renderOrder.size() - 1; i >= 0; i--)
			((TokenPageRenderer) renderers.remove(renderOrder.remove(i))).release();
		renderers.clear();
		hitRects.clear();
	}

	@Override
	public final void setHighlighted(boolean value) {
		if (value) {
			needsRedraw = false;
			rect.top = rect.left = rect.right = rect.bottom = 0;
			// These two bitmaps are shared by all renderers for locked cells and stay loaded until
			// setHighlighted(false) recycles them.
			tile = AppResources.loadBitmap(context, "system/", 12, 0xFF444444, 0.6f * AppResources.DENSITY_SCALE);
			hidden = AppResources.loadBitmap(context, "system/", 9, 0xFF444444, 0.7f * AppResources.DENSITY_SCALE);
			// Example: 45 unlocked ids and 5 available ids give (45 - 5) / 5 = 8.
			unlockedCount = (AchievementTracker.unlockedIds.size() - AchievementTracker.availableIds.size()) / 5;
			// One hidden group per 16 unlocked: 8 gives ceil(0.5) = 1 group, and 17 gives 2.
			int htCount = (int) Math.ceil((float) (unlockedCount) / 16.0f);
			tabs[tabs.length - 1].clear();
			Achievement a = null;
			for (int i = 0; i < htCount; i++) {
				// Hidden groups are consecutive trophy ids starting at ITEM_6.trophyId; an id with
				// no Achievement is skipped.
				a = (Achievement) AchievementTracker.byId.get(GameConstants.ITEM_6.trophyId + i);
				if (a != null)
					tabs[tabs.length - 1].add(Integer.valueOf(a.trophyId));
			}
			// Token ids are group id * 16 + cell index, so dividing by 16 recovers the group, e.g.
			// 37 gives group 2; the first tab holding that group is selected, else tab 0.
			int tokenBase = selectedId / 16;
			tab.setSelectedIndex(0);
			for (int i = 0; i < tabs.length; i++) {
				if (tabs[i].contains(Integer.valueOf(tokenBase))) {
					tab.setSelectedIndex(i);
					break;
				}
			}
			int pos = tabs[tab.getSelectedIndex()].indexOf(Integer.valueOf(tokenBase));
			// When the content is taller than the view and the group was found, the content is
			// scrolled so that group's page sits near the top. Otherwise scrollBase from configure
			// is used.
			if (getHeight3() > offsetY && pos != -1 && selectedId != -1) {
				moveTo(getX(), (int) -((pos * (bounds.width() + margin)) + bounds.height() + 5 * AppResources.DENSITY_SCALE + (selectedId >= 4 ? tab.getHeight() + margin : 0)));
			} else {
				moveTo(getX(), scrollBase);
			}
		} else {
			// Releasing relies on tile and hidden having been loaded by an earlier
			// setHighlighted(true).
			clearRenderers();
			tile.recycle();
			tile = null;
			hidden.recycle();
			hidden = null;
		}
	}

	@Override
	public final void setSelectedState(boolean value) {
	}

	@Override
	public final void draw2(Canvas buffer) {
		int pageTop = 0;
		paint.setStyle(Style.FILL);
		paint.setColor(pnColor);
		buffer.drawPath(panelPath, paint);
		paint.setColor(Color.WHITE);
		buffer.drawText("TOKEN COLLECTION", bounds.left + (bounds.width() / 2), bounds.top + bounds.height() / 2 + Math.abs(paint.ascent() / 2) - 5 * AppResources.DENSITY_SCALE, paint);
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.BLACK);
		buffer.drawPath(panelPath, paint);

		tab.draw(buffer);

		// pageTop is the running y of the next page on screen.
		pageTop = y + (int) bounds.height() + margin + tab.getHeight();
		Vector list = tabs[tab.getSelectedIndex()];
		for (int i = 0; i < list.size(); i++) {
			pageTop += margin;
			// A page wholly above the view gets no renderer, but its height still advances
			// pageTop.
			if (pageTop + bounds.width() < 0) {
				pageTop += (int) bounds.width();
				continue;
			}

			Achievement ach = (Achievement) AchievementTracker.byId.get(list.elementAt(i));
			TokenPageRenderer tokenPage = (TokenPageRenderer) renderers.get(ach);
			if (tokenPage == null) {
				tokenPage = new TokenPageRenderer(this, ach, new Paint(paint), i);
				// When the cap is reached, the renderer evicted is the top-most one if the new
				// page lies after the last one, and the bottom-most one otherwise.
				if (renderOrder.size() >= maxRenderers) {
					// reuse the bitmap of the renderer farthest from this page
					boolean order = tokenPage.getOrder() > ((TokenPageRenderer) renderers.get(renderOrder.lastElement())).getOrder();
					tokenPage.setBitmap(order ? ((TokenPageRenderer) renderers.remove(renderOrder.remove(0))).getBitmap() : ((TokenPageRenderer) renderers.remove(renderOrder.remove(renderOrder.size() - 1))).getBitmap());

				}
				// Insertion keeps renderOrder sorted: orders [1,2,4] plus a new 3 stops at index 2
				// and gives [1,2,3,4].
				if (renderOrder.size() == 0 || tokenPage.getOrder() > ((TokenPageRenderer) renderers.get(renderOrder.lastElement())).getOrder()) {
					renderOrder.add(ach);
				} else {
					int find = 0;
					while (find < renderOrder.size() && tokenPage.getOrder() >= ((TokenPageRenderer) renderers.get(renderOrder.elementAt(find))).getOrder())
						find++;
					renderOrder.insertElementAt(ach, find);
				}
				renderers.put(ach, tokenPage);
				tokenPage.start();
			}
			// The first page that starts below the view still gets a renderer so it preloads, then
			// the loop ends.
			if (pageTop > offsetY) {
				tokenPage.nextAlpha();
				break;
			}

			AppResources.tempRect.left = bounds.left;
			AppResources.tempRect.top = pageTop;
			AppResources.tempRect.right = AppResources.tempRect.left + (int) bounds.width();
			AppResources.tempRect.bottom = AppResources.tempRect.top + (int) bounds.width();
			// A placeholder is shown until the page is published, with ERROR once the job threw.
			if (tokenPage == null || tokenPage.getShader() == null) {
				paint.setStyle(Style.FILL);
				paint.setColor(0x40000000);
				buffer.drawRoundRect(AppResources.tempRect, radius, radius, paint);
				paint.setColor(Color.WHITE);
				buffer.drawText(tokenPage != null && tokenPage.hasFailed() ? "ERROR" : "LOADING...", AppResources.tempRect.left + (AppResources.tempRect.width() / 2), AppResources.tempRect.top + (AppResources.tempRect.height() / 2), paint);
				paint.setColor(Color.BLACK);
				paint.setStyle(Style.STROKE);
				buffer.drawRoundRect(AppResources.tempRect, radius, radius, paint);
			} else {
				paint.setStyle(Style.FILL);
				// Alpha rises by 0x33 per frame, so a page fades in over five frames over the
				// translucent backdrop.
				int alpha = tokenPage.nextAlpha();
				if (alpha < 255) {
					paint.setColor(0x40000000);
					buffer.drawRoundRect(AppResources.tempRect, radius, radius, paint);
				}
				paint.setShader(tokenPage.getShader());
				paint.setAlpha(alpha);
				buffer.save();
				buffer.translate(AppResources.tempRect.left, AppResources.tempRect.top);
				// A non-null shader means renderPage returned a page, and that sets tilePath
				// first, so the path is present here.
				buffer.drawPath(tilePath, paint);
				paint.setShader(null);
				paint.setStyle(Style.STROKE);
				paint.setAlpha(255);
				buffer.drawPath(tilePath, paint);
				buffer.restore();
			}
			pageTop += (int) bounds.width();
		}

		// An empty tab draws one square holding the notice; getHeight3 likewise counts one page.
		if (list.size() == 0) {
			pageTop += margin;
			AppResources.tempRect.left = bounds.left;
			AppResources.tempRect.top = pageTop;
			AppResources.tempRect.right = AppResources.tempRect.left + (int) bounds.width();
			AppResources.tempRect.bottom = AppResources.tempRect.top + (int) bounds.width();

			paint.setStyle(Style.FILL);
			paint.setColor(0x40000000);
			buffer.drawRoundRect(AppResources.tempRect, radius, radius, paint);

			textPaint2.setStyle(Style.FILL);
			textPaint2.setColor(Color.WHITE);

			float oldSize = textPaint2.getTextSize();
			// textPaint2 is shared with the tab strip at the smaller size, so the size the notice
			// was laid out with is set back for this draw.
			textPaint2.setTextSize(36 * AppResources.DENSITY_SCALE);

			buffer.save();
			// The layout is centre-aligned through the paint, so the origin goes to the page's
			// horizontal middle and is centred vertically.
			buffer.translate(bounds.left + (bounds.width() / 2), pageTop + (bounds.width() - emptyNotice.getHeight()) / 2);
			emptyNotice.draw(buffer);
			buffer.restore();
			
			textPaint2.setTextSize(oldSize);

			paint.setColor(Color.BLACK);
			paint.setStyle(Style.STROKE);
			buffer.drawRoundRect(AppResources.tempRect, radius, radius, paint);
		}
		drawnBottom = pageTop;
	}

	/**
	 * A slot of 4 makes onTap set all four of the player's tokens.
	 */
	public final void configure(int player, int slot, int selected, int scroll) {
		pid = player;
		slotIndex = slot;
		selectedId = selected;
		scrollBase = scroll;
	}

	@Override
	public final int getHeight3() {
		Vector list = tabs[tab.getSelectedIndex()];
		int size = list.size() != 0 ? list.size() : 1;
		// Title panel plus gap plus tabs plus one page width and margin per group, counting at
		// least one page.
		return (int) bounds.height() + margin + tab.getHeight() + (int) (size * (bounds.width() + margin));
	}

	Hashtable hitRects = new Hashtable();

	@Override
	public final void moveTo(int x, int y) {
		// Moves by delta; tilePath and headerPath are page-local, so they are not offset.
		int deltaX = x - this.x;
		int deltaY = y - this.y;
		bounds.offset(deltaX, deltaY);
		panelPath.offset(deltaX, deltaY);
		rect.offset(deltaX, deltaY);

		// The tab strip is re-centred horizontally, one margin below the panel.
		tab.moveTo((int) (bounds.left + (bounds.width() - tab.getWidth()) / 2), (int) bounds.bottom + margin);

		this.x = x;
		this.y = y;
	}

	@Override
	public final void setTouchPoint(int x, int y) {
		if (enabled) {
			tab.setTouchPoint(x, y);
			// The press point is kept so that onTap accepts only a release on the same page cell
			// and token as the press.
			touchX = x;
			touchY = y;
		}
	}

	private int pendingId, pickedId = -1;

	public final int getPickedId() {
		return pickedId;
	}

	public final boolean onTap(int x, int y) {
		boolean handled = false;
		// Reset on every tap, so -1 means that no token was picked by this tap.
		pickedId = -1;
		if (enabled) {
			if (tab.handleTap(x, y)) {
				// The new tab shows different groups, so all renderers and hit rectangles are
				// dropped.
				clearRenderers();
				handled = true;
			} else {
				// A zero coordinate is treated as no recorded press.
				if (touchX == 0 || touchY == 0)
					return false;

				Vector list = tabs[tab.getSelectedIndex()];
				for (int i = 0; i < list.size(); i++) {
					// Same layout as draw2: the top of page i plus its leading margin.
					AppResources.boardRect.top = this.y + (int) bounds.height() + margin + tab.getHeight() + (cellRect.height() + margin) * i + margin;
					if (AppResources.boardRect.top > offsetY)
						break;

					AppResources.boardRect.left = this.x;
					AppResources.boardRect.right = AppResources.boardRect.left + cellRect.width();
					AppResources.boardRect.bottom = AppResources.boardRect.top + cellRect.height();
					if (!(AppResources.boardRect.bottom > 0) || !AppResources.boardRect.contains(touchX, touchY))
						continue;
					if (!AppResources.boardRect.contains(x, y))
						continue;

					Achievement ach = (Achievement) AchievementTracker.byId.get(list.elementAt(i));
					// Groups with equal requiredCount share one layout and one array; it is null
					// until a renderer of that size has run.
					RectF hit[] = (RectF[]) hitRects.get(ach.requiredCount);
					if (hit == null)
						return false;
					for (int m = 0; m < hit.length; m++) {
						if (hit[m] != null && hit[m].contains(x - AppResources.boardRect.left, y - AppResources.boardRect.top) && hit[m].contains(touchX - AppResources.boardRect.left, touchY - AppResources.boardRect.top)) {
							// The last cell maps to index 15 of the group and other cells map to
							// their position, e.g. group 3 cell 2 gives 50.
							int trophyId = m == ach.requiredCount ? ach.trophyId * 16 + 15 : ach.trophyId * 16 + m;
							if (AchievementTracker.isUnlocked(trophyId)) {
								rect.left = hit[m].left + AppResources.boardRect.left;
								rect.top = hit[m].top + AppResources.boardRect.top;
								rect.bottom = rect.top + tokenSize;
								rect.right = rect.left + tokenSize;

								if (slotIndex == 4) {
									AppResources.PlayerSlot.tokens[pid][0] = AppResources.PlayerSlot.tokens[pid][1] = AppResources.PlayerSlot.tokens[pid][2] = AppResources.PlayerSlot.tokens[pid][3] = trophyId;
								} else {
									AppResources.PlayerSlot.tokens[pid][slotIndex] = trophyId;
								}
								pickedId = trophyId;
								handled = true;
							}
							// The first cell that holds both points ends the search, whether or
							// not its token is unlocked.
							break;
						}
					}
					break;
				}
			}
		}
		return handled;
	}

	@Override
	public final void setSize(int width, int height) {
		super.setSize(width, height);
		// Example: height 1200 with a page step of 350 gives ceil(3.43) = 4, plus 2, so 6.
		maxRenderers = Math.max((int) Math.ceil((float) height / ((int) bounds.width() + margin)) + 2, 4);
	}
}
