/*
 * Draws a panel titled COLOR with a grid of colour tiles, four per row, and lets a tap on a tile
 * reorder the players' colours. buildTiles lays out the header, list area and tiles in absolute
 * coordinates from the width and current position. There are four tiles, or one per
 * GameBoardView.HOME_COLORS entry when AppResources.UNLOCKED is set. hitTest writes
 * AppResources.PlayerSlot.playerIndex, and draw2 highlights the tile whose index equals
 * playerIndex[0].
 */
package com.hk.quaralia.android.games.ludo.selection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class ColorPanel extends BaseWidget {
    /** Path to draw the panel's outline. */
    private Path outlinePath = new Path();
    
    /** Path for the header area. */
    private Path headerPath = new Path();
    
    /** Path for the list area. */
    private Path listPath = new Path();
    
    /** Rect for the header area. */
    private RectF headerRect = null;
    
    /** Rect for the list area. */
    private RectF listRect;
    
    /** Paint object. */
    private Paint paint;
    
    /** Color tiles. */
    private Path tiles[];
    
    /** Bounds of the color tiles. */
    private RectF tileRects[];
    
    /** Color of unselected tiles. */
    private int unselectedColor;
    
    /** Corner radius. */
    private int radius;

    /** RectF for drawing purposes. */
    private RectF tempRect = new RectF();
    
    /** Width of the panel. */
    private int width;
    
    /** Fill color of the header. */
    private int headerColor = 0xff598e96;
    
    private int textColor = 0xffcccccc;
    
    /**
     * Create a ColorPanel object.
     * @param width The panel's intended width
     * @param radius Corner radius
     * @param paint Paint object
     */
    public ColorPanel(int width, int radius, Paint paint) {
        this.paint = paint;
        unselectedColor = 0xff88918c;
        this.radius = radius;
        mode = 4;
        this.width = width;
        // Geometry is built at construction so draw2 and getHeight3 can use it immediately.
        buildTiles();
    }
    
    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#setHighlighted(boolean) */
    @Override
    public void setHighlighted(boolean isHighlighted) {
        
    }
    
    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#draw2(android.graphics.Canvas) */
    @Override
    public void draw2(Canvas c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(headerColor);
        c.drawPath(headerPath, paint);

        // The list area gets the shared wood shader, which is cleared straight after so the later
        // fills use plain colour.
        paint.setShader(AppResources.WoodShader);
        c.drawPath(listPath, paint);
        paint.setShader(null);
        
        paint.setColor(0xffffffff);
        c.drawText("COLOR", 
        headerRect.left + (headerRect.width() / 2.0f), 
        headerRect.top + (headerRect.height() / 2.0f) + Math.abs(paint.ascent() / 2.0f) - 3.0f * AppResources.DENSITY_SCALE, paint);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff000000);
        // One stroke around the combined header and list path draws the panel border.
        c.drawPath(outlinePath, paint);
        
        for(int i = 0; i < tiles.length; ++i) {
            paint.setStyle(Paint.Style.FILL);
            // Orange marks the tile that matches the first player's colour index; all other tiles
            // use the unselected grey.
            paint.setColor(AppResources.PlayerSlot.playerIndex[0] == i ? 0xffe18700 : unselectedColor);
            c.drawPath(tiles[i], paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff444444);
            c.drawPath(tiles[i], paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GameBoardView.HOME_COLORS[i]);
            // The swatch is the tile inset by 10 pixels on every side, so a 70-pixel tile gives a
            // 50-pixel swatch.
            tempRect.top = tileRects[i].top + 10.0f * AppResources.DENSITY_SCALE;
            tempRect.left = tileRects[i].left + 10.0f * AppResources.DENSITY_SCALE;
            tempRect.bottom = tileRects[i].bottom - 10.0f * AppResources.DENSITY_SCALE;
            tempRect.right = tileRects[i].right - 10.0f * AppResources.DENSITY_SCALE;
            c.drawRoundRect(tempRect, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff444444);
            c.drawRoundRect(tempRect, radius, radius, paint);
        }
    }
    
    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#getHeight3() */
    @Override
    public int getHeight3() {
        return (int)(headerRect.height() + listRect.height());
    }
    
    /**
     * Get number of tiles in this ColorPanel.
     * @return Number of tiles
     */
    public int getTileCount() {
        return tiles.length;
    }
    
    /**
     * Build square tiles for color tile panel.
     */
    public void buildTiles() {
        // The tile count sets the number of rows in listRect, tiles.length / 4 with integer
        // division.
        if(AppResources.UNLOCKED) tiles = new Path[GameBoardView.HOME_COLORS.length];
        else tiles = new Path[4];
        tileRects = new RectF[tiles.length];

        headerRect = new RectF();
        headerRect.top = 0;
        headerRect.left = 0;
        headerRect.right = headerRect.left + width;
        headerRect.bottom = headerRect.top + 85.0f * AppResources.DENSITY_SCALE;
        headerPath.reset();
        // Only the top corners are rounded here and only the bottom ones on the list, so the two
        // join into one shape.
        headerPath.addRoundRect(headerRect,
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0},
                Path.Direction.CW);       
        headerPath.close();
        headerPath.offset(this.x, this.y);

        listRect = new RectF();
        listRect.top = headerRect.bottom;
        listRect.left = 0;
        listRect.right = listRect.left + headerRect.width();
        // Each row of four tiles gets 110 density-scaled pixels, so 8 tiles give 220.
        listRect.bottom = listRect.top + ((tiles.length / 4) * 110) * AppResources.DENSITY_SCALE;
        listPath.reset();
        listPath.addRoundRect(listRect,
                new float[]{0, 0, 0, 0, radius, radius, radius, radius},
                Path.Direction.CW);
        listPath.close();
        listPath.offset(this.x, this.y);
        
        outlinePath.reset();
        outlinePath.addPath(headerPath);
        outlinePath.addPath(listPath);
        outlinePath.close();
        
        headerRect.offset(this.x, this.y);
        listRect.offset(this.x, this.y);
        
        // Tiles are 70 pixels square, with a 0.3 * 70 = 21-pixel gap above each row. At scale 1.0
        // in a 400-wide panel, tile 5 (row 1, column 1) has top = listTop + 70 + 42 and left =
        // listLeft + (100 - 70) / 2 + 100 = listLeft + 115.
        int size = (int)(70.0f * AppResources.DENSITY_SCALE);
        for(int i = 0; i < tiles.length; ++i) {
            // listRect was already shifted above, so tile rects and paths come out in absolute
            // coordinates with no separate offset.
            tiles[i] = new Path();
            tileRects[i] = new RectF();
            tileRects[i].top = listRect.top + (i / 4) * size + ((i / 4 + 1) * (size * 0.3f));
            tileRects[i].left = listRect.left + (((listRect.width() / 4.0f) - size) / 2.0f) + (listRect.width() / 4.0f) * (i % 4);
            tileRects[i].right = tileRects[i].left + size;
            tileRects[i].bottom = tileRects[i].top + size;
            tiles[i].addRoundRect(tileRects[i],
                    new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
                    Path.Direction.CW);
            tiles[i].close();
        }
    }
    
    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#moveTo(int, int) */
    @Override
    public void moveTo(int x, int y) {
        // All rects and paths, every tile included, hold absolute coordinates, so each one is
        // shifted by the same delta.
        int xDelta = x - this.x;
        int yDelta = y - this.y;
        
        headerRect.offset(xDelta, yDelta);
        listRect.offset(xDelta, yDelta);
        headerPath.offset(xDelta, yDelta);
        listPath.offset(xDelta, yDelta);
        outlinePath.offset(xDelta, yDelta);
        for(int i = 0; i < tiles.length; ++i) {
            tiles[i].offset(xDelta, yDelta);
            tileRects[i].offset(xDelta, yDelta);
        }
        this.x = x;
        this.y = y;
    }
    
    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#setTouchPoint(int, int) */
    @Override
    public void setTouchPoint(int x, int y) {
        // The touch start is stored only while enabled; hitTest checks tiles against it.
        if(enabled) {
            this.touchX = x;
            this.touchY = y;
        }
    }
    
    /**
     * Select the color order of the tile in which a touch started and ended.
     * @return true if a tile was hit
     */
    public boolean hitTest(int x, int y) {
        if(!enabled) return false;
        int hit = -1;
        for(int i = 0; i < tileRects.length; ++i) {
            // The first tile containing both the start point and the end point wins.
            if(tileRects[i].contains(touchX, touchY) && tileRects[i].contains(x, y)) {
                hit = i;
                break;
            }
        }
        if(hit != -1) {
            // Fills playerIndex by rotating within the hit tile's row. A hit on tile 6 gives row
            // 1, column 2 and the indices 6, 7, 4, 5, so playerIndex[0] is the tapped tile, which
            // draw2 then highlights.
            int row = hit / 4;
            int column = hit % 4;
            for(int i = 0; i < 4; ++i) {
                AppResources.PlayerSlot.playerIndex[i] = ((column + i) % 4) + (row * 4);
            }
            return true;
        }
        return false;
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#setSelectedState(boolean) */
    @Override
    public void setSelectedState(boolean isSelected) {

    }
}
