/*
 * Builds and draws a scrolling shop list: layoutItems fills one ordered list with message bubbles,
 * single-theme cards, two-theme bargain cards and an upgrade banner, based on the session
 * inventory and the taken-achievement count, then stacks them under a rounded header. draw2 reruns
 * that layout whenever layoutDirty is set, paints the header, the banner's background and the
 * items down to offsetY, and starts thumbnail loaders for theme cards, holding at most maxLoaded
 * and reusing bitmaps from evicted ones. setHighlighted(false) releases every loader and the
 * cached banner bitmap. onTap starts a purchase for the tapped item, but only while enabled and
 * while session status is 4 with GamesManager.resolving set. moveTo shifts rects, paths and items
 * together so they stay aligned.
 */
package com.hk.quaralia.android.games.ludo.board.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.billing.BillingManager;
import com.hk.quaralia.android.games.ludo.billing.BillingProductIds;
import com.hk.quaralia.android.games.ludo.billing.PurchaseCallback;
import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.billing.data.Inventory;
import com.hk.quaralia.android.games.ludo.billing.data.SkuDetails;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.board2.Board;
import com.hk.quaralia.android.games.ludo.selection.SettingsPanel;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Of the PurchaseCallback methods only onRequestFinished acts; the inventory and consume callbacks
 * are empty.
 */
public final class ShopPanel extends BaseWidget implements PurchaseCallback {
    private Bitmap backgroundBitmap = null;
    private RectF tmpRect = new RectF();
    private String label = "";

    private Path combinedPath = new Path();
    private Path headerPath = new Path();
    private Path listPath = new Path();

    /**
     * Ordered list that is drawn, tapped and released; bargainItems is only a staging list during
     * layout and ends empty once its cards are inserted here.
     */
    private Vector items = new Vector();
    private Vector bargainItems = new Vector();

    private RectF headerRect, listRect;

    /**
     * Set by setHighlighted(true) and onRequestFinished; draw2 runs layoutItems on the next frame
     * and layoutItems clears it.
     */
    private boolean layoutDirty = false;

    private UpgradeBanner upgradeItem;

    Context context;

    Dialog confirmDialog = null;

    /**
     * Index 0 is the half-width kind-1 frame shared by every single-theme card; index 1 is the
     * full-width kind-2 frame for bargain cards.
     */
    CardFrame[] itemFrames = new CardFrame[2];
    private Paint paint;
    private TextPaint textPaint;

    private static final int margin = (int) (25 * AppResources.DENSITY_SCALE);
    private int radius;

    private Bitmap upgradeBitmap = null;

    /**
     * Upper bound on live ThumbnailLoaders; setSize replaces the default of 8 with a value based
     * on the visible height.
     */
    private int maxLoaded = 8;

    /**
     * Maps each Achievement theme to its ThumbnailLoader; loadOrder holds the same themes sorted
     * by loader index, so its first and last entries are the lowest and highest indices that draw2
     * evicts.
     */
    private Hashtable loaders = new Hashtable();
    private Vector loadOrder = new Vector();

    private int headerColor, textColor, dimColor;

    private Profile gameState = null;

    private Board listener;

    /**
     * headerRect.right is set to width here because layoutItems reads the panel width back from
     * headerRect.width().
     */
    public ShopPanel(Context context, Board listener, Profile state, int width, int radius, Paint paint, TextPaint textPaint) {
        super();
        this.listener = listener;
        this.gameState = state;

        headerColor = 0xFF598E96;
        this.dimColor = Color.LTGRAY;
        this.paint = paint;
        textColor = Color.WHITE;
        this.context = context;
        this.textPaint = textPaint;
        this.radius = radius;
        super.mode = 3;

        // Two half-width cards plus a 20dp gap fill the row: with width 700 at scale 1 each card
        // is (700 - 20) / 2 = 340.
        itemFrames[0] = new CardFrame((int) (width - (20 * AppResources.DENSITY_SCALE)) / 2, 1, 200 * AppResources.DENSITY_SCALE,
                radius * 1.5f, paint);
        itemFrames[1] = new CardFrame(width, 2, 200 * AppResources.DENSITY_SCALE, radius * 1.5f, paint);

        headerRect = new RectF();
        headerRect.right = width;

        listRect = new RectF();

        layoutItems();
    }

    /**
     * Rebuilds every list entry from the current inventory and achievement state, positions them
     * in rows and rebuilds the header, list and combined paths at the widget's current x, y.
     */
    private void layoutItems() {
        // Width is read before top and left are reset: a previous layout offset the rect by (x,
        // y), which moves it but keeps its width.
        float wdt = headerRect.width();

        headerRect.top = 0;
        headerRect.left = 0;

        headerRect.right = headerRect.left + wdt;
        headerRect.bottom = headerRect.top + 85 * AppResources.DENSITY_SCALE;

        headerPath.reset();
        // All four corners are rounded here; the list path below rounds only its bottom corners so
        // the two shapes meet flush.
        headerPath.addRoundRect(headerRect, new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, Path.Direction.CW);
        headerPath.close();
        headerPath.offset(x, y);

        items.clear();
        bargainItems.clear();

        int maxWidth = (int) headerRect.width();

        // With exactly four achievements taken the list holds only this explanatory bubble and no
        // products.
        if (AchievementTracker.countTaken() == 4) {
            items.add(new MessageBubble(
                    context,
                    "Here you can purchase new themes / remove advertisments with in-app billing. Items will be available for purchase when first token is unlocked.",
                    maxWidth, radius, paint, textPaint));
        } else if (AppResources.GameSession.inventory != null) {
            Inventory inventory = AppResources.GameSession.inventory;
            // The price shown on every theme card comes from this one product's details.
            SkuDetails detail = inventory.getSkuDetails(BillingProductIds.skuBonusAccount);
            for (int i = 0; i < BillingManager.productSkus.length; i++) {
                if (!inventory.hasPurchase(BillingManager.productSkus[i])) {
                    // mapSkuToItems fills the shared cachedIds vector with the achievements behind
                    // this product: one gives a half-width card, otherwise the first two go on a
                    // full-width bargain card.
                    BillingManager.mapSkuToItems(BillingManager.productSkus[i], AchievementTracker.cachedIds);
                    if (AchievementTracker.cachedIds.size() == 1) {
                        items.add(new PlayerCard(context, loaders, itemFrames[0], (Achievement) AchievementTracker.cachedIds.firstElement(), null, BillingManager.productSkus[i],
                                "Theme", detail.getPrice(), paint, textPaint));
                    } else {
                        bargainItems.add(new PlayerCard(context, loaders, itemFrames[1], (Achievement) AchievementTracker.cachedIds.firstElement(), (Achievement) AchievementTracker.cachedIds.elementAt(1), BillingManager.productSkus[i], "Theme - bargain!",
                                detail.getPrice(), paint, textPaint));
                    }
                }
            }
        }

        // Spread the two-theme offers among the single-theme items.
        if (bargainItems.size() > 0) {
            Vector spacings = new Vector();
            // Spacing is kept at 2 or 4 so an even number of single cards precedes each bargain.
            // Example: 6 singles and 2 bargains give 6/2 = 3, which becomes 2, so the gaps are 2
            // and 4.
            int spacing = Math.max(2, items.size() / bargainItems.size());
            spacing = Math.min(4, spacing);
            if (spacing == 3) {
                spacing = 2;
            }
            int gap = 0;
            for (int i = 0; i < bargainItems.size(); i++) {
                gap += spacing;
                // A gap past the end steps back to the previous value, so several bargains can
                // share one index; with 1 single and 2 bargains both gaps are 0.
                if (gap > items.size()) {
                    gap -= spacing;
                    if (gap < 0) {
                        gap = 0;
                    }
                    spacings.add(new Integer(gap));
                } else {
                    spacings.add(new Integer(gap));
                }
            }
            // Inserting from the last gap backwards keeps the earlier indices valid: gaps 2 and 4
            // turn s0..s5 into s0 s1 B0 s2 s3 B1 s4 s5, and equal gaps keep the bargains in order.
            for (int i = spacings.size() - 1; i >= 0; i--) {
                items.insertElementAt(bargainItems.remove(bargainItems.size() - 1), ((Integer) spacings.elementAt(i)).intValue());
            }
        }

        if (AppResources.GameSession.inventory != null) {
            if (AchievementTracker.countTaken() > 4) {
                // The banner goes in only once more than four achievements are taken and the main
                // account product is not owned; it is inserted at index 0 so it heads the list.
                if (!AppResources.GameSession.inventory.hasPurchase(BillingProductIds.skuMainAccount)) {
                    SkuDetails details = AppResources.GameSession.inventory.getSkuDetails(BillingProductIds.skuMainAccount);

                    upgradeItem = new UpgradeBanner(context, (int) wdt, radius, BillingProductIds.skuMainAccount, "Upgrade pack", "", details.getPrice(),
                            paint, textPaint);
                    items.insertElementAt(upgradeItem, 0);
                }

                if (AppResources.showAds && items.size() > 0) {
                    // Also inserted at index 0, so this bubble sits above the upgrade banner.
                    items.insertElementAt(new MessageBubble(context, "Any purchase will remove in-game advertisment.", maxWidth, radius, paint, textPaint), 0);
                }
            }
        }

        // Fallback when nothing was added, for example when the inventory is null and the taken
        // count is not 4.
        if (items.size() == 0 && bargainItems.size() == 0) {
            items.add(new MessageBubble(context, "There is no item available for purchase at the moment.", maxWidth, radius, paint, textPaint));
        }

        float listHeight = 0;
        int kindsFound = 0;

        // Cards of kind 1 share a row two by two, wider ones take a row of their own.
        for (int i = 0; i < items.size(); i++) {
            LudoWidget item = (LudoWidget) items.elementAt(i);

            // Trace with kinds 1, 1, 1, 2: A starts a row (+25dp) on the left; B fits beside A on
            // the right and closes the row; C starts a row; D gives 2 + 1 > 2, so it adds 25dp
            // plus C's height to close C's row alone and then starts its own row.
            if ((kindsFound == 0) || (item.getKind() + kindsFound > 2)) {
                listHeight += 25 * AppResources.DENSITY_SCALE;
                if (item.getKind() + kindsFound > 2) {
                    listHeight += item.getHeight();
                }
                item.setPosition((int) (x + headerRect.left), (int) (headerRect.height() + listHeight) + y);
            } else {
                item.setPosition((int) (x + headerRect.right - item.getWidth()), (int) (headerRect.height() + listHeight) + y);
            }
            kindsFound += item.getKind();
            // A row's height is added when it fills two kind units or when the last item is
            // reached, so a lone final card still counts.
            if ((kindsFound >= 2) || (i == items.size() - 1)) {
                listHeight += item.getHeight();
                kindsFound = 0;
            }
        }

        // The list rect begins where the header ends and is as tall as all rows together,
        // including each 25dp top gap.
        listRect.top = headerRect.bottom;
        listRect.left = 0;

        listRect.right = listRect.left + wdt;

        listRect.bottom = listRect.top + listHeight;

        listPath.reset();
        // The top corners are square so the list meets the header's bottom edge without a notch.
        listPath.addRoundRect(listRect, new float[] { 0, 0, 0, 0, radius, radius, radius, radius }, Path.Direction.CW);
        listPath.close();
        listPath.offset(x, y);

        combinedPath.reset();
        combinedPath.addPath(headerPath);
        combinedPath.addPath(listPath);
        combinedPath.close();

        // The rects are shifted only now because the item positions above were computed from
        // origin-based header values plus x and y.
        headerRect.offset(x, y);
        listRect.offset(x, y);

        layoutDirty = false;
    }

    @Override
    public final void setHighlighted(boolean selectedX) {
        if (!selectedX) {
            needsRedraw = false;

            ThumbnailLoader loader;
            // Walks backwards because remove(i) shrinks loadOrder; each removed theme is the key
            // for its loader in the map.
            for (int i = loadOrder.size() - 1; i >= 0; i--) {
                loader = (ThumbnailLoader) loaders.remove(loadOrder.remove(i));
                loader.release();
            }

            loaders.clear();

            AppResources.logDebug();

            if (upgradeBitmap != null) {
                upgradeBitmap.recycle();
                upgradeBitmap = null;
            }
        } else {
            layoutDirty = true;
        }
    }

    @Override
    public final void draw2(Canvas canvas) {
        if (layoutDirty) {
            layoutItems();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(headerColor);
        canvas.drawPath(headerPath, paint);
        paint.setColor(textColor);
        // The baseline sits at the header's vertical centre plus half the ascent, raised by 5dp,
        // so the text looks centred.
        canvas.drawText("SHOP", headerRect.left + headerRect.width() / 2, headerRect.top + headerRect.height() / 2 + Math.abs(paint.ascent() / 2) - 5 * AppResources.DENSITY_SCALE,
                paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(headerPath, paint);

        // The banner background is decoded once, only while needsRedraw is set, and cached in
        // upgradeBitmap until setHighlighted(false) recycles it.
        if (upgradeItem != null) {
            if (items.contains(upgradeItem)) {
                if (upgradeBitmap == null) {
                    if (needsRedraw) {
                        Bitmap original = null;
                        try {
                            InputStream stream = context.getAssets().open("images/board/upgrade_bg.png");
                            original = BitmapFactory.decodeStream(stream);
                            stream.close();
                        } catch (IOException e) {
                        }

                        if (original != null) {
                            // RGB_565 copy sized to the banner frame's body, the area below its
                            // header.
                            upgradeBitmap = Bitmap.createBitmap(upgradeItem.getFrame().getWidth(), upgradeItem.getFrame().getBodyHeight(), Bitmap.Config.RGB_565);

                            AppResources.BoardSrcRect.top = 0;
                            AppResources.BoardSrcRect.left = 0;
                            AppResources.BoardSrcRect.right = upgradeBitmap.getWidth();
                            AppResources.BoardSrcRect.bottom = upgradeBitmap.getHeight();

                            // Scale maps body pixels to asset pixels: a 1000px-wide asset on a
                            // 500x200 body gives scale 2, so a 400px-tall band is cut from the
                            // middle; with a 600px-tall asset that band runs from 100 to 500.
                            float scale = (float) original.getWidth() / upgradeBitmap.getWidth();

                            // Crop the vertical middle of the asset to the body's aspect ratio.
                            AppResources.BoardRect.left = 0;
                            AppResources.BoardRect.right = original.getWidth();
                            AppResources.BoardRect.top = (int) (original.getHeight() - upgradeBitmap.getHeight() * scale) / 2;
                            AppResources.BoardRect.bottom = AppResources.BoardRect.top + (int) (upgradeBitmap.getHeight() * scale);

                            Canvas upCanvas = new Canvas(upgradeBitmap);
                            // BoardRect is the source rectangle in the asset and BoardSrcRect the
                            // destination covering the whole copy.
                            upCanvas.drawBitmap(original, AppResources.BoardRect, AppResources.BoardSrcRect, null);
                            // A black fill with alpha 0xA0 (160 of 255) darkens the copy under the
                            // banner's icons and text.
                            upCanvas.drawColor(0xa0000000);
                            original.recycle();
                        }
                    }
                }

                if (upgradeBitmap != null) {
                    canvas.drawBitmap(upgradeBitmap, upgradeItem.getX(), upgradeItem.getY() + upgradeItem.getFrame().getHeaderHeight(), null);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x40000000);
                    canvas.save();
                    canvas.translate(upgradeItem.getX(), upgradeItem.getY());
                    canvas.drawPath(upgradeItem.getFrame().getBodyPath(), paint);
                    canvas.restore();
                }
            }
        }

        LudoWidget item;
        Bitmap bitmap;
        ThumbnailLoader thumbnailLoader;
        Achievement theme;

        // Counts theme slots from the top of the list, giving each loader an index in list order;
        // items scrolled above the top still add their kind, so indices do not shift while
        // scrolling.
        int kindsFound = 0;

        for (int i = 0; i < items.size(); i++) {
            item = (LudoWidget) items.elementAt(i);

            if (item.getBottom() < 0) {
                kindsFound += item.getKind();
                continue;
            }
            // Items are stored top to bottom, so the loop stops at the first item whose top is
            // below offsetY.
            if (item.getY() > offsetY) {
                break;
            }

            if (item instanceof PlayerCard) {
                // One pass for a single-theme card and two for a bargain card, so kindsFound rises
                // by the same amount as getKind would add.
                for (int j = 0; j < (((PlayerCard) item).getSecondaryTheme() == null ? 1 : 2); j++) {
                    kindsFound++;
                    if (j == 0) {
                        theme = ((PlayerCard) item).getPrimaryTheme();
                    } else {
                        theme = ((PlayerCard) item).getSecondaryTheme();
                    }
                    thumbnailLoader = (ThumbnailLoader) loaders.get(theme);
                    if ((thumbnailLoader == null) && (needsRedraw)) {
                        thumbnailLoader = new ThumbnailLoader(this, theme, kindsFound);
                        // When full, reuse the bitmap of the loader at the far end of the order.
                        if (loadOrder.size() >= maxLoaded) {
                            // Scrolling down, the new index exceeds the highest loaded one, so the
                            // lowest-index loader is evicted; otherwise the highest goes. Example:
                            // with 8 loaders for slots 1 to 8, slot 9 evicts slot 1 and reuses its
                            // bitmap.
                            if (thumbnailLoader.getIndex() > ((ThumbnailLoader) loaders.get(loadOrder.lastElement())).getIndex()) {
                                bitmap = ((ThumbnailLoader) loaders.remove(loadOrder.remove(0))).getThumbnail();
                                thumbnailLoader.setThumbnail(bitmap);
                            } else {
                                bitmap = ((ThumbnailLoader) loaders.remove(loadOrder.remove(loadOrder.size() - 1))).getThumbnail();
                                thumbnailLoader.setThumbnail(bitmap);
                            }
                        }
                        thumbnailLoader.start();
                        // Appends when the index is beyond the last; otherwise inserts before the
                        // first larger index, keeping loadOrder ascending with ties after existing
                        // equals.
                        if ((loadOrder.size() == 0) || (thumbnailLoader.getIndex() > ((ThumbnailLoader) loaders.get(loadOrder.lastElement())).getIndex())) {
                            loadOrder.add(theme);
                        } else {
                            int index = 0;
                            // The loop body is empty; the condition alone advances index to the
                            // insertion point.
                            for (index = 0; (index < loadOrder.size()) && (thumbnailLoader.getIndex() >= ((ThumbnailLoader) loaders.get(loadOrder.elementAt(index))).getIndex()); index++) {
                            }
                            loadOrder.insertElementAt(theme, index);
                        }
                        loaders.put(theme, thumbnailLoader);
                    }
                }
            } else {
                kindsFound += item.getKind();
            }
            item.draw(canvas);
        }

        // The panel is dimmed whenever onTap would refuse taps for the session state, that is
        // unless status is 4 and resolving is set.
        if (!((AppResources.GameSession.status == 4) && (GamesManager.resolving))) {
            canvas.drawARGB(160, 0, 0, 0);
        }
    }

    @Override
    public final void onRequestFinished() {
        // Only in status 4 does a finished request matter: the panel becomes tappable when an
        // inventory exists and relays out to reflect it.
        if (AppResources.GameSession.status == 4) {
            enabled = AppResources.GameSession.inventory != null;
            layoutDirty = true;
        }
    }

    @Override
    public final void onInventoryQueried(GameEvent result, GameAction action) {
    }

    @Override
    public final void onPurchaseConsumed(GameAction action, GameEvent result) {
    }

    @Override
    public final int getHeight3() {
        return (int) (headerRect.height() + listRect.height());
    }

    /**
     * Example at scale 1: h 1000, card height 220 and margin 25 give 1000 / 245 = 4 rows, so
     * maxLoaded = 4 * 2 + 4 = 12.
     */
    @Override
    public final void setSize(int wdt, int h) {
        super.setSize(wdt, h);
        // Two thumbnails per visible row plus a few spare.
        maxLoaded = ((h / (itemFrames[0].getHeight() + margin)) * 2) + 4;
    }

    @Override
    public final void setSelectedState(boolean processKey) {
        if (!processKey) {
            for (int i = 0; i < items.size(); i++) {
                ((LudoWidget) items.elementAt(i)).release();
            }
        }
    }

    /**
     * Flags every list entry to reload its resources on its next draw; UpgradeBanner, for one,
     * reloads its icons then.
     */
    public final void invalidateItems() {
        LudoWidget item;
        for (int i = 0; i < items.size(); i++) {
            item = (LudoWidget) items.elementAt(i);
            item.markNeedsReload();
        }
    }

    @Override
    public final void moveTo(int x2, int y2) {
        int dx = x2 - x;
        int dy = y2 - y;

        headerRect.offset(dx, dy);
        listRect.offset(dx, dy);

        headerPath.offset(dx, dy);
        listPath.offset(dx, dy);
        combinedPath.offset(dx, dy);

        LudoWidget item;

        for (int i = 0; i < items.size(); i++) {
            item = (LudoWidget) items.elementAt(i);
            item.setPosition(item.getX() + dx, item.getY() + dy);
        }
        x = x2;
        y = y2;
    }

    @Override
    public final void setTouchPoint(int x, int y) {
        if (enabled) {
            touchX = x;
            touchY = y;
        }
    }

    /**
     * Returns true when the tap landed on an item with a title, even if no purchase starts because
     * the inventory is null.
     */
    public final boolean onTap(int x, int y) {
        if (!enabled) {
            return false;
        }
        if ((AppResources.GameSession.status != 4) || (!GamesManager.resolving)) {
            return false;
        }

        LudoWidget item;

        for (int i = 0; i < items.size(); i++) {
            item = (LudoWidget) items.elementAt(i);
            // Items with a null title, such as the message bubbles built here, are never
            // purchasable.
            if ((item.getTitle() != null) && (item.contains(touchX, touchY)) && (item.contains(x, y))) {
                if (AppResources.GameSession.inventory != null) {
                    if (item.getTitle().startsWith(BillingManager.encryptionKey)) {
                        // Example: with tokenTarget 100 and 70 wins, 70 + 30 = 100 passes; with 71
                        // wins the purchase is refused.
                        int count = 30;
                        // The suffix adds 5, making the allowance 35: with tokenTarget 100, 66
                        // wins give 101 and the purchase is refused.
                        if (item.getTitle().endsWith(BillingManager.subscriptionSuffix)) {
                            count += 5;
                        }
                        if (gameState.wins + count > SettingsPanel.tokenTarget) {
                            // The dialog is built once and reused; only its OK button remains,
                            // wired to DismissClickListener.
                            if (confirmDialog == null) {
                                confirmDialog = new Dialog(context, R.style.Theme_SlideInDialog);

                                LinearLayout content = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                        R.layout.confirm_dialog, null);

                                confirmDialog.setContentView(content);

                                TextView text = (TextView) content.findViewById(R.id.txt_question);
                                text.setTypeface(AppResources.typeface);
                                text.setTextSize(16);
                                text.setTextColor(Color.WHITE);
                                text.setText("Too much ammo, use some first.");

                                Button button = (Button) content.findViewById(R.id.btn_ok);
                                button.setOnClickListener(new DismissClickListener(this));

                                // The cancel button is hidden so the notice has a single choice.
                                button = (Button) confirmDialog.findViewById(R.id.btn_cancel);
                                button.setVisibility(View.GONE);

                                WindowManager.LayoutParams attributes = confirmDialog.getWindow().getAttributes();

                                attributes.dimAmount = 0.4f;
                                confirmDialog.getWindow().setAttributes(attributes);
                            }

                            confirmDialog.show();
                            return true;
                        }
                    }
                    // Reached when the title lacks the prefix or the wins check passes; the title
                    // is passed to the session as the product to buy.
                    AppResources.GameSession.launchPurchase(item.getTitle());
                }
                return true;
            }
        }
        return false;
    }
}
