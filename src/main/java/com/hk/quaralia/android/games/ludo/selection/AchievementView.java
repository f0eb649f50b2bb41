/*
 * Draws a scrolling list of owned achievement groups below a fixed header, each row showing an
 * icon, a name and a wrapped description. setHighlighted(true) builds the text layouts, a shared
 * row background shader and the header and list geometry in absolute coordinates.
 * setHighlighted(false) frees the loaders, layouts and background bitmap. draw2 starts an
 * ImageLoader thread for each visible unlocked achievement and keeps at most cacheSize of them,
 * evicting from whichever end of the index range lies farther from the new row; until a loader
 * finishes, its row gets the plain wood background and no icon. moveTo shifts every rect and path
 * together, and setSize sizes the cache from the visible height.
 */
package com.hk.quaralia.android.games.ludo.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class AchievementView extends BaseWidget {

    /** Path to draw the area's outline. */
    private Path outlinePath = new Path();
    
    /** Path for the header area. */
    private Path headerPath = new Path();
    
    /** Path for the list area. */
    private Path listPath = new Path();
    
    /** Rect for the header area. */
    private RectF headerRect;
    
    /** Rect for the list area. */
    private RectF listRect;
    
    /** Number of cached images until old images are fushed. */
    private int cacheSize = 12;
    
    /** Hash table of image loaders, keyed by achievement object. */
    private Hashtable bitmapCache = new Hashtable();
    
    /** Order of cached images, guides cache flushing. */
    private Vector cacheOrder = new Vector();
    
    /** Paint object. */
    private Paint paint;
    
    /** Corner radius. */
    private int radius;
    
    /** Rect for list items. */
    private RectF itemRect = new RectF();
    
    /** Paint object for text. */
    private TextPaint textPaint;
    
    /** List of StaticLayout objects; one per list item. */
    private Vector textLayouts = new Vector();
    
    /** Number of list items. */
    private int itemCount;
    
    /** Context in which to load settings and resources. */
    Context context;
    
    /** Fill color of the header. */
    private int headerColor = 0xff598e96;
    
    /** Fill color of the list items. */
    private int itemColor = 0xffcccccc;
    
    /** Height of an item (in pixels). */
    private int itemHeight;
    
    /** Padding of list items (in pixels). */
    private int itemPadding;
    
    /** A placeholder image for locked achievements. */
    private Bitmap placeholderBitmap;
    
    /** The background image for items, loaded as a shader. */
    private BitmapShader backgroundShader;
    
    /** The actual background image for items. */
    private Bitmap backgroundBitmap;
    
    /**
     * Create an AchievementView object.
     * @param context Context in which to load settings and resources
     * @param width Widget width
     * @param radius Corner radius
     * @param paint Paint object
     * @param textPaint TextPaint object
     */
    public AchievementView(Context context, int width, int radius, Paint paint, TextPaint textPaint) {
        this.paint = paint;
        this.context = context;
        this.mode = 1;
        this.radius = radius;
        this.textPaint = textPaint;
        // Item count is captured here. setHighlighted rebuilds the header and list geometry
        // whenever the number of owned groups changes.
        this.itemCount = AchievementTracker.ownedGroups.size();
        itemHeight = (int)(150.0f * AppResources.DENSITY_SCALE);
        itemPadding = (int)(10.0f * AppResources.DENSITY_SCALE);
        // itemRect starts at the origin and is moved to each row's position in draw2. Its height
        // subtracts padding on both sides: at scale 1.0 that is 150 - 2*10 = 130, so consecutive
        // rows are 20 pixels apart.
        itemRect.top = 0;
        itemRect.left = 0;
        itemRect.right = itemRect.left + width;
        itemRect.bottom = itemRect.top + itemHeight - itemPadding * 2;
        
        // The placeholder is the icon for rows whose achievement is not unlocked;
        // setSelectedState(false) recycles it.
        if(placeholderBitmap == null) placeholderBitmap = AppResources.loadBitmap(this.context, "system/", 9, 0xff888888, 0.8f * AppResources.DENSITY_SCALE);
        // Building layouts, background and geometry here lets draw2 and getHeight3 run right after
        // construction.
        setHighlighted(true);
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#setHighlighted(boolean) */
    @Override
    public synchronized void setHighlighted(boolean isHighlighted) {
        // Layouts are rebuilt only when their count differs from the owned groups. draw2 reads
        // textLayouts with the same index, so both lists must stay the same length.
        if(isHighlighted && textLayouts.size() != AchievementTracker.ownedGroups.size()) {
            textLayouts.clear();
            for(int i = 0; i < AchievementTracker.ownedGroups.size(); ++i) {
                Achievement achievement = (Achievement)AchievementTracker.byId.get(AchievementTracker.ownedGroups.elementAt(i));
                // The wrap width leaves out the square icon column, itemHeight wide, plus a
                // 10-pixel margin, which matches where draw2 places the text.
                textLayouts.add(new StaticLayout(
                        achievement.message,
                        textPaint, 
                        (int)(itemRect.width() - itemHeight - 10.0f * AppResources.DENSITY_SCALE), 
                        Layout.Alignment.ALIGN_NORMAL, 
                        1.0f, 
                        0.0f, 
                        false));
            }
        }
        
        if(isHighlighted) {
            Bitmap img = null;
            // The asset is reloaded on every highlight. If it is missing or cannot be decoded,
            // backgroundShader keeps its previous value, and draw2 uses the wood shader when it is
            // null.
            try (InputStream in = context.getAssets().open("images/achievement_item_bg.png")) {
                img = BitmapFactory.decodeStream(in);
            } catch(IOException ex) {
                img = null;
            }
            if(img != null) {
                backgroundBitmap = Bitmap.createBitmap((int)itemRect.width(), itemHeight, Bitmap.Config.RGB_565);
                AppResources.BoardSrcRect.top = AppResources.BoardSrcRect.left = 0;
                AppResources.BoardSrcRect.right = backgroundBitmap.getWidth();
                AppResources.BoardSrcRect.bottom = backgroundBitmap.getHeight();
                // Crops a full-width band of the asset that has the row's aspect ratio and is
                // centred vertically. For a 600x600 asset and a 300x150 row, scale is 2, so asset
                // rows 150 to 450 are drawn into the row bitmap. Here BoardRect serves as the
                // source rect and BoardSrcRect as the destination.
                float scale = (float)img.getWidth() / (float)backgroundBitmap.getWidth();
                AppResources.BoardRect.left = 0;
                AppResources.BoardRect.right = img.getWidth();
                AppResources.BoardRect.top = (int)(img.getHeight() - (backgroundBitmap.getHeight() * scale)) / 2;
                AppResources.BoardRect.bottom = AppResources.BoardRect.top + (int)(backgroundBitmap.getHeight() * scale);
                Canvas canvas = new Canvas(backgroundBitmap);
                canvas.drawBitmap(img, AppResources.BoardRect, AppResources.BoardSrcRect, null);
                // The decoded asset is only needed for this copy, so it is recycled straight away.
                img.recycle();
                // Lays translucent white over the copy to lighten it slightly.
                canvas.drawColor(0x20FFFFFF);
                // The bitmap is exactly one row in size and the shader is anchored at canvas 0,0,
                // which is why draw2 translates the canvas before filling a row with it.
                backgroundShader = new BitmapShader(
                        backgroundBitmap, 
                        android.graphics.Shader.TileMode.CLAMP,
                        android.graphics.Shader.TileMode.CLAMP);
            }
            
            // Geometry is rebuilt only on the first call or when the number of owned groups has
            // changed, so repeated highlights keep the existing offsets.
            if(headerRect == null || itemCount != AchievementTracker.ownedGroups.size()) {
                itemCount = AchievementTracker.ownedGroups.size();
                if(headerRect == null) headerRect = new RectF();
                headerRect.top = 0;
                headerRect.left = 0;
                headerRect.right = headerRect.left + itemRect.width();
                headerRect.bottom = headerRect.top + 85.0f * AppResources.DENSITY_SCALE;
                // Paths are built at the origin and then shifted by the widget position. The rects
                // are shifted last, after the paths were built from them, so both end up in
                // absolute coordinates.
                headerPath.reset();
                headerPath.addRoundRect(headerRect,
                        new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
                        Path.Direction.CW);       
                headerPath.close();
                headerPath.offset(this.x, this.y);

                if(listRect == null) listRect = new RectF();
                listRect.top = headerRect.bottom;
                listRect.left = 0;
                listRect.right = listRect.left + headerRect.width();
                // One itemHeight per group: for example, 5 groups at 150 pixels give a 750-pixel
                // list.
                listRect.bottom = listRect.top + (itemCount * itemHeight);
                listPath.reset();
                // Only the bottom-corner radii are set, so the list meets the header along a
                // straight edge.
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
            }
        } else if(!isHighlighted) {
            // Walks from the end so removals from cacheOrder do not shift the entries still to
            // visit. Each loader either recycles its bitmap or is marked cancelled, so its thread
            // drops the result.
            for(int i = cacheOrder.size() - 1; i >= 0; --i) {
                ((ImageLoader)bitmapCache.remove(cacheOrder.remove(i))).release();
            }
            bitmapCache.clear();
            textLayouts.clear();
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#draw2(android.graphics.Canvas) */
    @Override
    public synchronized void draw2(Canvas c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(headerColor);
        c.drawPath(headerPath, paint);

        paint.setColor(itemColor);
        paint.setColor(0xffffffff);
        // The title's x is the header centre, which relies on the CENTER alignment set again at
        // the end of this method. Half the ascent, less a 5-pixel lift, roughly centres it
        // vertically.
        c.drawText("ACHIEVEMENTS", 
        headerRect.left + (headerRect.width() / 2.0f), 
        headerRect.top + (headerRect.height() / 2.0f) + Math.abs(paint.ascent() / 2.0f) - 5.0f * AppResources.DENSITY_SCALE, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff000000);
        c.drawPath(headerPath, paint);

        // y tracks each row's top. It advances by itemHeight for every row, skipped ones included,
        // so positions stay in step with the index.
        int y = (int)listRect.top + itemPadding;
        paint.setTextAlign(Paint.Align.LEFT);

        for(int i = 0; i < AchievementTracker.ownedGroups.size(); ++i) {
            // Rows below offsetY end the loop and rows wholly above 0 are skipped, so drawing and
            // image loads stay within the visible range.
            if(y > offsetY) break;
            if(y + itemHeight < 0) {
                y += itemHeight;
                continue;
            }

            // Load item image
            Achievement achievement = (Achievement)AchievementTracker.byId.get(
                    AchievementTracker.ownedGroups.elementAt(i));
            ImageLoader loader = (ImageLoader)bitmapCache.get(achievement);
            // A loader is created only for unlocked achievements not already cached; locked ones
            // get the placeholder and no loader. The thread starts at once, and getBitmap returns
            // null until it finishes.
            if(loader == null && AchievementTracker.isUnlocked(achievement.trophyId * 16 + 16 - 1)) {
                loader = new ImageLoader(this, achievement, i);
                loader.start();
                // When the cache is full, the entry at the far end from the new row is evicted.
                // With cached indices 5..16, a new index 17 drops 5, and a new index 4 (scrolling
                // up) drops 16.
                if(cacheOrder.size() >= cacheSize) {
                    if(loader.getIndex() < ((ImageLoader)bitmapCache.get(cacheOrder.firstElement())).getIndex()) {
                        ((ImageLoader)bitmapCache.remove(cacheOrder.remove(cacheOrder.size() - 1))).release();
                    } else {
                        ((ImageLoader)bitmapCache.remove(cacheOrder.remove(0))).release();
                    }
                }
                // Appending after a lower last index and otherwise inserting at the front keeps
                // cacheOrder ascending, which the eviction check above relies on.
                if(cacheOrder.size() == 0 || loader.getIndex() > ((ImageLoader)bitmapCache.get(cacheOrder.lastElement())).getIndex()) {
                    cacheOrder.add(achievement);
                } else {
                    cacheOrder.insertElementAt(achievement, 0);
                }
                bitmapCache.put(achievement, loader);
            }
            // The icon is null while its loader is still running, the loaded bitmap once it is
            // done, or the placeholder for locked rows.
            Bitmap itemImage = (loader != null ? loader.getBitmap() : placeholderBitmap);

            // Item background
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(itemColor);

            // Rows without a finished icon, or with no background shader, get the wood fill
            // directly at their list position.
            if(itemImage == null || itemImage == placeholderBitmap || backgroundShader == null) {
                itemRect.offsetTo(listRect.left, y + itemPadding);
                paint.setShader(AppResources.WoodShader);
                c.drawRoundRect(itemRect, radius, radius, paint);
                paint.setShader(null);
            } else {
                // The shader is anchored at 0,0, so the rect is drawn at the origin of a
                // translated canvas. It is then moved back to the row position, where the outline
                // at the end of the loop uses it.
                itemRect.offsetTo(0, 0);
                c.save();
                c.translate(listRect.left, y + itemPadding);
                paint.setShader(backgroundShader);
                c.drawRoundRect(itemRect, radius, radius, paint);
                paint.setShader(null);
                c.restore();
                itemRect.offsetTo(listRect.left, y + itemPadding);
            }

            // Icon image
            if(itemImage != null) c.drawBitmap(
                    itemImage,
                    listRect.left + (itemHeight - itemImage.getWidth()) / 2,
                    y + ((itemHeight - itemImage.getHeight()) / 2),
                    null);

            // Achievement name
            textPaint.setStrokeWidth(3.0f * AppResources.DENSITY_SCALE);
            // Only rows with a loaded icon get a black stroke under the name, which outlines it.
            // The fill on top is white when unlocked and grey otherwise.
            if(itemImage != null && itemImage != placeholderBitmap) {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(0xff000000);
                c.drawText(achievement.label, listRect.left + itemHeight, y + 50.0f * AppResources.DENSITY_SCALE, textPaint);
            }
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(AchievementTracker.isUnlocked(achievement.trophyId * 16 + 16 - 1) ? 0xffffffff : 0xff888888);
            c.drawText(achievement.label, listRect.left + itemHeight, y + 50.0f * AppResources.DENSITY_SCALE, textPaint);

            // Achievement description
            c.save();

            // Moves to the text column and centres the layout in the space below the first 40
            // pixels. With itemHeight 150 and a 50-pixel layout, the text top lands at y + 40 +
            // (150 - 40 - 50) / 2 = y + 70.
            c.translate(listRect.left + itemHeight, y + 40.0f * AppResources.DENSITY_SCALE +
                    ((itemHeight - 40.0f * AppResources.DENSITY_SCALE - ((StaticLayout)textLayouts.elementAt(i)).getHeight()) / 2.0f));
            if(itemImage != null && itemImage != placeholderBitmap) {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(0xff000000);
                ((StaticLayout)textLayouts.elementAt(i)).draw(c);
            }
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(AchievementTracker.isUnlocked(achievement.trophyId * 16 + 16 - 1) ? 0xffffffff : 0xff888888);
            ((StaticLayout)textLayouts.elementAt(i)).draw(c);
            c.restore();

            // The outline uses itemRect, which both background branches leave at the row position.
            paint.setColor(0xff000000);
            paint.setStyle(Paint.Style.STROKE);
            c.drawRoundRect(itemRect, radius, radius, paint);

            y += itemHeight;
        }
        // Restores the alignment that the header title expects on the next frame.
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setAlpha(0xff);
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#getHeight3() */
    @Override
    public int getHeight3() {
        // Needs setHighlighted(true) to have created both rects.
        return (int)(headerRect.height() + listRect.height());
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#moveTo(int, int) */
    @Override
    public void moveTo(int x, int y) {
        // The rects and paths hold absolute coordinates, so all five are shifted by the same delta
        // before the new position is stored.
        int xDelta = x - this.x;
        int yDelta = y - this.y;

        headerRect.offset(xDelta, yDelta);
        listRect.offset(xDelta, yDelta);
        headerPath.offset(xDelta, yDelta);
        listPath.offset(xDelta, yDelta);
        outlinePath.offset(xDelta, yDelta);
        this.x = x;
        this.y = y;
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#setTouchPoint(int, int) */
    @Override
    public void setTouchPoint(int x, int y) {
        // The touch start is only recorded while enabled; hitTest compares against it.
        if(enabled) {
            this.touchX = x;
            this.touchY = y;
        }
    }

    /**
     * Check whether a touch started and ended inside the list area.
     * @return true if both points lie in the list area
     */
    public boolean hitTest(int x, int y) {
        // Both the recorded start point and the given end point must lie in the list area.
        return enabled && listRect.contains(touchX, touchY) && listRect.contains(x, y);
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#setSize(int, int) */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The cache holds the visible rows plus two: a height of 600 with itemHeight 150 gives
        // 600/150 + 2 = 6 loaders.
        cacheSize = (height / itemHeight) + 2;

        AppResources.logDebug();
    }

    /** @see com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget#setSelectedState(boolean) */
    @Override
    public void setSelectedState(boolean isSelected) {
        // Deselecting recycles the placeholder, which in this class is loaded only by the
        // constructor.
        if(!isSelected) {
            placeholderBitmap.recycle();
            placeholderBitmap = null;
        }
    }
}
