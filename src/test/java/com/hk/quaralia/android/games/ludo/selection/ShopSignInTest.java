/*
 * Drives the whole app as a user would: startTitle launches the title through Host and keeps its
 * content view and a bitmap of its size in fields, and every other helper (frames, tap, section,
 * waitFor) uses those fields, so startTitle or openBoard must run first in each test. Taps go
 * straight to the view's onTouchEvent, and each frame runs the main looper's posted work before
 * drawing into the bitmap, which is how the stub Play services clients deliver their callbacks.
 * Private fields are read with Host.get. The packed, unlocked and serviceState helpers build and
 * read the byte form of unlocks and scores held by the in-memory app-state client, whose state is
 * static and shared by all clients.
 */
package com.hk.quaralia.android.games.ludo.selection;

import static com.hk.quaralia.android.games.ludo.Host.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.a.m;
import com.google.android.gms.common.data.DataHolder;
import com.hk.quaralia.android.games.ludo.Host;
import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.billing.BillingManager;
import com.hk.quaralia.android.games.ludo.billing.BillingProductIds;
import com.hk.quaralia.android.games.ludo.billing.PurchaseCallback;
import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.billing.data.IabHelper;
import com.hk.quaralia.android.games.ludo.board.widget.PlayerCard;
import com.hk.quaralia.android.games.ludo.board.widget.UpgradeBanner;
import com.hk.quaralia.android.games.ludo.board2.LudoBoardView;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.model.Packer;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.model.Unpacker;
import com.hk.quaralia.android.games.ludo.piece.PulsePiece;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.theme.picker.BoardWidget;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Achievements, medals, shop and sign-in: the sections of the board screen behind the title's
 * Play button, reached from SplashActivity and driven by taps on the title view. The title and
 * board keep their parts in non-public fields, which are read by reflection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopSignInTest {

    private LudoTitleActivity title;
    private View view;
    private Bitmap screen;

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    /** Splash, its delay, then the title activity from the intent that the splash starts. */
    private LudoTitleActivity startTitle() {
        title = Host.startTitle(null);
        view = ((ViewGroup) title.findViewById(android.R.id.content)).getChildAt(0);
        // The view must already be laid out: createBitmap rejects a zero width or height.
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        frames(2);
        return title;
    }

    /** The board screen behind the title's Play button. */
    private LudoBoardView openBoard() throws Exception {
        startTitle();
        return play();
    }

    private LudoBoardView play() throws Exception {
        PulsePiece play = (PulsePiece) get(title, "playButton");
        tap(play.getX(), play.getY());
        // Twenty frames let the switch to the board run its posted work and redraws before
        // currentScreen is read by reflection.
        frames(20);
        return (LudoBoardView) get(title, "currentScreen");
    }

    /** Frames of the title surface as its draw thread draws them, with posted work run between. */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Runs every task posted to the main looper, including the stub clients' connection
            // and load callbacks, before the frame is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            view.draw(new Canvas(screen));
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls for up to 400 rounds of 10 ms plus one frame each, so work on other threads and
        // posted work both get to run; the assert after the loop fails the test if the condition
        // never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, sent to the view itself rather than
        // dispatched through the window.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    /** Opens a section with its button on the board, or goes back to section 0. */
    private void section(LudoBoardView board, String button) throws Exception {
        if (button == null) {
            // With no button the back press returns the board to section 0, as the first test
            // checks.
            title.onBackPressed();
        } else {
            BoardWidget w = (BoardWidget) get(board, button);
            tap(w.getX() + 10, w.getY() + w.getHeight3() / 2);
        }
        frames(8);
    }

    /** Whether a packed state (scores and unlock bits, as the app-state service holds it) has the id. */
    private static boolean unlocked(byte[] packed, int id) throws Exception {
        byte[] bits = AesCipher.decryptBytes(new Unpacker(packed).readData());
        // Byte id / 8, bit id % 8 counted from the low end: id 10 is bit 2 of byte 1. An id past
        // the end of the array counts as locked instead of throwing.
        return id / 8 < bits.length && (bits[id / 8] >> (id % 8) & 1) == 1;
    }

    /** A state as a device saves it: the first four tokens, which every player has, and one more. */
    private static byte[] packed(int id, int score) {
        AchievementTracker t = new AchievementTracker();
        for (int first = 0; first < 4; first++) {
            t.unlockToken(first);
        }
        // packed(6, 30) thus holds tokens 0 to 3 and 6, with 30 in the first score slot and 0 in
        // the others.
        t.unlockToken(id);
        int[] scores = new int[AppResources.maxScores.length];
        scores[0] = score;
        return new Packer(t.getData(), scores).toBytes();
    }

    /** The state the app-state service holds, as a load gives it. */
    private static byte[] serviceState() {
        // A one-element array lets the anonymous listener hand the data out, since it can only
        // capture effectively final locals.
        final byte[][] got = new byte[1][];
        GamesManager.appStateClient.a(new m() {
            public void a(int status, int key, byte[] data) {
                got[0] = data;
            }
            public void a(int key, String version, byte[] local, byte[] server) {
            }
        });
        // The stub posts the load result, so it is in got only after the looper runs; before any
        // save the data is null with status 2002.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void achievementsAndMedalsShowTrackerStateAndAnUnlockIsToastedAndSaved() throws Exception {
        startTitle();
        // All of the first group's tokens but one are unlocked.
        for (int id = 4; id < 10; id++) {
            AppResources.remoteTracker.unlockToken(id);
        }
        AppResources.remoteTracker.unlockToken(15);
        LudoBoardView board = play();
        // Achievements: a row per achievement group of the tracker.
        section(board, "achievementsButton");
        // Section numbers seen in these tests: 0 home, 1 achievements, 3 shop, 4 MORE.
        assertEquals(1, board.getCurrent());
        AchievementView list = (AchievementView) get(board, "achievementView");
        assertEquals(AchievementTracker.ownedGroups.size(), ((Vector) get(list, "textLayouts")).size());
        // A group whose last token is unlocked is shown as unlocked, with its image loading.
        java.util.Hashtable images = (java.util.Hashtable) get(list, "bitmapCache");
        assertTrue(images.containsKey(GameConstants.ITEM_0));
        assertFalse(images.containsKey(GameConstants.ITEM_21));
        section(board, null);
        // Medals (under MORE): the strip with the best scores is built.
        section(board, "moreButton");
        assertEquals(4, board.getCurrent());
        assertNotNull(get(get(board, "medalsPanel"), "medalsBitmap"));
        section(board, null);
        assertEquals(0, board.getCurrent());

        // The last token of the group is up; one coin and one cell are left.
        SettingsPanel unlock = (SettingsPanel) get(board, "settingsPanel");
        Profile p = unlock.getConfig();
        assertEquals(10, p.score);
        p.wins = 1;
        p.targetScore = 1;
        assertFalse(AchievementTracker.closedGroups.contains(GameConstants.ITEM_0));
        tap((RectF) get(unlock, "fireButtonRect"));
        // The toast comes only after the work the tap starts has run, so the test polls for it
        // instead of asserting at once.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The group is complete: the toast says so, and the unlock was saved.
        assertTrue(AchievementTracker.isUnlocked(10));
        assertTrue(AchievementTracker.closedGroups.contains(GameConstants.ITEM_0));
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Achievement unlocked:", ((TextView) toast.findViewById(R.id.title)).getText().toString());
        assertEquals(GameConstants.ITEM_0.label, ((TextView) toast.findViewById(R.id.content)).getText().toString());

        // A new start loads the unlocks saved in map2 (checked against map2cs).
        startTitle();
        assertTrue(AchievementTracker.isUnlocked(10));
        assertTrue(AchievementTracker.closedGroups.contains(GameConstants.ITEM_0));
    }

    @Test
    public void shopListsProductsAndShowsTheUnpaidAnswer() throws Exception {
        LudoBoardView board = openBoard();
        // 4 is also what BillingManager.status holds once set up in a later test, and it turns 2
        // while a purchase waits for its answer.
        assertEquals(4, AppResources.GameSession.status);
        // Products are offered once a first token is unlocked.
        AppResources.remoteTracker.unlockToken(4);
        section(board, "shopButton");
        assertEquals(3, board.getCurrent());
        Vector items = (Vector) get(get(board, "shopPanel"), "items");
        int themes = 0;
        PlayerCard card = null;
        // A card counts one theme group, or two when it has a secondary theme; card keeps the
        // first card for the purchase tap.
        for (Object item : items) {
            if (item instanceof PlayerCard) {
                themes += ((PlayerCard) item).getSecondaryTheme() == null ? 1 : 2;
                card = card == null ? (PlayerCard) item : card;
            }
        }
        // Every product's theme groups, and the upgrade pack first after the ads note.
        Vector groups = new Vector();
        // mapSkuToItems fills the shared list AchievementTracker.cachedIds, so its contents are
        // copied after each call before the next call uses it.
        for (String sku : BillingManager.productSkus) {
            BillingManager.mapSkuToItems(sku, AchievementTracker.cachedIds);
            groups.addAll(AchievementTracker.cachedIds);
        }
        // The shop shows exactly the theme groups the product skus map to.
        assertEquals(groups.size(), themes);
        assertTrue(items.elementAt(1) instanceof UpgradeBanner);

        // A purchase goes to the billing service; the shop is dimmed until its answer comes.
        int wins = ((SettingsPanel) get(board, "settingsPanel")).getConfig().wins;
        tap(card.getX() + card.getWidth() / 2, card.getY() + card.getHeight() / 2);
        assertEquals(2, AppResources.GameSession.status);
        // One draw without idling captures the dimmed shop; its blue channel at (1, 1) is compared
        // with a later frame.
        view.draw(new Canvas(screen));
        int dimmed = Color.blue(screen.getPixel(1, 1));
        frames(2);
        // Unpaid: the shop is live again, the product is still offered and nothing is unlocked.
        assertEquals(4, AppResources.GameSession.status);
        assertTrue(Color.blue(screen.getPixel(1, 1)) > dimmed);
        assertFalse(AppResources.GameSession.inventory.hasPurchase(card.getTitle()));
        assertTrue(items.contains(card));
        assertFalse(AppResources.UNLOCKED);
        assertEquals(wins, ((SettingsPanel) get(board, "settingsPanel")).getConfig().wins);
    }

    @Test
    public void unpaidPurchaseUnlocksNothingWhileAnOwnedUpgradeUnlocks() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Object[] answer = new Object[2];
        PurchaseCallback shop = new PurchaseCallback() {
            public void onRequestFinished() {
            }
            public void onInventoryQueried(GameEvent result, GameAction purchase) {
                answer[0] = result;
                answer[1] = purchase;
            }
            public void onPurchaseConsumed(GameAction purchase, GameEvent result) {
            }
        };
        BillingManager billing = new BillingManager(host, shop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, billing.status);
        billing.launchPurchase(BillingProductIds.skuMainAccount);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing owned, the purchase ends in onInventoryQueried with a failed result and no
        // purchase.
        assertFalse(((GameEvent) answer[0]).isSuccess());
        assertNull(answer[1]);
        assertEquals(4, billing.status);
        assertFalse(billing.inventory.hasPurchase(BillingProductIds.skuMainAccount));
        assertFalse(AppResources.UNLOCKED);
        assertTrue(AppResources.showAds);

        // The paid path: only once the store holds the purchase does a query unlock.
        IabHelper.setOwned(BillingProductIds.skuMainAccount, true);
        try {
            billing.queryInventory();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AppResources.UNLOCKED);
            assertFalse(AppResources.showAds);
        } finally {
            IabHelper.setOwned(BillingProductIds.skuMainAccount, false);
        }
    }

    @Test
    public void signInSyncsAndSavesUnlocksAndSignOutConfirms() throws Exception {
        LudoBoardView board = openBoard();
        final SignInPanel panel = (SignInPanel) get(board, "googlePlusButton");
        assertEquals(1, panel.getState());   // signed out
        // Tapping the icon while signed out starts connecting; the stub clients connect at once
        // but post their callbacks, which the next frames run.
        tap((RectF) get(panel, "iconRect"));
        frames(1);
        assertEquals(4, panel.getState());   // syncing
        waitFor(() -> panel.getState() == 2);   // signed in: both clients connected
        assertTrue(Settings2.autoSignIn);
        assertTrue(GamesManager.appStateClient.isConnected());
        // Waits also for the games client and for GamesManager to return to STATE_NONE, so the
        // later steps start from an idle GamesManager.
        waitFor(() -> GamesManager.gamesClient.isConnected() && GamesManager.state == GamesManager.STATE_NONE);

        // Unlocks are saved to the app-state service: here they complete the first group.
        for (int id = 4; id < 11; id++) {
            AppResources.remoteTracker.unlockToken(id);
        }
        AppResources.remoteTracker.unlockToken(15);
        // saveGameState writes the packed state to the app-state stub; serviceState loads it back
        // to check bit 10.
        LudoTitleActivity.saveGameState(title);
        assertTrue(unlocked(serviceState(), 10));
        // Syncing: of the achievements the games service lists as locked, the completed one is
        // unlocked there.
        title.a(0, new com.google.android.gms.games.a.b(new DataHolder(
                new String[] {GameConstants.ITEM_0.serviceId, GameConstants.ITEM_21.serviceId}, new int[] {1, 1})));
        final Vector onService = new Vector();
        // Asks the games client for its list after the sync and collects aH() of each entry for
        // comparison with the service ids.
        GamesManager.gamesClient.a((int status, com.google.android.gms.games.a.b list) -> {
            for (Object a : list) {
                onService.add(((com.google.android.gms.games.a.a) a).aH());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onService.contains(GameConstants.ITEM_0.serviceId));
        assertFalse(onService.contains(GameConstants.ITEM_21.serviceId));

        // Sign out: confirmed, disconnected, signed out.
        if (board.getCurrent() != panel.getSection()) {
            section(board, "moreButton");
        }
        tap((RectF) get(panel, "iconRect"));
        // Pressing OK in the confirmation dialog carries out the sign-out, which the frames that
        // follow let finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        frames(2);
        assertEquals(1, panel.getState());
        assertFalse(GamesManager.appStateClient.isConnected());
        assertFalse(Settings2.autoSignIn);

        // A failed connection shows the error state.
        title.a(failure(false));
        frames(1);
        assertEquals(3, panel.getState());
    }

    /**
     * A failed connection result for title.a: U() gives whether it can be resolved, a(...) starts
     * an activity with the action resolve for the given request code, and the error code is fixed
     * at 4.
     */
    private static com.google.android.gms.common.a failure(final boolean resolvable) {
        return new com.google.android.gms.common.a() {
            public boolean U() {
                return resolvable;
            }
            public void a(Activity activity, int requestCode) {
                activity.startActivityForResult(new Intent("resolve"), requestCode);
            }
            public int getErrorCode() {
                return 4;
            }
        };
    }

    @Test
    public void resolvedSignInComesBackThroughRequest900AndLoadsSavedUnlocks() throws Exception {
        LudoBoardView board = openBoard();
        final SignInPanel panel = (SignInPanel) get(board, "googlePlusButton");
        // The service holds an unlock from another device; this one has none.
        GamesManager.appStateClient.a(packed(6, 0));
        assertFalse(AchievementTracker.isUnlocked(6));
        // Connecting needs the user's consent: the resolution answers on request code 900.
        title.a(failure(true));
        // Robolectric records the resolution started for result; receiveResult hands it back to
        // the title as RESULT_OK with the request code it was started with.
        Intent resolution = shadowOf(title).getNextStartedActivityForResult().intent;
        shadowOf(title).receiveResult(resolution, Activity.RESULT_OK, null);
        waitFor(() -> panel.getState() == 2);
        assertTrue(AchievementTracker.isUnlocked(6));
    }

    @Test
    public void conflictMergesLocalAndServerUnlocksAndKeepsBestScores() throws Exception {
        startTitle();
        // A conflict whose local state holds token 6 and score 30 and whose server state holds
        // token 7 and score 50.
        title.a(0, "v1", packed(6, 30), packed(7, 50));
        shadowOf(Looper.getMainLooper()).idle();
        byte[] resolved = serviceState();
        assertTrue(unlocked(resolved, 6));
        assertTrue(unlocked(resolved, 7));
        // The resolved score is the larger one, 50, and both tokens are set in the resolved and
        // local state.
        assertEquals(50, new Unpacker(resolved).readScores()[0]);
        assertTrue(AchievementTracker.isUnlocked(6) && AchievementTracker.isUnlocked(7));
    }
}
