/*
 * Lays out, animates and draws a scrolling menu board made of widgets that are grouped into
 * numbered sections, and turns touches into section switches, purchases, theme changes and
 * games-service sign-in or sign-out. Every widget lives in the ordered views list. moveTo stacks
 * the widgets of targetState into rows of two half-width units, and getHeight measures that same
 * section. setTurn only records a requested section. draw then starts a slide when the board is
 * idle and moves currentState over to targetState after five frames. setConnectionStatus likewise
 * only queues a status for draw to apply. draw, moveTo, setTurn, setConnectionStatus and the
 * billing and state callbacks are synchronized on the instance.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.ManualActivity;
import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.billing.PurchaseCallback;
import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.selection.AchievementView;
import com.hk.quaralia.android.games.ludo.selection.BasePositionsPanel;
import com.hk.quaralia.android.games.ludo.selection.ColorPanel;
import com.hk.quaralia.android.games.ludo.selection.MedalsPanel;
import com.hk.quaralia.android.games.ludo.selection.SettingsPanel;
import com.hk.quaralia.android.games.ludo.selection.SignInPanel;
import com.hk.quaralia.android.games.ludo.selection.TokenSelectMenu;
import com.hk.quaralia.android.games.ludo.theme.picker.BoardWidget;
import com.hk.quaralia.android.games.ludo.theme.picker.ButtonRow;
import com.hk.quaralia.android.games.ludo.theme.picker.PillButton;
import com.hk.quaralia.android.games.ludo.theme.picker.ThemePicker;
import com.hk.quaralia.android.games.ludo.theme.picker.TokenCollectionView;
import com.hk.quaralia.android.games.ludo.board.widget.ShopPanel;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

/**
 * Acts both as the Board that the activity drives with touches, frames and sizes, and as the
 * PurchaseCallback whose billing results are forwarded to the shop and settings panels.
 */
public final class LudoBoardView implements PurchaseCallback, Board {
    /**
     * Connection status waiting to be applied; it is only meaningful while hasPendingStatus is
     * true.
     */
    private int pendingStatus;
    LudoTitleActivity activity;
    /**
     * Section now on screen; it equals targetState whenever no slide is running.
     */
    private int currentState = 0;
    /**
     * Section being slid to; moveTo and getHeight lay out and measure only the widgets of this
     * section.
     */
    private int targetState = 0;
    /**
     * Counts the frames of a slide, 1 to 4, and is reset to 0 on the fifth frame when the slide
     * completes.
     */
    private int transitionFrame = 0;
    /**
     * Remaining fling momentum in pixels, decayed on each draw; 0 or less means no fling.
     */
    private int flingDistance;
    /**
     * True from onPress until onDragEnd, and keeps the scroll shadow from fading in while a finger
     * is down.
     */
    private boolean flingPending;
    /**
     * When true the fling adds to y in draw; when false it subtracts.
     */
    private boolean flingUp;
    private SignInPanel googlePlusButton = null;
    private TokenSelectMenu tokenMenu = null;
    private int x;
    private ColorPanel colorPanel = null;
    private int y;
    private ShopPanel shopPanel = null;
    private AchievementView achievementView = null;
    private MedalsPanel medalsPanel = null;
    private Handler handler;
    private BasePositionsPanel basePositionsPanel = null;
    private TokenCollectionView tokenPanel = null;
    private SettingsPanel settingsPanel = null;
    /**
     * Two copies of the start button, kept as the first and last entries of views.
     */
    private PillButton[] startButtons = new PillButton[2];
    private PillButton moreButton = null;
    private PillButton achievementsButton = null;
    private PillButton shopButton = null;
    private ButtonRow trayPanel = null;
    private Paint paint;
    private ThemePicker themePicker = null;
    /**
     * Drawing and layout order of every widget; placeGooglePlus finds its slot by index in this
     * list.
     */
    private Vector views = new Vector();
    /**
     * Passed to placeGooglePlus as its animated flag; set when sign-in starts from status 1 and
     * cleared by setAnimated.
     */
    private boolean pendingSignOut = false;
    private boolean hasPendingStatus = false;
    Dialog signOutDialog = null;
    /**
     * Up to six recent touch y values, used by onDragEnd to estimate a fling.
     */
    private Vector touchHistory = new Vector();
    private long lastTouchTime;
    /**
     * Width last passed to resize, which is the distance a section slides during a switch.
     */
    private int tabWidth;
    /**
     * Set by setTurn and consumed by draw once no slide is running.
     */
    private boolean stateChanged = false;
    /**
     * Once true, draw no longer opens the manual screen.
     */
    private boolean helpShown = false;
    /**
     * Scroll position of section 0, saved when leaving it so that returning restores it.
     */
    private int returnY;
    /**
     * Fade level of the scroll shadow; onPress sets -128, and since draw clamps it with max(0, …)
     * nothing shows for the first 16 idle frames (-128 + 16 × 8 = 0).
     */
    private int shadowAlpha;

    /**
     * Builds the shared paints and every panel, all sized to the token menu's width, fills views
     * in a fixed order and, only when an app-state client exists, creates the sign-in panel and
     * queues its first status.
     */
    public LudoBoardView(LudoTitleActivity activity, Handler handler) {
        this.handler = handler;
        // All sizes here are density-independent values scaled to pixels; at a scale of 2 this
        // padding is 40 px.
        int padding = (int) (20.0f * AppResources.DENSITY_SCALE);
        this.paint = new Paint();
        this.paint.setTypeface(AppResources.typeface);
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setStrokeWidth(4.0f * AppResources.DENSITY_SCALE);
        this.paint.setTextSize(36.0f * AppResources.DENSITY_SCALE);
        this.paint.setStrokeJoin(Paint.Join.BEVEL);
        this.x = 0;
        this.y = 0;
        this.activity = activity;
        // The wood texture is loaded only once per process; draw later sets a matrix on
        // AppResources.WoodShader, so it must exist before the first frame.
        if (AppResources.WoodShader == null) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-2039584);
            AppResources.loadBitmap(activity, this.paint);
        }
        TextPaint boldPaint = new TextPaint();
        boldPaint.setTextSize(30.0f * AppResources.DENSITY_SCALE);
        boldPaint.setAntiAlias(true);
        boldPaint.setFakeBoldText(true);

        // The radius is truncated to whole pixels each time it is passed to a panel, so 15.5 dp at
        // a scale of 1 becomes 15.
        float cornerRadius = 15.5f * AppResources.DENSITY_SCALE;
        this.tokenMenu = new TokenSelectMenu(activity, handler,
                (int) cornerRadius, (int) (20.0f * AppResources.DENSITY_SCALE),
                padding, this.paint);
        // The token menu must be built first because its width is the common width of every other
        // panel and button.
        int panelWidth = this.tokenMenu.getWidth();
        AppResources.logDebug();
        this.colorPanel = new ColorPanel(panelWidth, (int) cornerRadius, this.paint);
        AppResources.logDebug();
        this.basePositionsPanel = new BasePositionsPanel(panelWidth, (int) cornerRadius,
                this.paint);
        AppResources.logDebug();
        this.settingsPanel = new SettingsPanel(activity, handler, this.tokenMenu,
                panelWidth, (int) cornerRadius, this.paint, boldPaint);
        AppResources.logDebug();
        this.shopPanel = new ShopPanel(activity, this,
                this.settingsPanel.getConfig(), panelWidth, (int) cornerRadius,
                this.paint, boldPaint);
        AppResources.logDebug();
        this.achievementView = new AchievementView(activity, panelWidth, (int) cornerRadius,
                this.paint, boldPaint);
        AppResources.logDebug();
        this.medalsPanel = new MedalsPanel(activity, panelWidth, (int) cornerRadius,
                this.paint, boldPaint);
        AppResources.logDebug();
        this.tokenPanel = new TokenCollectionView(activity, panelWidth, (int) cornerRadius,
                this.paint);
        AppResources.logDebug();
        this.themePicker = new ThemePicker(activity, panelWidth, (int) cornerRadius,
                this.paint, boldPaint);
        AppResources.logDebug();
        // Both start buttons begin disabled; draw enables them once the session reaches status 4
        // and the sign-in panel is absent or not in status 4.
        for (int i = 0; i < this.startButtons.length; i++) {
            this.startButtons[i] = new PillButton(false, "START>>",
                    -1, -11828300, panelWidth, (int) cornerRadius, this.paint);
            this.startButtons[i].setEnabled2(false);
        }
        this.startButtons[1].setEnabled(false);
        this.achievementsButton = new PillButton(true, "ACHIEVEMENTS",
                -12303292, -1, panelWidth, (int) cornerRadius, this.paint);

        // These buttons only make sense once resolving is set and session status is 4. onStateLoaded
        // and onRequestFinished refresh them.
        this.achievementsButton.setEnabled2(GamesManager.resolving
                && AppResources.GameSession.status == 4);

        this.shopButton = new PillButton(true, "SHOP", -12303292, -1,
                panelWidth, (int) cornerRadius, this.paint, 1);

        this.shopButton.setEnabled2(GamesManager.resolving
                && AppResources.GameSession.status == 4);

        // The MORE button follows the achievements button's enabled state from the start.
        this.moreButton = new PillButton(true, "MORE", -12303292, -1,
                panelWidth, (int) cornerRadius, this.paint, 1);
        this.moreButton.setEnabled2(this.achievementsButton.isEnabled());
        // The four flags enable the tray slots: slot 0 follows whether the shop panel is
        // selectable, slot 1 follows the games-service condition, and slots 2 and 3 start enabled.
        // onStateLoaded and onRequestFinished later update slots 0 and 1 through setState.
        this.trayPanel = new ButtonRow(activity, panelWidth, cornerRadius,
                this.paint, new int[] { 3, 9, 3, 9 },
                new boolean[] {
                        this.shopPanel.isSelectable(),
                        GamesManager.resolving && AppResources.GameSession.status == 4,
                        true, true });
        // Order matters: moveTo places widgets in list order within a section, and placeGooglePlus
        // inserts by position relative to the front or the end of this list.
        this.views.add(this.startButtons[0]);
        this.views.add(this.tokenMenu);
        this.views.add(this.settingsPanel);
        this.views.add(this.shopPanel);
        this.views.add(this.achievementsButton);
        this.views.add(this.shopButton);
        this.views.add(this.moreButton);
        this.views.add(this.basePositionsPanel);
        this.views.add(this.colorPanel);
        this.views.add(this.achievementView);
        this.views.add(this.tokenPanel);
        this.views.add(this.themePicker);
        this.views.add(this.medalsPanel);
        this.views.add(this.startButtons[1]);
        // The sign-in panel is created here but not yet added to views; the status queued below is
        // applied on the first draw, which calls placeGooglePlus and inserts it. A pending sign-in
        // queues 3; an idle client while resolving queues 2 if connected or 1 if not; any other
        // case queues 4.
        if (GamesManager.appStateClient != null) {
            this.googlePlusButton = new SignInPanel(activity, "GOOGLE PLUS",
                    panelWidth, (int) cornerRadius, this.paint, boldPaint);
            if (GamesManager.signInPending) {
                setConnectionStatus(3);
            } else if (!GamesManager.appStateClient.isConnecting()
                    && GamesManager.resolving) {
                if (GamesManager.appStateClient.isConnected()) {
                    setConnectionStatus(2);
                    this.googlePlusButton
                            .setLayer(4);
                } else {
                    setConnectionStatus(1);
                }
            } else {
                setConnectionStatus(4);
            }
        }
        // The help screen counts as shown once a value is stored under this key; otherwise the
        // first draw opens the manual.
        helpShown = GameStore.hasLookup(activity, "is_help_displayed");
    }

    private boolean hasFling() {
        return this.flingDistance > 0;
    }

    /**
     * Removes the sign-in panel and re-inserts it, so it appears exactly once in views. In status
     * 2 with animated false it goes just before the last entry (the second start button) on layer
     * 4. Otherwise it goes at index 1, or before the last two entries under the existing rule, on
     * layer 0 and enabled. For example, with the 14 built-in widgets and the panel not yet listed,
     * index size()-1 is 13 and size()-2 is 12.
     */
    private void placeGooglePlus(boolean animated) {
        if (this.googlePlusButton != null) {
            if (this.googlePlusButton.getState() == 2) {
                this.views.remove(this.googlePlusButton);
                if (animated) {
                    // Once Settings2.gplusDisplayCount reaches 3 with auto sign-in off, the button goes before
                    // the last two entries instead of right after the first.
                    if (!Settings2.autoSignIn
                            && Settings2.gplusDisplayCount >= 3)
                        this.views.insertElementAt(this.googlePlusButton,
                                this.views.size() - 2);
                    else {
                        this.views.insertElementAt(this.googlePlusButton, 1);
                    }

                    this.googlePlusButton
                            .setLayer(0);
                    this.googlePlusButton.setEnabled(true);
                } else {
                    this.views.insertElementAt(this.googlePlusButton,
                            this.views.size() - 1);
                    this.googlePlusButton
                            .setLayer(4);
                }
            } else {
                this.views.remove(this.googlePlusButton);
                if (!Settings2.autoSignIn
                        && Settings2.gplusDisplayCount >= 3)
                    this.views.insertElementAt(this.googlePlusButton,
                            this.views.size() - 2);
                else {
                    this.views.insertElementAt(this.googlePlusButton, 1);
                }

                this.googlePlusButton
                        .setLayer(0);
                this.googlePlusButton.setEnabled(true);
            }
        }

        // Re-lays out the board at its current position, because inserting the panel shifts every
        // widget after it.
        moveTo(this.x, this.y);
    }

    /**
     * Last section asked for through setTurn; draw starts a slide to it when idle.
     */
    private int requestedState;

    /**
     * Keeps a sliding window of touch y values: when six are held the oldest is dropped before
     * adding, so the list never exceeds six. The timestamp lets onDragEnd ignore samples older
     * than 30 ms.
     */
    @Override
    public final void recordTouch(int y) {
        if (this.touchHistory.size() > 5) {
            this.touchHistory.remove(0);
        }
        this.touchHistory.add(Integer.valueOf(y));
        this.lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Reacts only to ids 0, 3 and 2002, and only once the session is at status 4. It then
     * refreshes the settings panel, sets the three buttons and tray slot 1 from
     * GamesManager.resolving, and re-lays out at the current position.
     */
    @Override
    public final synchronized void onStateLoaded(int id) {
        switch (id) {
        case 0:
        case 3:
        case 2002:
            if (AppResources.GameSession.status == 4) {
                this.settingsPanel.refresh();
                this.shopButton.setEnabled2(GamesManager.resolving);
                this.achievementsButton.setEnabled2(GamesManager.resolving);
                this.moreButton.setEnabled2(GamesManager.resolving);
                this.trayPanel.setState(GamesManager.resolving, 1);
                moveTo(this.x, this.y);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns true only when the mode differs from the last request, and only records it; the
     * slide itself begins in draw. Callers rely on the return value to act once per accepted
     * switch. Asking again for the same mode returns false, even if that section is not yet on
     * screen.
     */
    @Override
    public final synchronized boolean setTurn(int mode) {
        boolean changed = true;
        if (this.requestedState != mode) {
            this.stateChanged = true;
            this.requestedState = mode;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Safe to call from another thread's callback, since draw applies the value later; a second
     * call before the next frame overwrites the first.
     */
    public final synchronized void setConnectionStatus(int param) {
        this.hasPendingStatus = true;
        this.pendingStatus = param;
    }

    /**
     * Both the shop and the settings panel receive each inventory result, in that order.
     */
    @Override
    public final synchronized void onInventoryQueried(GameEvent dataActionEvent,
            GameAction googleCommand) {
        this.shopPanel.onInventoryQueried(dataActionEvent, googleCommand);
        this.settingsPanel.onInventoryQueried(dataActionEvent, googleCommand);
    }

    /**
     * A consumed purchase is forwarded the same way, shop panel first and then settings panel.
     */
    @Override
    public final synchronized void onPurchaseConsumed(
            GameAction googleCommand, GameEvent dataActionEvent) {
        this.shopPanel.onPurchaseConsumed(googleCommand, dataActionEvent);
        this.settingsPanel.onPurchaseConsumed(googleCommand, dataActionEvent);
    }

    /**
     * Runs once per frame in a fixed order: unlock and enable checks, shader offset, queued
     * connection status, start of a requested slide, one slide step, drawing of widgets, scroll
     * shadow, cleanup after a finished slide, fling decay, and finally the one-time help screen.
     */
    @Override
    public final synchronized void draw(Canvas canvas) {
        boolean layoutDirty = false;
        // The isExpanded guard makes the token menu expand only once after unlocking, and only
        // while the session is ready.
        if ((AppResources.UNLOCKED)
                && (!this.tokenMenu.isExpanded())
                && (GamesManager.resolving && AppResources.GameSession.status == 4)) {

            this.tokenMenu.expand();
            layoutDirty = true;
        }
        // Runs whenever the colour panel has exactly four tiles after unlocking, and marks the
        // layout for rebuilding.
        if ((AppResources.UNLOCKED)
                && (this.colorPanel.getTileCount() == 4)) {
            this.colorPanel.buildTiles();
            layoutDirty = true;
        }
        if ((!this.startButtons[0].isEnabled())
                && ((this.googlePlusButton == null)
                || (this.googlePlusButton.getState() != 4))
                && (AppResources.GameSession.status == 4)) {
            for (int i = 0; i < this.startButtons.length; i++) {
                this.startButtons[i].setEnabled2(true);
            }
            layoutDirty = true;
        }
        // Any change above alters widget sizes or enabled states, so the sign-in panel is
        // repositioned, which also re-lays out the board.
        if (layoutDirty) {
            placeGooglePlus(this.pendingSignOut);
        }
        // Translating the wood shader by the scroll offset makes the texture move with the board
        // instead of staying fixed on screen.
        AppResources.RotateMatrix.reset();
        AppResources.RotateMatrix.postTranslate(0.0f, this.y);
        AppResources.WoodShader.setLocalMatrix(AppResources.RotateMatrix);
        // Applied here rather than in setConnectionStatus so that widget changes happen on the
        // drawing thread. The flag is cleared even without a sign-in panel, which drops the queued
        // status.
        if (this.hasPendingStatus) {
            if (this.googlePlusButton != null) {
                this.googlePlusButton.setState(this.pendingStatus);
                // Statuses 3 and 1 pull a board that is scrolled upward back to y = 0.
                if ((this.pendingStatus == 3)
                        || (this.pendingStatus == 1)) {
                    if (this.y < 0)
                        this.y = 0;
                } else if (this.pendingStatus == 4) {
                    // Status 4 disables both start buttons again; the three buttons below are
                    // enabled for every status except 4.
                    this.startButtons[0].setEnabled2(false);
                    this.startButtons[1].setEnabled2(false);
                }
                this.shopButton.setEnabled2(this.pendingStatus != 4);
                this.achievementsButton
                        .setEnabled2(this.pendingStatus != 4);
                this.moreButton.setEnabled2(this.pendingStatus != 4);
                placeGooglePlus(this.pendingSignOut);
            }
            this.hasPendingStatus = false;
        }
        // A request that arrives during a slide stays flagged until the slide ends, because this
        // block waits for isMoving to return false.
        if ((this.stateChanged)
                && (!isMoving())) {
            // The slide starts only when the request differs from the current section and no slide
            // is under way.
            if ((this.requestedState != this.currentState)
                    && (this.currentState == this.targetState)) {
                // Stops any fling so momentum from the old section does not scroll the new one.
                reset();
                if (this.currentState == 0) {
                    this.returnY = this.y;
                }
                this.targetState = this.requestedState;
                // Widgets of the incoming section are highlighted for the length of the slide; the
                // outgoing ones are unhighlighted when it finishes.
                for (int i = 0; i < this.views.size(); i++) {
                    if (this.targetState == ((BoardWidget) this.views
                            .elementAt(i)).getSection()) {
                        ((BoardWidget) this.views.elementAt(i))
                                .setHighlighted(true);
                    }
                }
                // Section 5 opens at the token panel's own y, other sections at 40 dp from the
                // top, and section 0 at the saved returnY.
                if (this.targetState != 0) {
                    if (this.targetState == 5) {
                        this.y = this.tokenPanel.getY();
                    } else {
                        this.y = (int) (40.0f * AppResources.DENSITY_SCALE);
                    }
                    moveTo(this.x, this.y);
                } else {
                    moveTo(this.x, this.returnY);
                }
                // Remember each widget's resting x as the origin of the slide
                for (int i = 0; i < this.views.size(); i++) {
                    // The tags store each widget's resting x after the new layout, and the slide
                    // offsets are added to this origin.
                    BoardWidget widget = (BoardWidget) this.views.elementAt(i);
                    widget.setTag(Integer.valueOf(widget.getX()));
                }
            }
            this.stateChanged = false;
        }
        int previousState = 0;
        int newState = 0;
        boolean transitionDone = false;
        int animDelta = 0;
        // Slide the widgets of the old and the new section across over five frames
        if (this.currentState != this.targetState) {
            this.transitionFrame += 1;
            // On frame 5 the switch completes and currentState catches up. The loop below then
            // sees both states equal and puts every selectable widget back at its tagged x.
            if (this.transitionFrame == 5) {
                previousState = this.currentState;
                newState = this.targetState;
                this.currentState = this.targetState;
                this.transitionFrame = 0;
                transitionDone = true;
            } else {
                // Frames 1 to 4 move a fifth of tabWidth each; with tabWidth 1000 on frame 2,
                // animDelta is 400.
                animDelta = this.tabWidth * this.transitionFrame / 5;
            }
            for (int j = 0; j < this.views.size(); j++) {
                BoardWidget widget = (BoardWidget) this.views.elementAt(j);
                if (widget.isSelectable()) {
                    if (this.currentState != this.targetState) {
                        // In that example the outgoing section sits 400 px from its origin, to the
                        // left when leaving toward a non-zero section and to the right when
                        // returning to section 0. The incoming section sits 600 px away on the
                        // opposite side and closes in.
                        if (widget.getSection() == this.currentState) {
                            if (this.targetState == 0) {
                                widget
                                        .moveTo(
                                                (((Integer) widget
                                                        .getTag())
                                                        .intValue() + animDelta),
                                                widget.getY());
                            } else {
                                widget
                                        .moveTo(
                                                (((Integer) widget
                                                        .getTag())
                                                        .intValue() - animDelta),
                                                widget.getY());
                            }
                        } else if (widget.getSection() == this.targetState) {
                            if (this.targetState != 0) {
                                widget
                                        .moveTo(
                                                (((Integer) widget
                                                        .getTag())
                                                        .intValue() + (this.tabWidth - animDelta)),
                                                widget.getY());
                            } else {
                                widget
                                        .moveTo(
                                                (((Integer) widget
                                                        .getTag())
                                                        .intValue() - (this.tabWidth - animDelta)),
                                                widget.getY());
                            }
                        }
                    } else {
                        widget
                                .moveTo(((Integer) widget.getTag())
                                        .intValue(), widget.getY());
                    }
                }
            }
        }
        // Only selectable widgets of the two sections involved in a slide are drawn; all others
        // are skipped each frame.
        for (int i = 0; i < this.views.size(); i++) {
            BoardWidget widget = (BoardWidget) this.views.elementAt(i);
            if ((widget.isSelectable())
                    && ((widget.getSection() == this.currentState) || (widget
                    .getSection() == this.targetState))) {
                widget.draw2(canvas);
            }
        }
        // The scroll shadow is drawn only when the board is idle and the laid-out section is more
        // than 100 dp taller than the canvas. It fades in by 8 per frame while no finger is down
        // and no fling is running.
        if (this.currentState == this.targetState) {
            int maxHeight = getHeight();
            if (maxHeight > (canvas.getHeight() + (100.0f * AppResources.DENSITY_SCALE))) {
                if (this.shadowAlpha < 255) {
                    int alpha = this.shadowAlpha;
                    this.shadowAlpha = (alpha + ((this.flingPending)
                            || (hasFling()) ? 0 : 8));
                }
                int top = this.y;
                int right = this.x + this.tokenMenu.getWidth();
                AppResources.drawShadow(canvas, top, maxHeight, right, this.paint,
                        Math.max(0, this.shadowAlpha));

                this.paint.setAlpha(255);
            }
        }
        // After a switch the outgoing widgets lose their highlight and the incoming ones have any
        // stale touch state cleared.
        if (transitionDone) {
            for (int i = 0; i < this.views.size(); i++) {
                int section = ((BoardWidget) this.views.elementAt(i)).getSection();
                if (previousState == section) {
                    ((BoardWidget) this.views.elementAt(i)).setHighlighted(false);
                } else if (newState == section) {
                    ((BoardWidget) this.views.elementAt(i)).clearTouch();
                }
            }
        }
        // The fling shrinks by an eighth, but by at least 2 px, per frame: 100 becomes 88, then
        // 77. It can end slightly below zero, which still stops it. Each step moves the board by
        // the remaining distance.
        if (this.flingDistance > 0) {
            this.flingDistance -= Math.max(2, this.flingDistance / 8);
            int x = this.x;
            int y = this.y;
            int flingY = this.flingDistance;
            flingY = !this.flingUp ? -flingY : flingY;
            moveTo(x, y + flingY);
        }
        // The flag is set before the activity starts, so the manual opens at most once per board
        // instance.
        if (!this.helpShown) {
            this.helpShown = true;
            Intent intent = new Intent(this.activity, ManualActivity.class);
            intent.putExtra("doc", "unlock_token_en.html");
            this.activity.startActivity(intent);
        }
    }

    /**
     * Forwards the billing request's end to both panels, re-lays out, then sets the three buttons
     * and tray slots 0 and 1 from GamesManager.resolving.
     */
    @Override
    public final synchronized void onRequestFinished() {
        this.shopPanel.onRequestFinished();
        this.settingsPanel.onRequestFinished();
        moveTo(this.x, this.y);
        this.shopButton.setEnabled2(GamesManager.resolving);
        this.achievementsButton.setEnabled2(GamesManager.resolving);
        this.trayPanel.setState(GamesManager.resolving, 0);
        this.trayPanel.setState(GamesManager.resolving, 1);
        this.moreButton.setEnabled2(GamesManager.resolving);
    }

    @Override
    public final boolean isMoving() {
        return this.targetState != this.currentState;
    }

    /**
     * Measures the target section the way rows are built, adding the height of the widget that
     * opens each row plus a 30 dp gap, then removing the final gap. A new row opens on the first
     * widget, after a full row, or for any widget two units wide. For spans 2, 1, 1, 2 this gives
     * h0 + h1 + h3 + 2 gaps.
     */
    @Override
    public final int getHeight() {
        int widthCursor = 0;
        int posY = 0;
        int GAP_DP = (int) (30.0f * AppResources.DENSITY_SCALE);
        for (int i = 0; i < this.views.size(); i++) {
            BoardWidget element = (BoardWidget) this.views.elementAt(i);
            if ((element.isSelectable())
                    && (element.getSection() == this.targetState)) {
                if ((widthCursor == 0)
                        || (widthCursor >= 2) || (element.getColumnSpan() >= 2)) {
                    posY += element.getHeight3();
                    posY += GAP_DP;
                    widthCursor = 0;
                }
                widthCursor += element.getColumnSpan();
            }
        }
        if (posY > 0) {
            posY -= GAP_DP;
        }
        return posY;
    }

    @Override
    public final int getPanelWidth() {
        return this.tokenMenu.getWidth();
    }

    /**
     * Stops any fling and drops the touch samples, so the next release starts a fresh estimate.
     */
    @Override
    public final void reset() {
        this.flingDistance = 0;
        this.touchHistory.clear();
    }

    @Override
    public final int getCurrent() {
        return this.currentState;
    }

    @Override
    public final int getLeft() {
        return this.x;
    }

    @Override
    public final int getTop() {
        return this.y;
    }

    /**
     * Places only the widgets of targetState. A widget that fills a row, after two half-width
     * units, is placed there, shifted right by half the panel width plus 15 dp if it is
     * half-width, and y advances by its height plus a 30 dp gap. Any other widget is placed at x
     * on the current row. With spans 1, 1 the first goes to (x, y) and the second to (x + w/2 + 15
     * dp, y). Widgets of other sections keep their positions, which the slide in draw relies on.
     */
    @Override
    public final synchronized void moveTo(int x, int y) {
        int gap = (int) (30.0f * AppResources.DENSITY_SCALE);
        int rowWidth = 0;
        int offsetY = 0;
        for (int i = 0; i < this.views.size(); i++) {
            BoardWidget element = (BoardWidget) this.views.elementAt(i);
            if ((element.isSelectable())
                    && (element.getSection() == this.targetState)) {
                rowWidth += element.getColumnSpan();
                // A row is full once two half-width units are placed
                if (rowWidth >= 2) {
                    int offsetX = 0;
                    if (element.getColumnSpan() == 1) {
                        offsetX = this.tokenMenu.getWidth() / 2
                                + (int) (15.0f * AppResources.DENSITY_SCALE);
                    }
                    element.moveTo(x + offsetX, y + offsetY);
                    offsetY += ((BoardWidget) this.views.elementAt(i)).getHeight3();
                    offsetY += gap;
                    rowWidth = 0;
                } else {
                    element.moveTo(x, y + offsetY);
                }
            }
        }
        this.x = x;
        this.y = y;
    }

    /**
     * Marks a finger as down and hides the scroll shadow. For a non-zero point a running fling is
     * stopped, and that press is swallowed without reaching any widget. A press at (0, 0) skips
     * the reset and goes straight to the widgets of the current section.
     */
    @Override
    public final void onPress(int x, int y) {
        this.flingPending = true;
        this.shadowAlpha = -128;
        if ((x != 0)
                && (y != 0)) {
            if (hasFling()) {
                reset();
                return;
            }
            reset();
        }
        for (int i = 0; i < this.views.size(); i++) {
            BoardWidget element = (BoardWidget) this.views.elementAt(i);
            if (element.getSection() == this.currentState) {
                element.setTouchPoint(x, y);
            }
        }
    }

    /**
     * Estimates a fling, then dispatches the release by the current section, with the sign-in
     * panel checked last. It returns whether something handled the tap.
     */
    @Override
    public final boolean onDragEnd(int x, int y) {
        boolean actionHandled = true;
        this.flingPending = false;
        // Estimate the fling from the touches recorded just before release
        if ((this.touchHistory.size() > 0)
                && (System.currentTimeMillis() - this.lastTouchTime <= 30L)) {
            int sum = 0;
            for (int i = 0; i < this.touchHistory.size(); i++) {
                sum += ((Integer) this.touchHistory.elementAt(i)).intValue();
            }
            int avg = sum / this.touchHistory.size();
            float delta = Math.abs(y - avg);
            // A fling needs a gap of more than 20 dp between the release and the average sample.
            // Its distance is capped at 250 dp and then scaled by density once more: at a scale of
            // 2, a 100 px gap passes the 40 px threshold and gives 200.
            if (delta > 20.0f * AppResources.DENSITY_SCALE) {
                this.flingDistance = ((int) (Math.min(delta, 250.0f * AppResources.DENSITY_SCALE) * AppResources.DENSITY_SCALE));
                // A release below the average sample (larger y) makes the fling add to y in draw.
                this.flingUp = (y > avg);
            }
        }
        if (this.currentState == 0) {
            if (this.settingsPanel.handleTouch(x, y)) {
                // Settings action 1 syncs the theme picker with the stored score and switches to
                // its section; actions 2 to 4 open the manual screen.
                if (this.settingsPanel.getAction() == 1) {
                    this.themePicker.setSelectedThemeId(this.settingsPanel
                            .getConfig().score);
                    setTurn(this.themePicker.getSection());
                } else if ((this.settingsPanel.getAction() == 2)
                        || (this.settingsPanel.getAction() == 3)
                        || (this.settingsPanel.getAction() == 4)) {
                    Intent intent = new Intent(this.activity,
                            ManualActivity.class);
                    intent.putExtra("doc", "unlock_token_en.html");

                    this.activity.startActivity(intent);
                }
                return actionHandled;
            }
            if (this.achievementsButton.isTapped(x, y)) {
                setTurn(this.achievementView.getSection());
                return actionHandled;
            } else if (this.shopButton.isTapped(x, y)) {
                setTurn(this.shopPanel.getSection());
                return actionHandled;
            } else if (this.moreButton.isTapped(x, y)) {
                setTurn(this.colorPanel.getSection());
                return actionHandled;
            } else if (this.tokenMenu.handleTouch(x, y)) {
                // The token panel is configured only when the switch to its section is accepted.
                // Slot 4 takes the menu's common token, and any other slot takes player 0's token
                // for that slot.
                if (setTurn(this.tokenPanel.getSection())) {
                    int row = this.tokenMenu.getSelector().getSelectedSlot();
                    int column = row != 4 ? AppResources.PlayerSlot.tokens[0][row]
                            : this.tokenMenu.getSelector().getCommonToken();
                    this.tokenPanel.configure(0, row,
                            column, (int) (40.0f * AppResources.DENSITY_SCALE));
                }
                return actionHandled;
            } else if ((this.startButtons[0].isTapped(x, y))
                    || (this.startButtons[1].isTapped(x, y))) {
                // The display count is saved on each start until it reaches 3, which then decides
                // where placeGooglePlus puts the sign-in panel.
                if (Settings2.gplusDisplayCount < 3) {
                    GameStore.putLookup(this.activity, "gplus_display_count",
                            String.valueOf(++Settings2.gplusDisplayCount));
                }
                AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.clickSound);
                this.activity.prepareTokenTheme(false);
                return actionHandled;
            }
        } else if (this.currentState == 1) {
            // A hit on the achievement view returns false at once, without reaching the sign-in
            // panel check.
            if (this.achievementView.hitTest(x, y)) {
                return false;
            }
        } else if (this.currentState == 3) {
            if (this.shopPanel.onTap(x, y)) {
                return true;
            }
        } else if (this.currentState == 5) {
            if (this.tokenPanel.onTap(x, y)) {
                // A picked token resets the token menu only when the return to section 0 is
                // accepted.
                if ((this.tokenPanel.getPickedId() != -1) && (setTurn(0)))
                    this.tokenMenu.reset();
                return actionHandled;
            }
        } else if (this.currentState == 6) {
            if (this.themePicker.handleTap(x, y)) {
                if (this.themePicker
                        .getSelectedId() == -1) {
                    // Cancelling the theme picker, shown by a selected id of -1, goes to section
                    // 3.
                    setTurn(3);
                } else {
                    // score holds the theme id times 16, so a score of 35 gives theme 2. The
                    // config is saved only when the switch back to section 0 is accepted and the
                    // theme differs.
                    int currentTheme = Math.abs(this.settingsPanel
                            .getConfig().score / 16);

                    if ((setTurn(0))
                            && (this.themePicker
                            .getSelectedId() != currentTheme)) {
                        this.settingsPanel.getConfig().score = AchievementTracker
                                .nearestAvailable(this.themePicker
                                        .getSelectedId() * 16);

                        this.settingsPanel.applyConfig();
                        GameStore
                                .savePanel(this.activity,
                                        this.settingsPanel.getConfig());
                    }
                }
                return actionHandled;
            }
        } else if (this.currentState == 4) {
            // A colour change makes the token menu, shop, settings and tray drop their cached
            // visuals so they redraw.
            if (this.colorPanel.hitTest(x, y)) {
                this.tokenMenu.reset();
                this.shopPanel.invalidateItems();
                this.settingsPanel.invalidate();
                this.trayPanel.invalidateBitmaps();
                return actionHandled;
            }
            if (this.basePositionsPanel.selectTile(x, y)) {
                return actionHandled;
            }
        }
        // The sign-in panel reacts only to a tap on its icon, and only while its own section is on
        // screen.
        if ((this.googlePlusButton == null)
                || (!this.googlePlusButton.isIconTapped(x, y))
                || (this.currentState != this.googlePlusButton.getSection())) {
            actionHandled = false;
        } else {
            switch (this.googlePlusButton.getState()) {
            // Status 1 queues status 4, marks pendingSignOut so the panel is placed with its
            // animated rule, and starts the sign-in with isLogOut true.
            case 1:
                setConnectionStatus(4);
                this.pendingSignOut = true;
                startSignIn(true);
                break;
            case 2:
                // The confirmation dialog is built on first use and then reused; its listeners
                // receive this board.
                if (this.signOutDialog == null) {
                    this.signOutDialog = new Dialog(this.activity,
                            R.style.Theme_SlideInDialog);
                    // The service name is the string value of Context.LAYOUT_INFLATER_SERVICE.
                    LinearLayout layout = (LinearLayout) ((LayoutInflater) this.activity
                            .getSystemService("layout_inflater")).inflate(
                            R.layout.confirm_dialog, null);

                    this.signOutDialog.setContentView(layout);
                    TextView questionView = (TextView) layout
                            .findViewById(R.id.txt_question);
                    questionView.setTypeface(AppResources.typeface);
                    questionView.setTextSize(16.0f);
                    questionView.setTextColor(-1);
                    questionView
                            .setText("Your unlocked tokens and achievements will be lost from this device if you sign out, proceed anyway?");
                    Button okButton = (Button) layout
                            .findViewById(R.id.btn_ok);
                    okButton.setOnClickListener(new ConnectClickListener(
                            this));
                    // Searching the dialog works only because setContentView has already attached
                    // the inflated layout.
                    Button cancelButton = (Button) this.signOutDialog
                            .findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(new CancelClickListener(
                            this));

                    this.signOutDialog
                            .setOnDismissListener(new DismissListener(this));
                    WindowManager.LayoutParams attributes = this.signOutDialog
                            .getWindow().getAttributes();
                    // Dims the screen behind the dialog to 40 %.
                    attributes.dimAmount = 0.4f;
                    this.signOutDialog.getWindow().setAttributes(
                            attributes);
                }
                this.signOutDialog.show();
                break;
            // Status 3 queues status 4 and starts the sign-in with isLogOut false.
            case 3:
                setConnectionStatus(4);
                startSignIn(false);
                break;
            default:
                break;
            }
        }
        return actionHandled;
    }

    /**
     * The width becomes the slide distance used by draw, and every widget gets the same size,
     * including those of hidden sections.
     */
    @Override
    public final void resize(int x, int y) {
        this.tabWidth = x;
        for (int i = 0; i < this.views.size(); i++) {
            BoardWidget element = (BoardWidget) this.views.elementAt(i);
            element.setSize(x, y);
        }
    }

    /**
     * Clears pendingSignOut. When deselected, it blanks the names of all player slots of type 0,
     * then passes the flag to every widget.
     */
    @Override
    public final void setAnimated(boolean selected) {
        this.pendingSignOut = false;
        if (!selected) {
            for (int i = 0; i < AppResources.PlayerSlot.playerTypes.length; i++) {
                if (AppResources.PlayerSlot.playerTypes[i] == 0)
                    AppResources.PlayerSlot.playerNames[i] = "";
            }
        }
        for (int i = 0; i < this.views.size(); i++) {
            ((BoardWidget) this.views.elementAt(i)).setSelectedState(selected);
        }
    }

    /**
     * When the API client exists and its U() check passes, a(activity, 900) is called, and a
     * SendIntentException from it is caught and ends the method. Otherwise a ConnectThread is
     * started for isLogOut true and a ReconnectThread for false, each given this board.
     */
    public final void startSignIn(boolean isLogOut) {
        if (GamesManager.apiClient != null && GamesManager.apiClient.U()) {
            try {
                GamesManager.apiClient.a(activity, 900);
            } catch (IntentSender.SendIntentException e) {
            }
        } else if (isLogOut) {
            new ConnectThread(this).start();
        } else {
            new ReconnectThread(this).start();
        }
    }
}
