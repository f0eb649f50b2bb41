/*
 * A scrolling list widget that draws a header, an optional shop banner and one preview row for
 * each owned theme group, and turns taps into a chosen theme id. refreshThemeList builds themeIds
 * from AchievementTracker's owned and closed groups. draw2 and handleTap walk that list with the
 * same layout arithmetic: the header height, then the banner if shown, then rowSpacing plus
 * itemHeight per row, stopping at rows that start past offsetY. Previews come from
 * ThemeThumbnailThread loaders pooled in previewLoaders and loaderOrder, capped by the
 * visibleRowCount that setSize computes, and created only while needsRedraw is true.
 * setHighlighted(false) recycles every loader, and setHighlighted(true) rebuilds the list.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import static com.hk.quaralia.android.games.ludo.util.AppResources.DENSITY_SCALE;
import static com.hk.quaralia.android.games.ludo.util.AppResources.typeface;
import static com.hk.quaralia.android.games.ludo.util.AppResources.hitRect;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.board.widget.MessageBubble;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.model.Settings2;

import java.util.Hashtable;
import java.util.Vector;

public final class ThemePicker extends BaseWidget {
    private static final int previewWidth = (int) (100f * DENSITY_SCALE);
    /**
     * Vertical gap placed before the banner and before every theme row, in both drawing and hit
     * testing.
     */
    private static final int rowSpacing = (int) (50f * DENSITY_SCALE);
    private int contentBottom;
    /**
     * Current theme group as stored by setSelectedThemeId. It is moved to the front of the open
     * themes and compared against trophyId to exempt the current theme from the lock prompts.
     */
    int selectedThemeId;
    Dialog ratingDialog;
    Dialog lockedDialog;
    private Path framePath;
    private Path headerPath;
    /**
     * Upper bound on pooled preview loaders, set by setSize. It stays 0 until setSize runs.
     */
    private int visibleRowCount;
    /**
     * Maps each Achievement to the loader that renders its preview; the keys are the same
     * Achievement objects that loaderOrder holds.
     */
    Hashtable previewLoaders;
    /**
     * Achievement keys of the pooled loaders, kept sorted by ascending row index so that the
     * lowest and highest rows sit at the two ends for eviction.
     */
    Vector loaderOrder;
    private Rect itemRect;
    Path previewPath;
    private int selectedId;
    private Vector themeIds;
    private MessageBubble shopBanner;
    private int headerColor;
    private int borderColor;
    private Paint paint;
    private int pressedIndex;
    Context context;
    int radius;
    private TextPaint textPaint;
    RectF frameRect;
    /**
     * Static scratch rectangle that is refilled for each row during draw2, so no rectangle is
     * allocated per row per frame.
     */
    private static final RectF BoardRect = new RectF();
    private TextPaint titlePaint;
    int itemHeight;

    public ThemePicker(Context context, int width, int radius, Paint paint, TextPaint textPaint) {
        this.framePath = new Path();
        this.headerPath = null;
        this.visibleRowCount = 0;
        this.previewLoaders = new Hashtable();
        this.loaderOrder = new Vector();
        this.itemRect = new Rect();
        this.previewPath = null;
        this.selectedId = -1;
        this.themeIds = new Vector();
        this.shopBanner = null;
        this.headerColor = -10908010;
        this.borderColor = -3355444;
        this.paint = paint;
        this.pressedIndex = -1;
        this.context = context;
        this.mode = 6;
        this.radius = radius;
        this.textPaint = textPaint;
        this.frameRect = new RectF();
        this.frameRect.top = 0f;
        this.frameRect.left = 0f;
        this.frameRect.right = this.frameRect.left + width;
        this.frameRect.bottom = this.frameRect.top + 85.0f * DENSITY_SCALE;
        // The radii array holds one x,y pair per corner, so this frame path rounds all four
        // corners.
        this.framePath.addRoundRect(this.frameRect, new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, Path.Direction.CW);
        this.framePath.close();
        this.titlePaint = new TextPaint();
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setStrokeWidth(paint.getStrokeWidth());
        this.titlePaint.setTextSize(36.0f * DENSITY_SCALE);
        this.titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        this.titlePaint.setTextSize(28.0f * DENSITY_SCALE);
        // Shifting the frame to the widget's current position lets moveTo move it later by deltas
        // alone.
        this.framePath.offset(this.x, this.y);
        this.frameRect.offset(this.x, this.y);
        this.itemHeight = (int) (180f * DENSITY_SCALE);
        this.itemRect.top = 0;
        this.itemRect.left = 0;
        this.itemRect.right = (int) this.frameRect.width();
        this.itemRect.bottom = this.itemHeight;
        this.headerPath = new Path();
        RectF headerBounds = new RectF();
        headerBounds.top = 0f;
        headerBounds.left = 0f;
        headerBounds.right = this.frameRect.width();
        headerBounds.bottom = headerBounds.top + 85.0f * DENSITY_SCALE;
        // Only the first two x,y pairs (top-left and top-right) are non-zero, so the header is
        // rounded on top and square at the bottom.
        this.headerPath.addRoundRect(headerBounds, new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f}, Path.Direction.CW);
        this.headerPath.close();
        // Filling themeIds here means getHeight3 and draw2 see a valid list right after
        // construction.
        this.refreshThemeList();
    }

    // Open themes first with the current theme at the front, closed themes last.
    private void refreshThemeList() {
        // i is still 0 when the current theme is reinserted, so it lands at index 0, ahead of the
        // other open themes.
        int i = 0;
        this.themeIds.clear();
        for (int j = 0; j < AchievementTracker.ownedGroups.size(); ++j) {
            if (!AchievementTracker.closedGroups.contains(AchievementTracker.byId.get(AchievementTracker.ownedGroups.elementAt(j)))) {
                this.themeIds.add((Integer) AchievementTracker.ownedGroups.elementAt(j));
            }
        }
        // The cast to Object makes Vector choose remove(Object), which removes by value, not
        // remove(int), which removes by index. A current theme that is closed is not in the list
        // yet, so it stays in its place among the closed ones.
        if (this.themeIds.remove((Object) this.selectedThemeId)) {
            this.themeIds.insertElementAt(Integer.valueOf(this.selectedThemeId), i);
        }
        // The second pass appends closed groups in owned order, so closed themes always follow
        // every open theme.
        for (i = 0; i < AchievementTracker.ownedGroups.size(); ++i) {
            if (AchievementTracker.closedGroups.contains(AchievementTracker.byId.get(AchievementTracker.ownedGroups.elementAt(i)))) {
                this.themeIds.add((Integer) AchievementTracker.ownedGroups.elementAt(i));
            }
        }
        // The banner appears once every owned group is closed. It is built once and kept
        // across refreshes, and dropped when an open theme exists.
        if (AchievementTracker.closedGroups.size() >= AchievementTracker.ownedGroups.size()) {
            if (this.shopBanner == null) {
                this.shopBanner = new MessageBubble(this.context, "You have completed all available themes, new themes can be purchased at the shop.\nTap here to visit the shop.", (int) this.frameRect.width(), this.radius, this.paint, this.textPaint);
            }
        } else {
            this.shopBanner = null;
        }
    }

    @Override
    public final void setHighlighted(boolean flag) {
        int i;
        if (!flag) {
            ThemeThumbnailThread loader;
            // Walking backwards removes each key from the end of loaderOrder, recycles the loader
            // mapped to it and leaves loaderOrder empty.
            for (i = this.loaderOrder.size() - 1; i >= 0; --i) {
                loader = (ThemeThumbnailThread) this.previewLoaders.remove(this.loaderOrder.remove(i));
                loader.recycle();
            }
            // The clear drops any table entry that had no key in loaderOrder.
            this.previewLoaders.clear();
        } else {
            this.refreshThemeList();
            // With needsRedraw false, draw2 creates no new loaders until something sets it again.
            this.needsRedraw = false;
        }
    }

    public final void setSelectedThemeId(int themeId) {
        // Integer division truncates toward zero before abs: 37 gives 2, and -37 gives -2 and then
        // 2.
        this.selectedThemeId = Math.abs(themeId / 16);
    }

    @Override
    public final void draw2(Canvas canvas) {
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.headerColor);
        canvas.drawPath(this.framePath, this.paint);
        this.paint.setColor(-1);
        // The title is centred horizontally in the header, with its baseline at the header's
        // middle plus half the paint ascent, raised by 5 dp.
        canvas.drawText("SELECT THEME", this.frameRect.left + this.frameRect.width() / 2.0f, this.frameRect.top + this.frameRect.height() / 2.0f + Math.abs(this.paint.ascent() / 2.0f) - 5.0f * DENSITY_SCALE, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(-16777216);
        canvas.drawPath(this.framePath, this.paint);
        // offset tracks the top of the next element in canvas coordinates and starts just below
        // the header.
        int offset = this.y + (int) this.frameRect.height();
        if (this.shopBanner != null) {
            offset += rowSpacing;
            this.shopBanner.setPosition((int) this.frameRect.left, offset);
            this.shopBanner.draw(canvas);
            offset += this.shopBanner.getHeight();
        }
        Vector ids = this.themeIds;
        for (int themeIndex = 0; themeIndex < ids.size(); ++themeIndex) {
            offset += rowSpacing;
            // Rows that end above 0 are skipped without drawing, but offset still advances past
            // them so later rows keep their positions.
            if (this.itemHeight + offset >= 0) {
                Achievement achievement = (Achievement) AchievementTracker.byId.get(ids.elementAt(themeIndex));
                ThemeThumbnailThread loader = (ThemeThumbnailThread) this.previewLoaders.get(achievement);
                // A row that has no loader gets a new one, tagged with its row index, but only
                // while needsRedraw is set.
                if (loader == null && this.needsRedraw) {
                    loader = new ThemeThumbnailThread(this, achievement, new Paint(this.paint), themeIndex);
                    // Take over the bitmap of the loader at the far end of the list.
                    if (this.loaderOrder.size() >= this.visibleRowCount) {
                        // When the pool is full, the loader at the end farther from the new row is
                        // evicted. If the new row lies after the last pooled row, the front
                        // (lowest index) goes; otherwise the back goes. Example: pooled rows
                        // [3,4,5,6] with new row 7 evict 3, and new row 2 evicts 6.
                        ThemeThumbnailThread replaced = loader.getIndex() > ((ThemeThumbnailThread) this.previewLoaders.get(this.loaderOrder.lastElement())).getIndex() ?
                            (ThemeThumbnailThread) this.previewLoaders.remove(this.loaderOrder.remove(0)) :
                            (ThemeThumbnailThread) this.previewLoaders.remove(this.loaderOrder.remove(this.loaderOrder.size() - 1));
                        // The evicted loader's bitmap is handed to the new loader, so the pool's
                        // bitmaps are reused instead of allocated again.
                        loader.setBitmap(replaced.getBitmap());
                    }
                    loader.start();
                    // Keep loaderOrder sorted by row index.
                    if (this.loaderOrder.size() != 0 && loader.getIndex() <= ((ThemeThumbnailThread) this.previewLoaders.get(this.loaderOrder.lastElement())).getIndex()) {
                        int insertPos;
                        // The empty loop only advances insertPos to the first pooled row whose
                        // index exceeds the new one. Example: rows [2,3,5] with new row 4 stop at
                        // position 2, giving [2,3,4,5].
                        for (insertPos = 0; insertPos < this.loaderOrder.size() && loader.getIndex() >= ((ThemeThumbnailThread) this.previewLoaders.get(this.loaderOrder.elementAt(insertPos))).getIndex(); ++insertPos) {
                        }
                        this.loaderOrder.insertElementAt(achievement, insertPos);
                    } else {
                        this.loaderOrder.add(achievement);
                    }
                    this.previewLoaders.put(achievement, loader);
                }
                // Once a row's top passes offsetY, the loop ends after one fadeIn call on that
                // row's loader. Later rows are neither drawn nor given loaders, and contentBottom
                // stays at this row's top.
                if (offset > this.offsetY) {
                    if (loader != null) {
                        loader.fadeIn();
                    }
                    break;
                }
                // BoardRect is the row's on-screen box: full frame width and itemHeight tall,
                // starting at offset.
                BoardRect.left = this.frameRect.left;
                BoardRect.top = offset;
                BoardRect.right = BoardRect.left + (int) this.frameRect.width();
                BoardRect.bottom = BoardRect.top + this.itemHeight;
                if (loader != null && loader.getShader() != null) {
                    this.paint.setStyle(Paint.Style.FILL);
                    int alpha = loader.fadeIn();
                    // While the preview is still fading in, a backdrop is drawn first so the row
                    // never shows through as empty.
                    if (alpha < 255) {
                        this.paint.setColor(1073741824);
                        canvas.drawRoundRect(BoardRect, this.radius, this.radius, this.paint);
                    }
                    this.paint.setShader(loader.getShader());
                    this.paint.setAlpha(alpha);
                    // previewPath is drawn in row-local coordinates, so the canvas is translated
                    // to the row's corner and restored afterwards.
                    canvas.save();
                    canvas.translate(BoardRect.left, BoardRect.top);
                    canvas.drawPath(this.previewPath, this.paint);
                    // The shader is cleared and alpha reset to 255 before stroking, so the outline
                    // is drawn opaque and unshaded over the preview.
                    this.paint.setShader(null);
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.paint.setAlpha(255);
                    canvas.drawPath(this.previewPath, this.paint);
                    canvas.restore();
                } else {
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(1073741824);
                    canvas.drawRoundRect(BoardRect, this.radius, this.radius, this.paint);
                    this.paint.setColor(-1);
                    // "ERROR" appears only when a loader exists and reports failure. A row with no
                    // loader, or one still working, shows "LOADING...".
                    canvas.drawText(loader != null && loader.isFailed() ? "ERROR" : "LOADING...", BoardRect.left + BoardRect.width() / 2.0f, BoardRect.top + BoardRect.height() / 2.0f, this.paint);
                    this.paint.setColor(-16777216);
                    this.paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(BoardRect, this.radius, this.radius, this.paint);
                }
            }
            offset += this.itemHeight;
        }
        // contentBottom ends at the top of the row that stopped the loop, or just below the last
        // row if none did.
        this.contentBottom = offset;
    }

    @Override
    public final int getHeight3() {
        Vector ids = this.themeIds;
        int count = ids.size();
        // An empty list still reserves one row's height.
        if (ids.size() == 0) {
            count = 1;
        }
        // A shown shop banner adds its height and one spacing, as draw2 places it. At density 1
        // with 3 themes and no banner: 85 + 3 × (180 + 50) = 775 px.
        return (int) this.frameRect.height() + count * (this.itemHeight + rowSpacing)
                + (this.shopBanner != null ? rowSpacing + this.shopBanner.getHeight() : 0);
    }

    public final int getSelectedId() {
        return this.selectedId;
    }

    @Override
    public final void moveTo(int x, int y) {
        // Only frameRect and framePath are shifted; rows and hit tests are derived from x and y
        // each time they are used.
        int deltaX = x - this.x;
        int deltaY = y - this.y;
        this.frameRect.offset(deltaX, deltaY);
        this.framePath.offset(deltaX, deltaY);
        this.x = x;
        this.y = y;
    }

    @Override
    public final void setSelectedState(boolean flag) {
    }

    @Override
    public final void setTouchPoint(int x, int y) {
        // The touch-down point is recorded only while enabled, and handleTap later compares it
        // with the release point.
        if (this.enabled) {
            this.touchX = x;
            this.touchY = y;
        }
    }

    public final boolean handleTap(int x, int y) {
        // selectedId is reset on every call, so it is -1 unless a theme is actually chosen.
        this.selectedId = -1;
        // A zero touchX or touchY counts as no recorded touch, so a press exactly on the 0 line
        // never registers.
        if (this.enabled && this.touchX != 0 && this.touchY != 0) {
            if (this.shopBanner != null) {
                hitRect.top = this.y + (int) this.frameRect.height() + rowSpacing;
                hitRect.left = this.x;
                hitRect.right = hitRect.left + this.shopBanner.getWidth();
                hitRect.bottom = hitRect.top + this.shopBanner.getHeight();
                // Both the press point and the release point must fall inside the same rectangle,
                // so a drag that starts or ends elsewhere is ignored.
                if (hitRect.contains(this.touchX, this.touchY) && hitRect.contains(x, y)) {
                    // A banner tap returns true while selectedId is still -1, which lets the
                    // caller tell it apart from a theme choice.
                    return true;
                }
            }
            Vector ids = this.themeIds;
            for (int idx = 0; idx < ids.size(); ++idx) {
                // This matches draw2's layout. At density 1 with y 0 and no banner, row 0 starts
                // at 85 + 50 = 135 and row 1 at 135 + 230 = 365; a 100 px banner pushes row 0 down
                // to 285.
                hitRect.top = this.y + (int) this.frameRect.height() + rowSpacing + (this.itemRect.height() + rowSpacing) * idx;
                if (this.shopBanner != null) {
                    hitRect.top += this.shopBanner.getHeight() + rowSpacing;
                }
                // Rows starting past offsetY were not drawn, so they cannot be hit; those ending
                // above 0 are excluded by the bottom check below.
                if (hitRect.top > this.offsetY) {
                    break;
                }
                hitRect.left = this.x;
                hitRect.right = hitRect.left + this.itemRect.width();
                hitRect.bottom = hitRect.top + this.itemRect.height();
                if (hitRect.bottom > 0 && hitRect.contains(this.touchX, this.touchY) && hitRect.contains(x, y)) {
                    Achievement achievement = (Achievement) AchievementTracker.byId.get(ids.elementAt(idx));
                    // Rating-reward theme: while Settings2.rated is false, the theme is not
                    // the current one and countUnlocked is 0, a prompt is shown and nothing is
                    // selected.
                    if (!Settings2.rated && achievement.trophyId == GameConstants.ITEM_22.trophyId && this.selectedThemeId != achievement.trophyId && AchievementTracker.countUnlocked(achievement) == 0) {
                        // The dialog is built once on first need and then reused, keeping its
                        // listeners and layout.
                        if (this.ratingDialog == null) {
                            this.ratingDialog = new Dialog(this.context, R.style.Theme_SlideInDialog);
                            // "layout_inflater" is the system service name behind
                            // Context.LAYOUT_INFLATER_SERVICE.
                            LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.confirm_dialog, null);
                            this.ratingDialog.setContentView(dialogLayout);
                            TextView message = (TextView) dialogLayout.findViewById(R.id.txt_question);
                            message.setTypeface(typeface);
                            message.setTextSize(16.0f);
                            message.setTextColor(-1);
                            message.setText("This theme is locked, but you can unlock this theme by rating this app in Google Play.\nDo you want to rate this app now?");
                            Button okButton = (Button) dialogLayout.findViewById(R.id.btn_ok);
                            okButton.setText("Yes");
                            okButton.setOnClickListener(new RateClickListener(this));
                            Button cancelButton = (Button) this.ratingDialog.findViewById(R.id.btn_cancel);
                            cancelButton.setText("Later");
                            cancelButton.setOnClickListener(new DismissClickListener(this));
                            this.ratingDialog.setOnDismissListener(new EmptyDismissListener(this));
                            WindowManager.LayoutParams params = this.ratingDialog.getWindow().getAttributes();
                            params.dimAmount = 0.4f;
                            this.ratingDialog.getWindow().setAttributes(params);
                        }
                        // The isShowing check stops repeated taps from showing the same dialog
                        // again.
                        if (!this.ratingDialog.isShowing()) {
                            this.ratingDialog.show();
                        }
                    } else if (AchievementTracker.closedGroups.size() < 2 && achievement.trophyId == GameConstants.ITEM_23.trophyId && this.selectedThemeId != achievement.trophyId && AchievementTracker.countUnlocked(achievement) == 0) {
                        if (this.lockedDialog == null) {
                            this.lockedDialog = new Dialog(this.context, R.style.Theme_SlideInDialog);
                            LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.confirm_dialog, null);
                            this.lockedDialog.setContentView(dialogLayout);
                            TextView message = (TextView) dialogLayout.findViewById(R.id.txt_question);
                            message.setTypeface(typeface);
                            message.setTextSize(16.0f);
                            message.setTextColor(-1);
                            message.setText("This theme is locked. Complete 2 themes to unlock this theme.");
                            Button okButton = (Button) dialogLayout.findViewById(R.id.btn_ok);
                            okButton.setOnClickListener(new LockedDialogOkListener(this));
                            Button cancelButton = (Button) this.lockedDialog.findViewById(R.id.btn_cancel);
                            // The locked notice only needs the OK button, so the cancel button is
                            // hidden from the layout.
                            cancelButton.setVisibility(View.GONE);
                            this.lockedDialog.setOnDismissListener(new LockedDialogDismissListener(this));
                            WindowManager.LayoutParams params = this.lockedDialog.getWindow().getAttributes();
                            params.dimAmount = 0.4f;
                            this.lockedDialog.getWindow().setAttributes(params);
                        }
                        if (!this.lockedDialog.isShowing()) {
                            this.lockedDialog.show();
                        }
                    } else {
                        // Any other hit row selects its trophyId and ends the scan.
                        this.selectedId = achievement.trophyId;
                        return true;
                    }
                }
            }
        }
        // Reached when nothing was hit or a lock dialog was shown; selectedId stays -1 in both
        // cases.
        return false;
    }

    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        // The pool holds the rows that fit in the height, plus 2, and never fewer than 4. At
        // density 1, a height of 800 gives ceil(800 / 230) = 4, then 6; a height of 200 gives 1 +
        // 2 = 3, raised to 4.
        this.visibleRowCount = Math.max((int) Math.ceil((float) height / (float) (this.itemHeight + rowSpacing)) + 2, 4);
    }
}
