/*
 * A worker thread that paints one token group's page into a bitmap for TokenCollectionView. The
 * owner creates it in draw2 and may pass a bitmap to reuse through setBitmap before start, then
 * polls getShader each frame. run builds the page and publishes the bitmap and shader under this
 * object's lock; release, also locked, either frees a published page or sets cancelled so that run
 * discards it. While drawing it records every cell rectangle into the owner's hitRects and builds
 * the owner's tilePath if it is absent.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Locale;

final class TokenPageRenderer extends Thread {
	final TokenCollectionView owner;
	private Paint paint;
	private Bitmap bitmap = null;
	private BitmapShader shader = null;
	/**
	 * Set by release before a page is published and checked by run under the same lock.
	 */
	private boolean cancelled = false;
	private int alpha = 0;
	private RectF bounds = new RectF();
	private Achievement theme;
	/**
	 * Page index in the tab; the owner sorts and evicts renderers by it.
	 */
	private int order;
	private boolean failed = false;

	public TokenPageRenderer(TokenCollectionView owner, Achievement theme, Paint paint, int pos) {
		this.owner = owner;
		this.theme = theme;
		this.paint = paint;
		this.order = pos;
	}

	private Bitmap renderPage(Achievement trophy) {
		// The group's board image is loaded at page width, possibly into the reused bitmap, and
		// falls back to the ITEM_0 image.
		Bitmap buffer = AppResources.loadBitmap(owner.context, bitmap, trophy.trophyId, (int) owner.bounds.width());
		if (buffer == null) {
			buffer = AppResources.loadBitmap(owner.context, bitmap, GameConstants.ITEM_0.trophyId, (int) owner.bounds.width());
		}
		// A theme whose name is hidden has no board image: the page is drawn on a plain square.
		if (buffer == null) buffer = Bitmap.createBitmap((int) owner.bounds.width(), (int) owner.bounds.width(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(buffer);

		canvas.drawColor(0x40000000);
		int columns = 4;
		// Equal gaps around four columns: width 600 and tokenSize 100 give (600 - 400) / 5 = 40.
		int horMargin = (canvas.getWidth() - TokenCollectionView.tokenSize * columns) / (columns + 1);
		// There are requiredCount + 1 cells at four per row: requiredCount 5 gives 6 cells in 2
		// rows.
		int rows = (int) Math.ceil((float) (trophy.requiredCount + 1) / 4.0f);
		// Vertical gaps share the height left below the header, which is as tall as the owner's
		// panel.
		int vertMargin = (canvas.getHeight() - (int) owner.bounds.height() - TokenCollectionView.tokenSize * rows) / (rows + 1);
		paint.setStyle(Style.FILL);
		paint.setColor(0x60000000);
		canvas.drawPath(owner.headerPath, paint);
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawPath(owner.headerPath, paint);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.CENTER);
		if (trophy.title != null) canvas.drawText(trophy.title.toUpperCase(Locale.ENGLISH), canvas.getWidth() / 2, 55 * AppResources.DENSITY_SCALE, paint);
		paint.setTextAlign(Align.LEFT);

		Bitmap token;
		boolean locked = false;
		// The bound is inclusive, so the last cell sits at index requiredCount.
		for (int i = 0; i <= trophy.requiredCount; i++) {
			// stop when this renderer has been dropped by the owner
			if (!owner.renderers.containsValue(this))
				return null;

			// tokens past the unlocked count are drawn locked
			if (!locked && !AchievementTracker.ownedGroups.contains(trophy.trophyId) && (trophy.trophyId * 16) + i + 1 - GameConstants.ITEM_6.trophyId * 16 > owner.unlockedCount)
				locked = true;

			int rIndex = (int) Math.floor((float) i / 4.0f);
			int cIndex = i % 4;
			
			// In an owned group the last cell shows the group's slot-15 token; every other cell
			// shows its own index.
			int token_id = (i == trophy.requiredCount && AchievementTracker.ownedGroups.contains(trophy.trophyId)) ? (trophy.trophyId * 16 + 15) : (trophy.trophyId * 16 + i);
			// An unlocked token is loaded tinted with the player's home colour; a locked one uses
			// the owner's shared hidden or tile bitmap.
			if (AchievementTracker.isUnlocked(token_id)) {
				token = AppResources.loadBitmap(owner.context, token_id, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[owner.pid]], 0.8f * AppResources.DENSITY_SCALE);
			} 
			else {
				if(i == trophy.requiredCount && AchievementTracker.ownedGroups.contains(trophy.trophyId))
					token = owner.hidden;
				else
					token = owner.tile;
			}
			
			bounds.top = (rIndex + 1) * vertMargin + owner.bounds.height() + (rIndex * TokenCollectionView.tokenSize);
			bounds.left = (cIndex + 1) * horMargin + (cIndex * TokenCollectionView.tokenSize);
			bounds.right = bounds.left + TokenCollectionView.tokenSize;
			bounds.bottom = bounds.top + TokenCollectionView.tokenSize;

			// The first renderer of a given cell count fills the shared array, and later ones keep
			// the rectangles already stored.
			RectF hit[] = (RectF[]) owner.hitRects.get(trophy.requiredCount);
			if (hit == null) {
				hit = new RectF[trophy.requiredCount + 1];
				owner.hitRects.put(trophy.requiredCount, hit);
			}
			if (hit[i] == null)
				hit[i] = new RectF(bounds);

			// draw tiles and locks
			if (owner.selectedId == token_id) {
				// The token matching the current selection gets the highlight fill even when
				// locked.
				paint.setColor(0xE0E18700);
			} else {
				paint.setColor(locked ? 0xC0A0A0A0 : 0xC0FFFFFF);
			}
			paint.setStyle(Style.FILL);
			canvas.drawRoundRect(bounds, owner.radius, owner.radius, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Style.STROKE);
			canvas.drawRoundRect(bounds, owner.radius, owner.radius, paint);

			if (!locked) {
				// Drawing the bitmap is serialised across renderer threads through the owner's
				// context lock.
				synchronized (owner.context) {
					canvas.drawBitmap(token, bounds.left + (TokenCollectionView.tokenSize - token.getWidth()) / 2, bounds.top + (TokenCollectionView.tokenSize - token.getHeight()) / 2, null);
				}
			}
		}
		// Page-sized rounded rectangle that the owner fills with the page shader.
		if (owner.tilePath == null) {
			owner.tilePath = new Path();
			bounds.top = bounds.left = 0;
			bounds.right = buffer.getWidth();
			bounds.bottom = buffer.getHeight();
			owner.tilePath.addRoundRect(bounds, new float[] { owner.radius, owner.radius, owner.radius, owner.radius, owner.radius, owner.radius, owner.radius, owner.radius }, Path.Direction.CW);
			owner.tilePath.close();
		}
		return buffer;
	}

	public final void setBitmap(Bitmap value) {
		bitmap = value;
	}

	/**
	 * Sharing the lock with run's publish step means a finished page is freed either here or by
	 * run.
	 */
	public final synchronized void release() {
		// Without a shader the job may still be drawing, so it is flagged to discard its result.
		if (shader != null) {
			bitmap.recycle();
			bitmap = null;
			shader = null;
		} else
			cancelled = true;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final boolean hasFailed() {
		return failed;
	}

	public final BitmapShader getShader() {
		return shader;
	}

	public final int getOrder() {
		return order;
	}

	/**
	 * Alpha steps through 51, 102, 153, 204 and 255, then stays at 255.
	 */
	public final int nextAlpha() {
		if (alpha < 255) {
			alpha += 0x33;
			if (alpha > 255)
				alpha = 255;
		}
		return alpha;
	}

	@Override
	public final void run() {
		try {
			Bitmap page = renderPage(theme);
			synchronized (this) {
				bitmap = page;
				// A null page means the owner dropped this renderer partway through drawing.
				if (bitmap != null) {
					shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					if (cancelled) {
						// the current job has been cancelled - throw out the junk
						bitmap.recycle();
						bitmap = null;
						shader = null;
					}
				}
			}
		} catch (Exception e) {
			// The owner then shows ERROR in place of the page.
			failed = true;
			e.printStackTrace();
		}
	}
}
