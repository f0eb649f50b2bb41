/*
 * Picks the current theme from the owned theme ids, with each tile showing that theme's thumbnail.
 * layoutItems works in three tiers: the body and button shapes are built once, the outline and
 * last page index are rebuilt when the owned count changes, and the current page's tiles and
 * thumbnails are rebuilt on every call. draw2 reruns layoutItems when the count has changed or a
 * page turn set dirty. onTouchUp either sets AppResources.PlayerSlot.themeId or turns the page,
 * and setSelectedState(false) recycles the loaded thumbnails.
 */
package com.hk.quaralia.android.games.ludo.ui.panel2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

/**
 * "BACKGROUND" picker for the unlocked themes in AchievementTracker.ownedGroups, shown four
 * per page. The prev/next buttons and the page label show up only when there are more than four
 * themes.
 */
public final class ThemePagerPanel
        extends BaseWidget {
    private Paint paint;
    private RectF headerRect;
    private Path headerPath = new Path();
    private Path bodyPath = new Path();
    private Path outlinePath = new Path();
    private RectF bodyRect = null;
    private int headerColor;
    private int bodyColor;
    /**
     * Theme ids of the tiles on the current page, index-aligned with itemPaths and itemRects.
     */
    private Vector themeIds;
    /**
     * Set by a page turn or by a change in the owned count; draw2 then reruns layoutItems.
     */
    private boolean dirty;
    private Path prevButtonPath = new Path();
    private Path nextButtonPath = new Path();
    private Path pageLabelPath = new Path();
    private RectF prevButtonRect;
    private RectF nextButtonRect;
    private RectF pageLabelRect;
    /**
     * Zero-based index of the last page.
     */
    private int lastPage = 0;
    private int pageIndex = 0;
    private RectF previewRect;
    private Path unusedPath;
    private float cornerRadius;
    private Vector itemPaths = new Vector();
    private Vector itemRects = new Vector();
    private Bitmap[] thumbnails = new Bitmap[4];
    private BitmapShader[] thumbnailShaders = new BitmapShader[4];
    /**
     * Owned count at the last outline rebuild. It starts at 0, so the first layout builds the
     * outline whenever any theme is owned.
     */
    private int lastThemeCount;
    private TextPaint textPaint;
    private int textColor;
    private Context context;

    public ThemePagerPanel(Activity activity, int width, float radius, Paint paint, TextPaint textPaint) {
        themeIds = new Vector();
        unusedPath = new Path();
        dirty = false;
        context = activity;
        headerColor = 0xFF598E96;
        bodyColor = 0xFFCCCCCC;
        this.paint = paint;
        this.textPaint = textPaint;
        textColor = 0xFF88918C;
        mode = 0;
        cornerRadius = radius;
        headerRect = new RectF();
        headerRect.top = 0.0f;
        headerRect.left = 0.0f;
        headerRect.right = headerRect.left + width;
        headerRect.bottom = headerRect.top + 85.0f * AppResources.DENSITY_SCALE;
        headerPath.addRoundRect(headerRect, new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f}, Path.Direction.CW);
        headerPath.close();
        headerPath.offset(x, y);
        previewRect = new RectF(0.0f, 0.0f, width / 2.5f, width / 2.5f);
        unusedPath.addRoundRect(previewRect, new float[]{radius, radius, 0.0f, 0.0f, radius, radius, 0.0f, 0.0f}, Path.Direction.CW);
        unusedPath.close();
        // open on the page that holds the current theme, four themes per page
        pageIndex = AchievementTracker.ownedGroups.indexOf(Integer.valueOf(AppResources.PlayerSlot.themeId)) / 4;
        // Runs after pageIndex is set because the layout picks its tiles from that page. For an id
        // not in the list, indexOf gives -1, and -1 / 4 truncates to 0, so the picker opens on the
        // first page.
        layoutItems();
    }

    private void layoutItems() {
        // The body, buttons and page label are built at the origin on the first call only and then
        // offset by x, y; later moves go through moveTo. The body is a quarter of the width plus
        // 20 dp tall, so a 400 px width at scale 1 gives 120 px.
        if (bodyRect == null) {
            bodyRect = new RectF();
            bodyRect.top = headerRect.height();
            bodyRect.left = 0.0f;
            bodyRect.right = bodyRect.left + headerRect.width();
            bodyRect.bottom = bodyRect.top + (int) (headerRect.width() / 4.0f) + 20.0f * AppResources.DENSITY_SCALE;
            bodyPath.reset();
            // With more than four themes the button row sits below the body, so the body keeps
            // square bottom corners and the outer buttons carry the rounding.
            if (AchievementTracker.ownedGroups.size() > 4) {
                bodyPath.addRoundRect(bodyRect, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f}, Path.Direction.CW);
            } else {
                bodyPath.addRoundRect(bodyRect, new float[]{0.0f, 0.0f, 0.0f, 0.0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, Path.Direction.CW);
            }
            bodyPath.close();
            prevButtonRect = new RectF();
            prevButtonRect.top = bodyRect.bottom;
            prevButtonRect.left = 0.0f;
            // Each button takes width / 3.5, and the page label fills the gap between them; all
            // three are 85 dp tall and sit under the body.
            prevButtonRect.right = prevButtonRect.left + headerRect.width() / 3.5f;
            prevButtonRect.bottom = prevButtonRect.top + 85.0f * AppResources.DENSITY_SCALE;
            prevButtonPath.reset();
            prevButtonPath.addRoundRect(
                    prevButtonRect, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, cornerRadius, cornerRadius}, Path.Direction.CW
            );
            prevButtonPath.close();
            nextButtonRect = new RectF();
            nextButtonRect.top = bodyRect.bottom;
            nextButtonRect.left = bodyRect.right - headerRect.width() / 3.5f;
            nextButtonRect.right = bodyRect.right;
            nextButtonRect.bottom = nextButtonRect.top + 85.0f * AppResources.DENSITY_SCALE;
            nextButtonPath.reset();
            nextButtonPath.addRoundRect(nextButtonRect, new float[]{0.0f, 0.0f, 0.0f, 0.0f, cornerRadius, cornerRadius, 0.0f, 0.0f}, Path.Direction.CW);
            nextButtonPath.close();
            pageLabelRect = new RectF();
            pageLabelRect.top = bodyRect.bottom;
            pageLabelRect.left = prevButtonRect.right;
            pageLabelRect.right = nextButtonRect.left;
            pageLabelRect.bottom = pageLabelRect.top + 85.0f * AppResources.DENSITY_SCALE;
            pageLabelPath.reset();
            pageLabelPath.addRoundRect(pageLabelRect, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f}, Path.Direction.CW);
            pageLabelPath.close();
            bodyPath.offset(x, y);
            bodyRect.offset(x, y);
            prevButtonPath.offset(x, y);
            prevButtonRect.offset(x, y);
            nextButtonPath.offset(x, y);
            nextButtonRect.offset(x, y);
            pageLabelPath.offset(x, y);
            pageLabelRect.offset(x, y);
        }
        // The owned count is read at rebuild time, and the outline includes the button row only
        // when there are more than four themes.
        if (lastThemeCount != AchievementTracker.ownedGroups.size()) {
            outlinePath.reset();
            outlinePath.addPath(headerPath);
            outlinePath.addPath(bodyPath);
            if (AchievementTracker.ownedGroups.size() > 4) {
                outlinePath.addPath(prevButtonPath);
                outlinePath.addPath(pageLabelPath);
                outlinePath.addPath(nextButtonPath);
            }
            outlinePath.close();
            lastThemeCount = AchievementTracker.ownedGroups.size();
            // For example, 9 themes give ceil(2.25) - 1 = 2.
            lastPage = (int) Math.ceil(AchievementTracker.ownedGroups.size() / 4.0f) - 1;
        }
        itemPaths.clear();
        itemRects.clear();
        themeIds.clear();
        // The tile side is a quarter of the width minus 30 dp: 400 px at scale 1 gives 70.
        int itemSize = (int) (headerRect.width() / 4.0f) - (int) (30.0f * AppResources.DENSITY_SCALE);
        int start = pageIndex * 4;
        // end is clamped to the owned count, so the last page can hold fewer than four tiles.
        int end = Math.min(start + 4, AchievementTracker.ownedGroups.size());
        int slot = 0;
        int actualItems = end - start;
        // spread the items of the current page evenly across the body
        for (int itemIndex = start; itemIndex < end; itemIndex++, slot++) {
            Path itemPath = new Path();
            RectF rect = new RectF();
            rect.top = bodyRect.top + (bodyRect.height() - itemSize) / 2.0f;
            // gap = (body width - n × side) / (n + 1), and tile slot starts after slot tiles and
            // slot + 1 gaps. With width 400, side 70 and four tiles, the gap is 24, so the lefts
            // are 24, 118, 212 and 306, and the tops are (120 - 70) / 2 = 25 below the body top.
            rect.left = bodyRect.left + itemSize * slot + (bodyRect.width() - actualItems * itemSize) / (actualItems + 1) * (slot + 1);
            rect.right = rect.left + itemSize;
            rect.bottom = rect.top + itemSize;
            itemPath.addRoundRect(rect, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius}, Path.Direction.CW);
            itemPath.close();
            itemPaths.add(itemPath);
            itemRects.add(rect);
            themeIds.add(AchievementTracker.ownedGroups.elementAt(itemIndex));
            // The theme's own image gets 0.83 × tile side as its size argument; the ITEM_0
            // fallback below gets 0.8 ×.
            thumbnails[slot] = AppResources.loadBitmap(
                    context,
                    thumbnails[slot],
                    "images/board/themes/thumb_nails/" + ((Achievement) AchievementTracker.byId.get(AchievementTracker.ownedGroups.elementAt(itemIndex))).description + "_s.png",
                    false,
                    false,
                    (int) (0.83f * itemSize)
            );
            if (thumbnails[slot] == null) {
                thumbnails[slot] = AppResources.loadBitmap(context, thumbnails[slot], "images/board/themes/thumb_nails/" + GameConstants.ITEM_0.description + "_s.png", false, false, (int) (0.8f * itemSize));
            }
            // A shader is built only for a loaded bitmap, and draw2 checks the bitmap before using
            // its shader.
            if (thumbnails[slot] != null) thumbnailShaders[slot] = new BitmapShader(thumbnails[slot], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        dirty = false;
    }

    @Override
    public final void setHighlighted(boolean b)
    {}

    @Override
    public final void draw2(Canvas canvas) {
        // The owned count can change while this panel exists, and comparing it with lastThemeCount
        // catches that before drawing.
        if (lastThemeCount != AchievementTracker.ownedGroups.size()) {
            dirty = true;
        }
        if (dirty) {
            layoutItems();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(headerColor);
        canvas.drawPath(headerPath, paint);
        paint.setShader(AppResources.WoodShader);
        canvas.drawPath(bodyPath, paint);
        paint.setShader(null);
        // Prev is white only when an earlier page exists and next only when a later one does;
        // otherwise each is grey.
        if (AchievementTracker.ownedGroups.size() > 4) {
            paint.setColor(pageIndex > 0 ? 0xffffffff : 0xFF888888);
            canvas.drawPath(prevButtonPath, paint);
            paint.setColor(pageIndex < lastPage ? 0xffffffff : 0xFF888888);
            canvas.drawPath(nextButtonPath, paint);
            paint.setColor(headerColor);
            canvas.drawPath(pageLabelPath, paint);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The label is one-based, so lastPage is shown plus one.
            canvas.drawText("Page " + (pageIndex + 1) + " of " + (lastPage + 1), bodyRect.left + bodyRect.width() / 2.0f, pageLabelRect.bottom - 28.0f * AppResources.DENSITY_SCALE, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.BLACK);
            canvas.drawText(
                    "<",
                    prevButtonRect.left + prevButtonRect.width() / 2.0f,
                    prevButtonRect.top + prevButtonRect.height() / 2.0f + Math.abs(paint.ascent() / 2.0f) - 4.0f * AppResources.DENSITY_SCALE, paint
            );
            canvas.drawText(
                    ">",
                    nextButtonRect.left + nextButtonRect.width() / 2.0f,
                    nextButtonRect.top + nextButtonRect.height() / 2.0f + Math.abs(paint.ascent() / 2.0f) - 4.0f * AppResources.DENSITY_SCALE, paint
            );
        }
        paint.setColor(Color.WHITE);
        canvas.drawText(
                "BACKGROUND",
                headerRect.left + headerRect.width() / 2.0f,
                headerRect.top + headerRect.height() / 2.0f + Math.abs(paint.ascent() / 2.0f) - 3.0f * AppResources.DENSITY_SCALE, paint
        );
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(outlinePath, paint);
        // For each tile: filled shape, then thumbnail, then the tile's stroke on top.
        for (int index = 0; index < itemPaths.size(); ++index) {
            paint.setStyle(Paint.Style.FILL);
            // The tile whose id equals the current theme id is filled orange, the others white.
            paint.setColor(AppResources.PlayerSlot.themeId == ((Integer) themeIds.elementAt(index)).intValue() ? 0xFFE18700 : 0xffffffff);
            canvas.drawPath((Path) itemPaths.elementAt(index), paint);
            // Drawing a recycled bitmap throws on Android, so such slots are skipped.
            if (thumbnails[index] != null && !thumbnails[index].isRecycled()) {
                AppResources.scratchRect.top = 0.0f;
                AppResources.scratchRect.left = 0.0f;
                AppResources.scratchRect.right = thumbnails[index].getWidth();
                AppResources.scratchRect.bottom = thumbnails[index].getHeight();
                paint.setShader(thumbnailShaders[index]);
                // A BitmapShader paints the bitmap from the canvas origin, so translating to the
                // centred spot and drawing a bitmap-sized rect at 0,0 shows the whole image with
                // rounded corners. restore undoes the translation before the next tile.
                canvas.save();
                canvas.translate(
                        ((RectF) itemRects.elementAt(index)).left + (((RectF) itemRects.elementAt(index)).width() - thumbnails[index].getWidth()) / 2.0f,
                        ((RectF) itemRects.elementAt(index)).top + (((RectF) itemRects.elementAt(index)).height() - thumbnails[index].getHeight()) / 2.0f
                );
                canvas.drawRoundRect(AppResources.scratchRect, cornerRadius, cornerRadius, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawRoundRect(AppResources.scratchRect, cornerRadius, cornerRadius, paint);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawPath((Path) itemPaths.elementAt(index), paint);
        }
    }

    /**
     * The button row counts toward the height only when it is shown, with more than four themes.
     */
    @Override
    public final int getHeight3() {
        return (int) (headerRect.height() + bodyRect.height() + (AchievementTracker.ownedGroups.size() > 4 ? prevButtonRect.height() : 0.0f));
    }

    @Override
    public final void moveTo(int deltaX, int deltaY) {
        // The arguments are target coordinates. Subtracting the current x, y gives the shift
        // applied to every rect and path, including the current page's tiles.
        deltaX -= x;
        deltaY -= y;
        headerRect.offset(deltaX, deltaY);
        bodyRect.offset(deltaX, deltaY);
        prevButtonRect.offset(deltaX, deltaY);
        pageLabelRect.offset(deltaX, deltaY);
        nextButtonRect.offset(deltaX, deltaY);
        headerPath.offset(deltaX, deltaY);
        bodyPath.offset(deltaX, deltaY);
        prevButtonPath.offset(deltaX, deltaY);
        pageLabelPath.offset(deltaX, deltaY);
        nextButtonPath.offset(deltaX, deltaY);
        outlinePath.offset(deltaX, deltaY);
        for (int index = 0; index < itemPaths.size(); ++index) {
            ((Path) itemPaths.elementAt(index)).offset(deltaX, deltaY);
            ((RectF) itemRects.elementAt(index)).offset(deltaX, deltaY);
        }
        x += deltaX;
        y += deltaY;
    }

    @Override
    public final void setTouchPoint(int i, int j) {
        if (enabled) {
            touchX = i;
            touchY = j;
        }
    }

    /**
     * A tile hit sets the theme and returns at once without a relayout; draw2's colour check shows
     * the new selection.
     */
    public final boolean onTouchUp(int touchX, int touchY) {
        boolean tapped = false;
        if (enabled) {
            // a tap counts only when it starts and ends inside the same target
            for (int index = 0; index < itemRects.size(); ++index) {
                if (((RectF) itemRects.elementAt(index)).contains(this.touchX, this.touchY) && ((RectF) itemRects.elementAt(index)).contains(touchX, touchY)) {
                    AppResources.PlayerSlot.themeId = ((Integer) themeIds.elementAt(index)).intValue();
                    return true;
                }
            }
            if (prevButtonRect.contains(this.touchX, this.touchY) && prevButtonRect.contains(touchX, touchY)) {
                // A button tap on the first or last page is still consumed and returns true, but
                // changes nothing.
                if (pageIndex > 0) {
                    --pageIndex;
                    // The next draw2 then lays out the tiles and thumbnails of the new page.
                    dirty = true;
                }
                tapped = true;
            } else if (nextButtonRect.contains(this.touchX, this.touchY) && nextButtonRect.contains(touchX, touchY)) {
                if (pageIndex < lastPage) {
                    ++pageIndex;
                    dirty = true;
                }
                tapped = true;
            }
        }
        return tapped;
    }

    @Override
    public final void setSelectedState(boolean flag) {
        // Deselecting recycles and clears each loaded thumbnail. They load again only when
        // layoutItems next runs, after a page turn or a change in the owned count.
        if (!flag) {
            for (int index = 0; index < thumbnails.length; ++index) {
                if (thumbnails[index] != null) {
                    thumbnails[index].recycle();
                    thumbnails[index] = null;
                }
            }
        }
    }
}
