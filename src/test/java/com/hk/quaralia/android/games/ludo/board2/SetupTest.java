/*
 * Drives the title activity's setup screens through simulated touches under Robolectric, then
 * checks the shared player slots, the stored profile and settings, and the intents that were
 * started. Every test calls start first, which gives each helper a laid-out root view and a bitmap
 * to draw into. play or multiplay then taps a title button and reads back whichever screen is now
 * current. Each tap dispatches a down and an up to the root view, then draws frames so that slides
 * and animations advance. Tap points are computed from private widget fields read through
 * Host.get. The owned flag of the main account is shared between tests, so it is reset after each
 * one.
 */
package com.hk.quaralia.android.games.ludo.board2;

import static com.hk.quaralia.android.games.ludo.Host.get;
import static com.hk.quaralia.android.games.ludo.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hk.quaralia.android.games.ludo.Host;
import com.hk.quaralia.android.games.ludo.LudoActivity;
import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.ManualActivity;
import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.billing.BillingProductIds;
import com.hk.quaralia.android.games.ludo.billing.data.IabHelper;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.selection.SettingsPanel;
import com.hk.quaralia.android.games.ludo.selection.TokenSelectMenu;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.theme.picker.TabStrip;
import com.hk.quaralia.android.games.ludo.theme.picker.ThemePicker;
import com.hk.quaralia.android.games.ludo.theme.picker.TokenCollectionView;
import com.hk.quaralia.android.games.ludo.ui.panel2.PlayerListView;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The setup screens, reached from the program's start: splash, title, then Play (single player)
 * or Multiplay. Taps go through the title view's touch handling; the positions are read from the
 * widgets, whose fields the program keeps private, by reflection. The screen is tall so that
 * every theme row and token page lies within the height the widgets hit-test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class SetupTest {
    private LudoTitleActivity title;
    private View view;
    /**
     * Sized to the root view in start, so start must run before any frame or tap helper.
     */
    private Bitmap screen;

    @After
    public void notOwned() {
        // Tests that mark the full version as owned would otherwise leave it owned for every later
        // test in the same process.
        IabHelper.setOwned(BillingProductIds.skuMainAccount, false);
    }

    /**
     * The host's part: a new process, splash, its delay, the title activity from the intent the
     * splash starts.
     */
    private void start() throws Exception {
        Host.newProcess();
        title = Host.startTitle(null);
        // The wait lets the splash delay pass and the title lay out; without it getWidth and
        // getHeight below could be zero, and Bitmap.createBitmap rejects a zero size.
        idle(500);
        view = ((ViewGroup) title.findViewById(android.R.id.content)).getChildAt(0);
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Two frames before any tap, so the widgets have been drawn at least once before their
        // positions are read.
        frames(2);
        // The unlock help opens by itself once; it has been seen.
        GameStore.putLookup(title, "is_help_displayed", "Y");
    }

    /** Draws n frames of the title surface, as its draw thread does, running posted work between. */
    private void frames(int n) throws Exception {
        Method onDraw = view.getClass().getMethod("onDraw", Canvas.class);
        onDraw.setAccessible(true);
        for (int i = 0; i < n; i++) {
            // Each frame wraps a new Canvas around the same bitmap, and idle runs the posted work
            // before the next draw; eight frames therefore mean eight draw and idle rounds.
            onDraw.invoke(view, new Canvas(screen));
            idle(20);
        }
    }

    /** A finger down and up at one point, then the slide that may follow. */
    private void tap(float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Both events share the downTime t, so they form a single gesture; the up comes 100 later
        // at the same point, which makes it a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Eight frames let any slide the tap starts play out before the caller reads state.
        frames(8);
    }

    private void tap(RectF r) throws Exception {
        tap(r.centerX(), r.centerY());
    }

    private void tap(BaseWidget w) throws Exception {
        // Tapping 10 in from the widget's top-left corner puts the point inside it rather than on
        // its edge.
        tap(w.getX() + 10, w.getY() + 10);
    }

    private void tapTab(TabStrip strip, int tab) throws Exception {
        // tabRects holds one rectangle per tab, in tab order; the centre of the chosen one is
        // tapped.
        tap(((RectF[]) get(strip, "tabRects"))[tab]);
    }

    private void tapTitleButton(String name) throws Exception {
        Object button = get(title, name);
        // The title's buttons are reached by reflection, and their getX and getY return Integer,
        // which is unboxed to the tap point.
        tap((Integer) button.getClass().getMethod("getX").invoke(button),
                (Integer) button.getClass().getMethod("getY").invoke(button));
        // The extra 20 frames let the next screen finish sliding in, so currentScreen names the
        // new screen when play or multiplay reads it.
        frames(20);
    }

    /** Play on the title: the single-player setup slides in. */
    private LudoBoardView play() throws Exception {
        tapTitleButton("playButton");
        return get(title, "currentScreen");
    }

    /** Multiplay on the title, with no saved game: the multiplayer setup slides in. */
    private GamePanel multiplay() throws Exception {
        tapTitleButton("multiplayButton");
        return get(title, "currentScreen");
    }

    private Intent startedGame() {
        // Drains the queue of started activities and skips any that are not the game, such as the
        // help page. It returns the first game intent or null; either way every intent it reads is
        // consumed.
        for (Intent i; (i = shadowOf(title).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null
                    && i.getComponent().getClassName().equals(LudoActivity.class.getName())) {
                return i;
            }
        }
        return null;
    }

    private Profile storedProfile() {
        Profile p = new Profile();
        // Reads what GameStore holds, not what the panel shows, so assertions on it prove that a
        // change was saved.
        GameStore.loadPanel(title, p, true);
        return p;
    }

    /** Taps a token slot, then the given cell of the first page of the token collection. */
    private void pickToken(LudoBoardView board, RectF slot, int cell) throws Exception {
        tap(slot);
        TokenCollectionView tokens = get(board, "tokenPanel");
        Hashtable hits = get(tokens, "hitRects");
        // Waits up to 300 rounds of a 20 ms sleep plus one frame for a page to exist and the
        // chosen cell to have a hit rectangle. The first value in the table is taken as the first
        // page.
        for (int i = 0; i < 300 && (hits.isEmpty() || ((RectF[]) hits.values().iterator().next())[cell] == null); i++) {
            Thread.sleep(20);
            frames(1);
        }
        RectF hit = ((RectF[]) hits.values().iterator().next())[cell];
        RectF bounds = get(tokens, "bounds");
        int margin = get(tokens, "margin");
        // Hit rectangles are relative to the page, which sits below the panel bounds, a margin,
        // the tab strip and a second margin. With y 100, bounds height 200, margin 8 and tab
        // height 40, the page top is 356.
        float pageTop = tokens.getY() + bounds.height() + margin
                + ((TabStrip) get(tokens, "tab")).getHeight() + margin;
        tap(tokens.getX() + hit.centerX(), pageTop + hit.centerY());
    }

    /** Taps the theme picker row that shows the given theme. */
    private void tapTheme(ThemePicker picker, int themeId) throws Exception {
        Vector ids = get(picker, "themeIds");
        // indexOf gives the row of that theme in the picker's order; an id that is absent gives
        // -1.
        int row = ids.indexOf(themeId);
        // Rows start after the frame's height plus one rowSpacing, and each row takes itemHeight
        // plus rowSpacing. With y 50, frame 30, spacing 10, item 60 and row 2, the top is
        // 50+30+10+70*2 = 230, and the tap lands 20 into that row.
        float top = picker.getY() + ((RectF) get(picker, "frameRect")).height() + (int) get(picker, "rowSpacing")
                + ((int) get(picker, "itemHeight") + (int) get(picker, "rowSpacing")) * row;
        tap(picker.getX() + 20, top + 20);
    }

    @Test
    public void singlePlayerSetupChoosesTokensAndThemeThenStarts() throws Exception {
        // The four-slot selector is shown once the full version is owned.
        IabHelper.setOwned(BillingProductIds.skuMainAccount, true);
        start();
        LudoBoardView board = play();
        TokenSelectMenu menu = get(board, "tokenMenu");
        RectF[] slots = get(menu.getSelector(), "slotRects");

        // Slot 1 with cell 1 changes only the second token of player 0; the first stays at 0.
        pickToken(board, slots[1], 1);
        assertEquals(0, board.getCurrent());
        assertEquals(1, AppResources.PlayerSlot.tokens[0][1]);
        assertEquals(0, AppResources.PlayerSlot.tokens[0][0]);

        // The last slot applies the pick to all of player 0's tokens, so every entry becomes 2.
        pickToken(board, slots[4], 2);
        for (int t : AppResources.PlayerSlot.tokens[0]) {
            assertEquals(2, t);
        }

        SettingsPanel panel = get(board, "settingsPanel");
        // The dice area switches the board's current view to 6, where the theme picker is, and
        // choosing a theme returns it to 0.
        tap((RectF) get(panel, "diceRect"));
        assertEquals(6, board.getCurrent());
        tapTheme(get(board, "themePicker"), GameConstants.ITEM_21.trophyId);
        assertEquals(0, board.getCurrent());

        tap((BaseWidget) ((Object[]) get(board, "startButtons"))[0]);
        // The pause lets the posted game launch reach the queue that startedGame reads.
        idle(100);
        assertNotNull(startedGame());
    }

    @Test
    public void unlockPanelOpensItsHelpAndFireUnlocksTheToken() throws Exception {
        start();
        Profile stored = storedProfile();
        stored.wins = 3;
        // With three wins, one fire is affordable, and the single remaining cell makes that fire
        // complete the grid.
        stored.targetScore = 1;   // one cell left on the grid
        GameStore.savePanel(title, stored);
        LudoBoardView board = play();
        SettingsPanel panel = get(board, "settingsPanel");
        tap((RectF) get(panel, "headerRect"));
        Intent help = shadowOf(title).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("unlock_token_en.html", help.getStringExtra("doc"));

        // The token the next fire will unlock is the config's score.
        int token = panel.getConfig().score;
        assertFalse(AchievementTracker.isUnlocked(token));

        tap((RectF) get(panel, "fireButtonRect"));
        // A fire costs one win, taking three down to two.
        assertEquals(2, panel.getConfig().wins);
        Vector flight = get(panel, "burstAnimations");
        boolean flew = false;
        // Runs up to 3000 frames until the unlock lands; flew records whether the burst list was
        // non-empty at any frame along the way.
        for (int i = 0; i < 3000 && !AchievementTracker.isUnlocked(token); i++) {
            frames(1);
            flew |= !flight.isEmpty();
        }
        assertTrue(flew);
        assertTrue(AchievementTracker.isUnlocked(token));
        Profile saved = storedProfile();
        assertEquals(2, saved.wins);
        // Completing the grid leaves targetScore at 21 and moves score on by one past the unlocked
        // token.
        assertEquals(21, saved.targetScore);
        assertEquals(token + 1, saved.score);

        // The unlock outlives the title activity: a new one loads it back.
        Robolectric.buildActivity(LudoTitleActivity.class, title.getIntent()).setup();
        idle(500);
        assertTrue(AchievementTracker.isUnlocked(token));
    }

    @Test
    public void fireWithNoWinsLeftFiresNothing() throws Exception {
        start();
        Profile stored = storedProfile();
        stored.wins = 0;
        GameStore.savePanel(title, stored);
        LudoBoardView board = play();
        SettingsPanel panel = get(board, "settingsPanel");
        // The cell count before firing, used to show that a fire with no wins changes nothing.
        int cells = panel.getConfig().targetScore;

        tap((RectF) get(panel, "fireButtonRect"));
        frames(20);
        assertTrue(((Vector) get(panel, "flyingAnimations")).isEmpty());
        assertEquals(cells, panel.getConfig().targetScore);
        assertEquals(0, panel.getConfig().wins);
    }

    @Test
    public void themePickerKeepsLockedThemesAndRatingUnlocksOne() throws Exception {
        start();
        LudoBoardView board = play();
        tap((RectF) get(get(board, "settingsPanel"), "diceRect"));
        ThemePicker picker = get(board, "themePicker");

        // Fewer than two themes are complete: this one stays locked.
        tapTheme(picker, GameConstants.ITEM_23.trophyId);
        // A locked theme shows its dialog and the board stays on the picker view, 6.
        assertTrue(((Dialog) get(picker, "lockedDialog")).isShowing());
        assertEquals(6, board.getCurrent());
        ((Dialog) get(picker, "lockedDialog")).findViewById(R.id.btn_ok).performClick();

        // This one asks for a rating first; rating opens the store page of this app.
        tapTheme(picker, GameConstants.ITEM_22.trophyId);
        Dialog rate = get(picker, "ratingDialog");
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btn_ok).performClick();
        // The next started activity is the store page for this package, so the view action and its
        // data are checked.
        Intent store = shadowOf(title).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + title.getPackageName(), store.getDataString());
        assertEquals("Y", GameStore.getLookup(title, "is_rated", null));

        // Now it can be chosen, and the choice is saved.
        tapTheme(picker, GameConstants.ITEM_22.trophyId);
        assertEquals(0, board.getCurrent());
        // The stored score divided by 16 gives the chosen theme's id, the same trophyId times 16
        // shape used in AchievementTrackerTest.
        assertEquals(GameConstants.ITEM_22.trophyId, storedProfile().score / 16);
        // Every preview loaded for the picker must have finished without setting its failed flag.
        for (Object loader : ((Hashtable) get(picker, "previewLoaders")).values()) {
            assertFalse((Boolean) get(loader, "failed"));
        }
    }

    @Test
    public void ratingWithNoStoreAppOnTheDeviceStillClosesAndUnlocks() throws Exception {
        start();
        LudoBoardView board = play();
        tap((RectF) get(get(board, "settingsPanel"), "diceRect"));
        ThemePicker picker = get(board, "themePicker");
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, so the rating button must cope with a failed launch.
        shadowOf(title.getApplication()).checkActivities(true);   // nothing handles the store link
        tapTheme(picker, GameConstants.ITEM_22.trophyId);
        Dialog rate = get(picker, "ratingDialog");
        rate.findViewById(R.id.btn_ok).performClick();
        // Despite the failed launch, the dialog is dismissed and the rated flag is still stored.
        assertFalse(rate.isShowing());
        assertEquals("Y", GameStore.getLookup(title, "is_rated", null));
    }

    @Test
    public void withEveryThemeDoneTheShopBannerCountsInThePickersHeight() throws Exception {
        start();
        // Unlocking iterates over a copy of availableIds, so the loop does not depend on whether
        // unlocking changes that list.
        for (Object id : new Vector((Vector) AchievementTracker.availableIds)) {
            AppResources.localTracker.unlockToken((Integer) id);
        }
        LudoBoardView board = play();
        tap((RectF) get(get(board, "settingsPanel"), "diceRect"));
        ThemePicker picker = get(board, "themePicker");
        assertNotNull(get(picker, "shopBanner"));
        // Every row is drawn; the last one ends where the reported height does.
        assertEquals((int) get(picker, "contentBottom") - picker.getY(), picker.getHeight3());
    }

    @Test
    public void multiplayerSeatsNameLevelAndTakeOff() throws Exception {
        start();
        GamePanel panel = multiplay();
        PlayerListView seats = get(panel, "playerList");
        // Tab 0, 1 or 2 on a seat's panel sets that seat's player type to the same number: seat 3
        // gets 2, seat 2 gets 1 and seat 0 gets 0.
        tapTab(seats.getPlayer(3).getPanel(), 2);
        tapTab(seats.getPlayer(2).getPanel(), 1);
        tapTab(seats.getPlayer(0).getPanel(), 0);
        assertEquals(0, AppResources.PlayerSlot.playerTypes[0]);
        assertEquals(1, AppResources.PlayerSlot.playerTypes[2]);
        assertEquals(2, AppResources.PlayerSlot.playerTypes[3]);

        tap((RectF) get(seats.getPlayer(2), "nameRect"));
        // The name dialog is the latest one shown; the typed text is stored in playerNames at the
        // seat's index once OK is clicked.
        Dialog names = ShadowDialog.getLatestDialog();
        assertTrue(names.isShowing());
        ((EditText) names.findViewById(R.id.txt_name)).setText("Ann");
        names.findViewById(R.id.btn_ok).performClick();
        assertEquals("Ann", AppResources.PlayerSlot.playerNames[2]);

        tapTab(get(get(panel, "aiLevelPanel"), "levelSelector"), 0);
        assertEquals(0, AppResources.PlayerSlot.ruleLevel);
        // Tab 0 of the take-off selector stores the string "5" rather than a number.
        tapTab(get(get(panel, "takeOffSelector"), "optionSelector"), 0);
        assertEquals("5", AppResources.PlayerSlot.takeOffNumbers);
    }

    @Test
    public void savedMultiplayerGameAsksToRestoreFirst() throws Exception {
        start();
        // A saved game of type 1 makes Multiplay ask to restore instead of sliding the setup in.
        GameStore.saveGame(title, 1, new Game(4, 1));
        tapTitleButton("multiplayButton");
        Dialog ask = get(title, "restoreDialog");
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_ok).performClick();
        idle(100);
        Intent game = startedGame();
        // Accepting the restore starts the game with the saved type and is_restore set to true.
        assertEquals(1, game.getIntExtra("game_type", -1));
        assertTrue(game.getBooleanExtra("is_restore", false));
    }

    @Test
    public void startSavesTheSettingsAndStartsTheGame() throws Exception {
        start();
        GamePanel panel = multiplay();
        PlayerListView seats = get(panel, "playerList");
        tapTab(seats.getPlayer(1).getPanel(), 2);
        tap((BaseWidget) ((Object[]) get(panel, "startButtons"))[0]);
        idle(100);
        Intent game = startedGame();
        assertEquals(1, game.getIntExtra("game_type", -1));
        // The default here is true, so the assertion passes only if the intent carries false
        // explicitly.
        assertFalse(game.getBooleanExtra("is_restore", true));
        Settings2 saved = new Settings2();
        // The settings are stored under settings_1 as AES-encrypted JSON; they are decrypted and
        // parsed here to confirm that seat 1's type 2 was saved.
        Settings2.fromJson(new JSONObject(AesCipher.decrypt(GameStore.getLookup(title, "settings_1", null))), saved);
        assertEquals(2, saved.playerTypes[1]);
    }

    @Test
    public void startWithEverySeatOffAsksForAPlayer() throws Exception {
        start();
        GamePanel panel = multiplay();
        PlayerListView seats = get(panel, "playerList");
        // Tab 2 on every seat leaves the game with no player in any seat.
        for (int i = 0; i < 4; i++) {
            tapTab(seats.getPlayer(i).getPanel(), 2);
        }
        tap((BaseWidget) ((Object[]) get(panel, "startButtons"))[0]);
        idle(100);
        assertTrue(((Dialog) get(panel, "confirmDialog")).isShowing());
        // Only the confirmation dialog appears, and no game intent is queued.
        assertNull(startedGame());
    }

    @Test
    public void colourPickSwapsColourAndBaseWithTheOtherSeat() throws Exception {
        start();
        GamePanel panel = multiplay();
        PlayerListView seats = get(panel, "playerList");
        tap((RectF) get(seats.getPlayer(0), "colorRect"));
        Dialog colours = ShadowDialog.getLatestDialog();
        View dialog = colours.getWindow().getDecorView();
        idle(100);
        // The four swatches stand side by side, each within the dialog's width.
        int[] at = new int[2];
        // The swatches are tagged with the integers 0 to 3; each must have a width and lie within
        // the dialog horizontally.
        for (int tag = 0; tag < 4; tag++) {
            View swatch = dialog.findViewWithTag(tag);
            swatch.getLocationInWindow(at);
            assertTrue(swatch.getWidth() > 0 && at[0] >= 0 && at[0] + swatch.getWidth() <= dialog.getWidth());
        }
        // Choosing swatch 1 for seat 0 swaps the two seats, so seat 0 gets 1 and seat 1 gets 0,
        // and the dialog closes.
        dialog.findViewWithTag(1).performClick();
        frames(2);
        assertEquals(1, AppResources.PlayerSlot.playerIndex[0]);
        assertEquals(0, AppResources.PlayerSlot.playerIndex[1]);
        assertFalse(colours.isShowing());
    }
}
