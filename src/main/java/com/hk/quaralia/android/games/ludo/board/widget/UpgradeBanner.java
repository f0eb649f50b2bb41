/*
 * Draws the upgrade card: three icons in a row inside a kind-2 CardFrame, a fixed multi-line
 * description laid out with StaticLayout, the caption (ShopPanel passes the price) in the footer
 * and the subtitle in the header. The constructor sizes the frame from that text and loads the
 * icons; markNeedsReload makes draw load them again, and release recycles them. Coordinates are
 * absolute, so contains and getBottom translate through x and y.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.util.AppResources;

public final class UpgradeBanner implements LudoWidget {
    private int x;
    private int y;

    private CardFrame frame;

    private String title;

    /**
     * The three icons; null after release, and draw falls back to plain text when the first is
     * null.
     */
    private Bitmap[] bitmaps = new Bitmap[3];
    private String caption, subtitle, description;
    private StaticLayout captionLayout, descriptionLayout;
    private float scale = 1f;

    private boolean dirty;

    private TextPaint textPaint;
    private Paint paint;
    private Context context;

    private boolean visible = true;
    /**
     * Widest description line measured unwrapped, used to centre the text block.
     */
    private int maxLineWidth = 0;
    private float textSize;
    /**
     * Height of the icon row; static, so all instances share it.
     */
    private static float bannerHeight = 100 * AppResources.DENSITY_SCALE;

    public UpgradeBanner(Context context, int width, float radius, String title, String subtitle, String description, String caption, Paint paint,
            TextPaint textPaint) {
        super();
        this.context = context;

        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.caption = caption;

        this.textPaint = textPaint;
        this.paint = paint;
        this.textSize = textPaint.getTextSize();

        int needWidth = (int) (textPaint.measureText(caption) + 20 * AppResources.DENSITY_SCALE);

        captionLayout = new StaticLayout(caption, textPaint, needWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 20 * AppResources.DENSITY_SCALE, false);

        // This three-line text is what descriptionLayout wraps and what the fallback branch of
        // draw prints.
        this.description = "I. Chances to get “+2” smack bonus.\nII. Option to change individual token.\nIII. 4 additional pastel colors.";

        // Wrapped to the card width minus 30dp, with 1.2 line spacing and 1px extra.
        descriptionLayout = new StaticLayout(this.description, textPaint, (int) (width - 30 * AppResources.DENSITY_SCALE), Layout.Alignment.ALIGN_NORMAL, 1.2f, 1,
                false);

        // Lines are measured unwrapped. Draw centres the block using the smaller of this width and
        // the layout width: with width 500 the layout is 470, so a 400px longest line starts 50px
        // in.
        String[] lines = this.description.split("\\n");

        for (int i = 0; i < lines.length; i++) {
            int lineWidth = (int) textPaint.measureText(lines[i]);
            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
        }

        // Example at scale 1: a description 90px tall gives body 190 and a frame height of 40 +
        // 190 = 230.
        float bodyHeight = bannerHeight + descriptionLayout.getHeight();

        float totalHeight = 40 * AppResources.DENSITY_SCALE + bodyHeight;

        frame = new CardFrame(width, 2, totalHeight, radius * 1.5f, paint);

        loadBitmaps();
    }

    /**
     * Releases first so earlier icons are recycled, then loads images 13 to 15 tinted with the
     * first player's home colour at 0.8 times density.
     */
    private void loadBitmaps() {
        release();
        bitmaps[0] = AppResources.loadBitmap(context, "system/", 13, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]],
                AppResources.DENSITY_SCALE * 0.8f);
        bitmaps[1] = AppResources.loadBitmap(context, "system/", 14, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]],
                AppResources.DENSITY_SCALE * 0.8f);
        bitmaps[2] = AppResources.loadBitmap(context, "system/", 15, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]],
                AppResources.DENSITY_SCALE * 0.8f);
    }

    @Override
    public final void draw(Canvas canvas) {

        // Set by markNeedsReload, so the icons are rebuilt on the drawing pass.
        if (dirty) {
            loadBitmaps();
            dirty = false;
        }

        canvas.save();
        canvas.translate(x, y);
        frame.draw(canvas);
        canvas.restore();

        if (bitmaps[0] != null) {
            // Three icons plus two 20dp gaps, centred: icons 80px wide give 280, so on a 500px
            // frame the row starts at x + 110.
            int bannerWidth = bitmaps[0].getWidth() + (int) (20 * AppResources.DENSITY_SCALE) + bitmaps[1].getWidth() + (int) (20 * AppResources.DENSITY_SCALE)
                    + bitmaps[2].getWidth();
            int left = x + (frame.getWidth() - bannerWidth) / 2;
            for (int i = 0; i < bitmaps.length; i++) {
                canvas.drawBitmap(
                        bitmaps[i],
                        left,
                        y + frame.getHeaderHeight() + 10 * AppResources.DENSITY_SCALE + (bannerHeight - bitmaps[i].getHeight()) / 2, null);
                left += bitmaps[i].getWidth() + (int) (20 * AppResources.DENSITY_SCALE);
            }

            textPaint.setColor(Color.WHITE);
            canvas.save();
            canvas.translate(x + (frame.getWidth() - Math.min(maxLineWidth, descriptionLayout.getWidth())) / 2, y + frame.getHeaderHeight() + bannerHeight
                    + 20 * AppResources.DENSITY_SCALE);
            descriptionLayout.draw(canvas);
            canvas.restore();

            // textPaint is shared with the panel's other widgets, so its size is restored after
            // the enlarged caption and its alignment reset to LEFT at the end.
            float textSize = textPaint.getTextSize();

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize * 1.1f);
            canvas.drawText(caption, x + frame.getWidth() / 2, y + frame.getHeaderHeight() + frame.getBodyHeight() + frame.getFooterHeight() / 2
                    + 10 * AppResources.DENSITY_SCALE, textPaint);

            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.BLACK);
            canvas.drawText(subtitle, x + frame.getWidth() / 2, y + frame.getHeaderHeight() / 2 + 10 * AppResources.DENSITY_SCALE, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);

        } else {

            // Without icons only the description is drawn, on one line centred in the body.
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.DKGRAY);
            canvas.drawText(description, x + frame.getWidth() / 2, y + frame.getHeaderHeight() + frame.getBodyHeight() / 2 + 15 * AppResources.DENSITY_SCALE,
                    textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);

        }
    }

    @Override
    public void release() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }

    @Override
    public int getHeight() {
        return frame.getHeight();
    }

    @Override
    public int getWidth() {
        return frame.getWidth();
    }

    @Override
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean contains(int x2, int y2) {
        return frame.contains(x2 - x, y2 - y);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getBottom() {
        return y + frame.getHeight();
    }

    @Override
    public void markNeedsReload() {
        this.dirty = true;
    }

    @Override
    public int getKind() {
        return frame.getKind();
    }

    public CardFrame getFrame() {
        return frame;
    }
}
