/*
 * Loads one theme thumbnail on a background thread, sized to the width of the panel's first item
 * frame. If the theme's own image does not load, it falls back to the ITEM_0 image. A loaded
 * bitmap is dimmed as a whole and then gets a darker band drawn across it. The result is published
 * under this object's lock, and pending is cleared in that same block, so a caller can start the
 * thread, poll isPending, then read getThumbnail.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class ThumbnailLoader
        extends Thread {
    final ShopPanel panel;
    private Achievement theme;
    private Bitmap thumbnail = null;
    private boolean recycleRequested = false;
    private int alpha = 255;
    /**
     * Volatile so a polling thread sees the false written at the end of run without taking the
     * lock.
     */
    private volatile boolean pending = true;
    private int index;

    public ThumbnailLoader(ShopPanel shopPanel, Achievement theme, int index) {
        this.panel = shopPanel;
        this.theme = theme;
        this.index = index;
    }

    public final void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    /**
     * Shares the object lock with the publishing block in run. A release before publishing sets
     * the flag that run checks, and one after it recycles here, so either order ends with the
     * bitmap recycled.
     */
    public final synchronized void release() {
        if (!pending && thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        } else {
            // not loaded yet: recycle as soon as loading finishes
            recycleRequested = true;
        }
    }

    public final Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public final boolean isPending() {
        return pending;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Adds 51 per call and caps at 255, so a fade from 0 reaches full opacity in five calls; at
     * 255 it stays unchanged.
     */
    public final int stepAlpha() {
        if (alpha < 255) {
            alpha += 51;
            if (alpha > 255) {
                alpha = 255;
            }
        }
        return alpha;
    }

    @Override
    public final void run() {
        Achievement theme = this.theme;
        Bitmap thumbnail = this.thumbnail;
        thumbnail = AppResources.loadBitmap(panel.context, thumbnail, "images/board/themes/thumb_nails/" + theme.description + "_s.png", false, false, panel.itemFrames[0].getWidth());
        if (thumbnail == null) {
            theme = GameConstants.ITEM_0;
            thumbnail = AppResources.loadBitmap(panel.context, this.thumbnail,
                    "images/board/themes/thumb_nails/" + theme.description + "_s.png", false, false, panel.itemFrames[0].getWidth());
        }
        if (thumbnail != null) {
            // dim the whole thumbnail, then shade a band across it
            Canvas canvas = new Canvas(thumbnail);
            canvas.drawColor(0x40000000);
            Rect rect = new Rect();
            rect.left = 0;
            rect.right = rect.left + panel.itemFrames[0].getWidth();
            // The band is centred vertically. For example, a 120 px bitmap with an 80 px body
            // height gives top = 20. The band's height is the header height minus 5 dp.
            rect.top = (thumbnail.getHeight() - panel.itemFrames[0].getBodyHeight()) / 2;
            rect.bottom = rect.top + panel.itemFrames[0].getHeaderHeight() - (int) (5F * AppResources.DENSITY_SCALE);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x80000000);
            canvas.drawRect(rect, paint);
        }
        // Publish, honour a deferred release, then clear pending last, so a reader that sees
        // pending false also sees the final bitmap or null.
        synchronized (this) {
            this.thumbnail = thumbnail;
            if (recycleRequested && thumbnail != null) {
                this.thumbnail.recycle();
                this.thumbnail = null;
            }
            pending = false;
        }
    }
}
