/*
 * Robolectric tests that play whole Ludo games by script. host() sets the statics and the reported
 * free memory; start() passes through the title, launches LudoActivity and draws frames until the
 * board has loaded. A saved game can instead be built with saved() and restored through GameStore.
 * During play, frames() draws one frame at a time and, before each draw, writes the next face from
 * the rolls deque into a pending roll move, so dice results are decided by the test. roll(),
 * until() and tap() wait on bounded loops of frames and send taps at sprite centres, while state()
 * prints the board when a wait fails.
 */
package com.hk.quaralia.android.games.ludo.board;

import static com.hk.quaralia.android.games.ludo.Host.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.hk.quaralia.android.games.ludo.Host;
import com.hk.quaralia.android.games.ludo.LudoActivity;
import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.ManualActivity;
import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.billing.BillingProductIds;
import com.hk.quaralia.android.games.ludo.billing.data.IabHelper;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.model.Move;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A game as the program runs it: the settings stored as the setup screens store them, LudoActivity
 * started with StartGameRunnable's extras, its surface drawn frame by frame (the host's surface
 * gives no canvas) and tapped through its touch handling. The die lands on the face that the roll
 * move the game queues names (path[0], -1 for a random face): a test writes the face into that move.
 * Positions are path indices: 0..3 base, 4 start, 5..54 track, 55..60 home column, 60 the goal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Faces waiting to be written into roll moves; a face added before the computer's turn decides
     * the computer's roll too.
     */
    private final Deque<Integer> rolls = new ArrayDeque<>();
    private LudoActivity game;
    private View surface;
    /**
     * Found by reflection on the surface's own class and invoked for every frame in place of a
     * draw thread.
     */
    private Method onDraw;
    /**
     * One bitmap reused for every frame; pixel checks read whatever the last frame drew.
     */
    private Bitmap screen;
    /**
     * Null until start() has loaded the board; frames() writes no faces while it is null, and
     * tests that start a second game clear it first so the old board is never touched.
     */
    private GameBoardView board;

    @Before
    public void host() {
        // The host's part: media info, enough free memory, a new process's statics.
        Host.newProcess();
        // 512L << 20 is 536,870,912 bytes (512 MiB) reported as available by the shadow
        // ActivityManager.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        AppResources.showAds = true;
        AppResources.UNLOCKED = false;
        AppResources.PlayerSlot = new Settings2();
        // Stored as "Y", the same value the manual stores for is_help_displayed once shown.
        GameStore.putLookup(app, "is_rules_displayed", "Y");
    }

    @After
    public void notOwned() {
        // The owned flag is static and outlives a test;
        // adBannerSitsInItsRowAndTheBoardKeepsItsHeight sets it, so it is cleared after every
        // test.
        IabHelper.setOwned(BillingProductIds.skuMainAccount, false);
    }

    /** START on a setup screen: the settings stored as StartGameRunnable stores them. */
    private void storeSettings(int type, int... seats) throws Exception {
        Settings2 settings = new Settings2();
        // Seat values as these tests use them: 1 a human, 0 the computer, 2 a seat left out of
        // play.
        settings.playerTypes = seats;
        GameStore.putLookup(app, "settings_" + type, AesCipher.encrypt(Settings2.toJson(settings).toString()));
    }

    /** A game as closeGame saves it, all pieces in their bases, seat to move next; a test sets its state. */
    private Game saved(int type, int seat, int... seats) throws Exception {
        storeSettings(type, seats);
        // Game takes the seat to move first and then the game type.
        Game saved = new Game(seat, type);
        saved.settings = new Settings2();
        saved.settings.playerTypes = seats;
        for (int[] pieces : saved.positions) {
            for (int n = 0; n < 4; n++) {
                // Piece n of every seat sits at path index n, so the four pieces fill base cells
                // 0..3.
                pieces[n] = n;
            }
        }
        return saved;
    }

    /** The next START of that type restores the saved game. */
    private void restore(Game saved) throws Exception {
        // Saved under the game's mode, the same key that start(mode, true) restores from.
        GameStore.saveGame(app, saved.mode, saved);
        start(saved.mode, true);
    }

    /**
     * The program's start (splash, then the title, which loads the achievements), then LudoActivity
     * from StartGameRunnable's intent, drawn until its loader has shown the board.
     */
    private void start(int type, boolean restore) throws Exception {
        // Only the title's effect on the statics is needed, so it is finished at once.
        Host.startTitle(null).finish();
        Intent intent = new Intent(app, LudoActivity.class)
                .putExtra("is_restore", restore).putExtra("game_type", type);
        game = Robolectric.buildActivity(LudoActivity.class, intent).setup().get();
        surface = ((ViewGroup) game.findViewById(R.id.view_block)).getChildAt(0);
        onDraw = surface.getClass().getMethod("onDraw", Canvas.class);
        onDraw.setAccessible(true);
        screen = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 400 rounds of one frame plus a real 20 ms sleep (at least 8 s) wait for
        // boardLoaded, which the assertion then requires.
        for (int i = 0; i < 400 && !(Boolean) get(game, "boardLoaded"); i++) {
            frames(1);
            Thread.sleep(20);
        }
        assertTrue((Boolean) get(game, "boardLoaded"));
        // Set only after loading; while board is null frames() writes no faces.
        board = get(game, "gameView");
        frames(2);
    }

    /** Draws n frames, as the draw thread does; the next scripted roll goes into a queued roll. */
    private void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Only the first queued move with distance 1 and path[0] == -1 (a roll whose face is
            // still random) gets a face, and one face is used per frame, so two queued faces serve
            // two successive rolls.
            if (board != null && !rolls.isEmpty()) {
                for (Object o : board.gameState.moveQueue) {
                    Move move = (Move) o;
                    if (move.distance == 1 && move.path[0] == -1) {
                        move.path[0] = rolls.poll();
                        break;
                    }
                }
            }
            onDraw.invoke(surface, new Canvas(screen));
            // Running the main looper after each frame carries out what the frame posted, such as
            // dialogs and handler tasks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void until(BooleanSupplier done) throws Exception {
        // Bounded at 5000 frames; when the condition still fails, the assertion message is the
        // state() dump.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(state(), done.getAsBoolean());
    }

    private String state() {
        // playerCount is printed as the seat to move; each piece prints its path index, then *
        // when selected and h when its capture count is above 0.
        StringBuilder b = new StringBuilder("seat " + board.gameState.playerCount + " die " + board.getDice().getState()
                + "/" + board.getDice().getFrame() + " anim " + board.getDice().isAnimating() + " queue " + board.gameState.moveQueue.size()
                + " events " + board.gameState.events + " ufo " + board.getUfo().getState() + "/" + board.getUfo().getStage());
        for (PlayerPiece[] seat : board.getPieces()) {
            b.append(" |");
            for (PlayerPiece p : seat) {
                b.append(' ').append(p.getPathIndex()).append(p.isSelected() ? "*" : "").append(p.getCaptures() > 0 ? "h" : "");
            }
        }
        return b.toString();
    }

    /** A human seat may roll: the die shows no value, nothing moves and nothing is queued. */
    private boolean humanMayRoll() {
        // Die frame -1 means the die shows no face yet.
        return board.gameState.settings.playerTypes[board.gameState.playerCount] == 1 && board.getDice().getFrame() == -1
                && !board.getDice().isAnimating() && board.gameState.moveQueue.isEmpty();
    }

    private void tap(Object sprite) throws Exception {
        Rect r = get(sprite, "hitRect");
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        // Moves the clock 500 ms on, so the next tap is not read as the second half of a double
        // tap.
        SystemClock.sleep(500);   // no double tap
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The human seat to play taps the die, which lands on the given face (0..5, 5 being a six). */
    private void roll(int face) throws Exception {
        until(this::humanMayRoll);
        rolls.add(face);
        tap(board.getDice());
        // The tap queues exactly one move, the roll, and the next frame writes the face into it.
        assertEquals(1, board.gameState.moveQueue.size());   // the die took the tap
        // Landed: the spin is over; the die waits for a piece or already shrinks to pass the turn.
        until(() -> rolls.isEmpty() && board.gameState.moveQueue.isEmpty()
                && !(board.getDice().getState() == 3 && board.getDice().isAnimating()));
    }

    private PlayerPiece piece(int seat, int n) {
        return board.getPieces()[seat][n];
    }

    @Test
    public void loadsAndShowsTheBoardForBothGameTypes() throws Exception {
        // Both game types run in turn, each a fresh activity that is finished at the end of its
        // round.
        for (int type = 0; type < 2; type++) {
            board = null;
            storeSettings(type, 1, 0, 0, 0);
            start(type, false);
            assertNotNull(LudoActivity.bitmapCache.get("bg"));
            assertNull(get(game, "background"));   // the loading screen's art is freed
            // The board bitmap is 1834 pixels wide for both types.
            assertEquals(1834, board.getBoardBitmap().getWidth());
            assertEquals(type, board.gameState.mode);
            for (int n = 0; n < 4; n++) {
                assertEquals(n, piece(0, n).getPathIndex());   // in the base
            }
            // A base piece is drawn: the screen at its place is not the board's own colour there.
            Rect at = get(piece(0, 0), "hitRect"), src = get(game, "bgSourceRect"), dst = get(game, "bgScreenRect");
            Bitmap bg = (Bitmap) LudoActivity.bitmapCache.get("bg");
            int x = at.centerX(), y = at.centerY();
            // Maps the screen point back into the background's source: x' = src.left + (x -
            // dst.left) * src.width() / dst.width(). With dst twice src's width, a screen offset
            // of 100 maps to a source offset of 50.
            assertNotEquals(bg.getPixel(src.left + (x - dst.left) * src.width() / dst.width(),
                    src.top + (y - dst.top) * src.height() / dst.height()), screen.getPixel(x, y));
            // The board is drawn: not the plain fill of the empty screen.
            assertTrue(screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) != 0xff4b83b4);
            game.finish();
        }
    }

    @Test
    public void adBannerSitsInItsRowAndTheBoardKeepsItsHeight() throws Exception {
        storeSettings(0, 1, 0, 0, 0);
        start(0, false);
        ViewGroup banner = game.findViewById(R.id.banner_layout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(banner.getHeight() > 0);
        // The banner and the surface share one parent, so the surface gets the parent's height
        // less the banner's.
        assertEquals(((View) banner.getParent()).getHeight() - banner.getHeight(), surface.getHeight());
        game.finish();

        // With the purchase owned the banner is GONE, and the surface takes the parent's full
        // height.
        IabHelper.setOwned(BillingProductIds.skuMainAccount, true);   // a purchase turns the ads off
        start(0, false);
        banner = game.findViewById(R.id.banner_layout);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(((View) banner.getParent()).getHeight(), surface.getHeight());
    }

    @Test
    public void playRollMoveSixAgainThenTheAiMoves() throws Exception {
        // Seat 0 human, seat 1 computer, seats 2 and 3 left out.
        storeSettings(0, 1, 0, 2, 2);
        start(0, false);
        roll(5);
        for (int n = 0; n < 4; n++) {
            assertTrue(piece(0, n).isSelected());   // a six frees every piece
        }
        tap(piece(0, 2));
        // Index 4 is the start cell, and playerCount stays 0 because a six rolls again.
        until(() -> piece(0, 2).getPathIndex() == 4 && humanMayRoll());
        assertEquals(0, board.gameState.playerCount);   // a six rolls again

        // From 4 a three reaches 4 + 3 = 7, the index waited for below.
        roll(2);   // a three frees no piece: only the one out is offered
        assertTrue(piece(0, 2).isSelected());
        assertFalse(piece(0, 0).isSelected());
        tap(piece(0, 2));
        until(() -> piece(0, 2).getPathIndex() == 7 && board.gameState.playerCount == 1);

        int before = progress(1);
        // A six for the computer; the test checks only that its pieces' summed indices grow.
        rolls.add(5);   // the AI's roll: MoveSelector queues the move of its choice
        until(() -> progress(1) > before);
    }

    /**
     * Starts at 0 + 1 + 2 + 3 = 6 with all pieces in base; any move forward raises the sum and a
     * capture lowers it.
     */
    private int progress(int seat) {
        int sum = 0;
        for (PlayerPiece p : board.getPieces()[seat]) {
            sum += p.getPathIndex();
        }
        return sum;
    }

    @Test
    public void pauseMenuSwitchesMusicAndSoundShowsHowToPlayAndQuits() throws Exception {
        storeSettings(0, 1, 0, 0, 0);
        start(0, false);
        Object player = AppResources.SoundPlayer;
        // Read before the clicks so each checkbox can be shown to flip only its own flag.
        boolean music = get(player, "musicEnabled");
        boolean sound = get(player, "soundEnabled");
        tap(get(board, "pauseButton"));
        Dialog menu = board.dialogPause;
        assertTrue(menu.isShowing());
        // The pause menu locks board input; leaving it through How to play unlocks it.
        assertTrue((Boolean) get(board, "inputLocked"));

        menu.findViewById(R.id.image_checkbox_music).performClick();
        assertEquals(!music, get(player, "musicEnabled"));
        assertEquals(sound, get(player, "soundEnabled"));
        menu.findViewById(R.id.image_checkbox_sfx).performClick();
        assertEquals(!sound, get(player, "soundEnabled"));
        assertEquals(!music, get(player, "musicEnabled"));

        menu.findViewById(R.id.btn_how_to_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        assertFalse((Boolean) get(board, "inputLocked"));
        Intent help = shadowOf(game).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("how_to_play_en.html", help.getStringExtra("doc"));

        tap(get(board, "pauseButton"));
        menu.findViewById(R.id.btn_quit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        // Quit in the pause menu hands over to the activity's own quit dialog.
        assertTrue(((Dialog) get(game, "quitDialog")).isShowing());
    }

    @Test
    public void quitWithSaveThenStartRestoresTheSameGame() throws Exception {
        storeSettings(0, 1, 0, 0, 0);
        start(0, false);
        roll(5);
        tap(piece(0, 1));
        // Piece 1 is out on the start cell and seat 0 may roll again.
        until(() -> piece(0, 1).getPathIndex() == 4 && humanMayRoll());

        Dialog quit = get(game, "quitDialog");
        game.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quit.isShowing());
        quit.findViewById(R.id.btn_cancel).performClick();   // Cancel plays on
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) get(board, "inputLocked"));

        game.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The save box is offered in the quit dialog shown during play.
        assertEquals(View.VISIBLE, quit.findViewById(R.id.checkbox_block).getVisibility());
        ((CheckBox) quit.findViewById(R.id.checkbox_save)).setChecked(true);
        quit.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        // No activity follows, so the program ends rather than returning to the title.
        assertNull(shadowOf(game).getNextStartedActivity());   // the program ends

        board = null;
        start(0, true);
        // The restored game has piece 1 on the start cell, the others in base and seat 0 to move,
        // as saved.
        assertEquals(4, piece(0, 1).getPathIndex());
        assertEquals(0, piece(0, 0).getPathIndex());
        assertEquals(0, board.gameState.playerCount);
        roll(0);   // the restored game plays on
        // With a one only the piece already out can move.
        assertTrue(piece(0, 1).isSelected());
    }

    @Test
    public void gameEndsWithAmmoResultsThenReturnsToTheTitle() throws Exception {
        Game saved = saved(0, 0, 1, 0, 2, 2);
        // 59 plus a one (face 0) reaches the goal at 60, bringing the fourth piece home.
        saved.positions[0][3] = 59;
        saved.scores[0] = new int[] {1, 1, 1, 0};   // three pieces home
        saved.turn = 2;                               // smack bonus so far
        restore(saved);
        // The profile's wins field, read before the game ends, is where the coins land.
        int coins = profile().wins;
        roll(0);
        tap(piece(0, 3));
        until(() -> board.dialogAmmo != null && board.dialogAmmo.isShowing());
        // History records finishing seats in order as strings, so seat 0 finishing first is "0".
        assertEquals("0", board.gameState.history.get(0));   // first place: the gold medal
        assertEquals(1, piece(0, 3).getCaptures());

        board.dialogAmmo.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LudoTitleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_return_from_game", false));
        assertTrue(game.isFinishing());
        // With saved.turn set to 2 the expected total is the start value plus 4 for first place
        // plus 2.
        assertEquals(coins + 4 + 2, profile().wins);   // rank bonus plus smack bonus
        // A finished game leaves no saved game under its type.
        assertNull(GameStore.loadGame(app, 0));
        assertEquals(R.raw.lake, AppResources.SoundPlayer.musicResId);   // plays on into the title
    }

    @Test
    public void quitWithoutSavingReturnsToTheTitle() throws Exception {
        restore(saved(1, 0, 1, 0, 2, 2));
        Dialog quit = get(game, "quitDialog");
        game.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        quit.findViewById(R.id.btn_ok).performClick();   // the save box left unchecked
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LudoTitleActivity.class.getName(), next.getComponent().getClassName());
        // Type 1 does not return to a setup screen, so the extra is absent.
        assertFalse(next.hasExtra("is_return_from_game"));   // only a single-player game returns to its setup
        assertTrue(game.isFinishing());
        assertNull(GameStore.loadGame(app, 1));
        // Music is stopped (-1), unlike the finished single-player game whose track plays on.
        assertEquals(-1, AppResources.SoundPlayer.musicResId);
    }

    @Test
    public void multiplayerEndShowsResultsThenAsksToContinue() throws Exception {
        Game saved = saved(1, 0, 1, 0, 2, 2);
        saved.positions[0][3] = 59;
        saved.scores[0] = new int[] {1, 1, 1, 0};
        restore(saved);
        roll(0);
        tap(piece(0, 3));
        // In type 1 the win dialog shows the results in place of the ammo dialog of type 0.
        until(() -> board.dialogWin != null && board.dialogWin.isShowing());
        assertEquals(board.gameState.settings.playerNames[0],
                ((TextView) board.dialogWin.findViewById(R.id.name_1)).getText().toString());

        board.dialogWin.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.dialogContinue.isShowing());   // "Continue game?": the robot still plays
        board.dialogContinue.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) get(board, "inputLocked"));
        // After Continue the computer's seat plays on; a scripted six makes its progress grow.
        int before = progress(1);
        rolls.add(5);
        until(() -> progress(1) > before);
    }

    private Profile profile() {
        Profile p = new Profile();
        GameStore.loadPanel(app, p, true);
        return p;
    }

    @Test
    public void aFinishedHumanLeavesTheGameToTheOtherHuman() throws Exception {
        // Seats 0 and 1 human, 2 and 3 left out.
        Game saved = saved(1, 0, 1, 1, 2, 2);
        saved.positions[0][3] = 59;
        saved.scores[0] = new int[] {1, 1, 1, 0};
        restore(saved);
        roll(0);
        tap(piece(0, 3));
        // Seat 0 is recorded as finished, but another human remains, so no win dialog opens and
        // seat 1 plays on.
        until(() -> board.gameState.history.contains("0"));
        roll(5);   // the other human rolls and plays on
        assertEquals(1, board.gameState.playerCount);
        assertTrue(piece(1, 0).isSelected());
        assertNull(board.dialogWin);
    }

    @Test
    public void aFoundHiddenTokenIsUnlockedAndSaved() throws Exception {
        int token = GameConstants.ITEM_6.trophyId * 16;   // a hidden token the unlock panel hid
        storeSettings(1, 1, 0, 0, 0);
        start(1, false);
        // The token is added to the board settings' moveLog before the dialog task runs.
        board.settings.moveLog.add(token);
        // A capture that finds the token posts this, as the game does when the piece comes to rest.
        board.handler.post(new HiddenTokenDialogThread(board));
        frames(2);
        assertTrue(board.dialogHiddenToken.isShowing());
        Profile profile = new Profile();
        GameStore.loadPanel(app, profile, true);
        // The profile holds the token among its pending moves, not yet in its moveLog.
        assertTrue(profile.pendingMoves.contains(token));
        assertFalse(profile.moveLog.contains(token));
        board.dialogHiddenToken.findViewById(R.id.btn_ok).performClick();
        frames(2);
        assertFalse(board.dialogHiddenToken.isShowing());
    }

    @Test
    public void aRollThatFreesNoPiecePassesTheTurn() throws Exception {
        restore(saved(0, 0, 1, 0, 2, 2));
        roll(0);   // a one; pieces leave the base on 2, 4 and 6
        for (PlayerPiece p : board.getPieces()[0]) {
            assertFalse(p.isSelected());
        }
        until(() -> board.gameState.playerCount == 1);
        // The sum stays 0 + 1 + 2 + 3, so no piece left the base.
        assertEquals(0 + 1 + 2 + 3, progress(0));   // all still in the base
    }

    @Test
    public void threeSixesBringTheUfoThatSendsPiecesOutHome() throws Exception {
        Game saved = saved(0, 0, 1, 0, 2, 2);
        saved.positions[0][0] = 30;
        saved.positions[0][1] = 31;   // a second cell for the UFO to fire at
        // Each 5 in events is an earlier six this turn, so the scripted six is the third in a row.
        saved.events.add(5);
        saved.events.add(5);   // two sixes rolled already
        restore(saved);
        roll(5);
        assertFalse(piece(0, 2).isSelected());   // nothing is offered
        // The die shrinks to pass the turn only once both pieces are back in their bases.
        until(() -> board.getDice().isAnimating());
        // By the time the die starts animating, neither piece sent home is still moving.
        assertFalse(piece(0, 0).isAnimating() || piece(0, 1).isAnimating());
        // Both pieces end back on their own base cells 0 and 1, and the six count is cleared.
        until(() -> board.gameState.playerCount == 1);
        assertEquals(0, piece(0, 0).getPathIndex());
        assertEquals(1, piece(0, 1).getPathIndex());
        assertTrue(board.gameState.events.isEmpty());
        // Every trip's movers share this bitmap: the trip left it usable for the next one.
        assertFalse(((Bitmap) get(board.getUfo(), "moverBitmap")).isRecycled());
    }

    @Test
    public void aCaptureSendsThePiecesHomeWithTheSmackBonus() throws Exception {
        Game saved = saved(0, 0, 1, 0, 2, 2);
        saved.positions[0][0] = 5;
        saved.positions[1][0] = 47;   // seat 1's 47 is seat 0's 8
        saved.positions[1][1] = 47;
        restore(saved);
        roll(2);
        tap(piece(0, 0));
        until(() -> piece(0, 0).getPathIndex() == 8 && board.gameState.playerCount == 1);
        assertEquals(0, piece(1, 0).getPathIndex());
        assertEquals(1, piece(1, 1).getPathIndex());
        // Both seat 1 pieces on one cell are captured together and count as a single smack in
        // turn.
        assertEquals(1, board.gameState.turn);   // two smacked at once: one bonus
    }

    @Test
    public void aJumpShortcutAndBounceAtTheGoal() throws Exception {
        Game saved = saved(0, 0, 1, 2, 2, 2);
        saved.positions[0][0] = 4;
        saved.positions[0][1] = 18;
        saved.positions[0][2] = 57;
        restore(saved);
        // A two from 4 reaches 6, the own colour, and jumps four more to 10.
        roll(1);   // 4 + 2 lands on the own colour: jumps four on
        tap(piece(0, 0));
        until(() -> humanMayRoll() && !piece(0, 0).isAnimating());
        assertEquals(10, piece(0, 0).getPathIndex());

        // A four from 18 reaches 22, the shortcut, and flies on to 34.
        roll(3);   // 18 + 4 lands on the shortcut: flies across to 34
        tap(piece(0, 1));
        until(() -> humanMayRoll() && !piece(0, 1).isAnimating());
        assertEquals(34, piece(0, 1).getPathIndex());

        // Five from 57 gives 62, two past 60, so the piece bounces back to 60 - 2 = 58 and is not
        // counted home.
        roll(4);   // 57 + 5 overshoots the goal (60) and bounces back to 58
        tap(piece(0, 2));
        until(() -> humanMayRoll() && !piece(0, 2).isAnimating());
        assertEquals(58, piece(0, 2).getPathIndex());
        assertEquals(0, piece(0, 2).getCaptures());
    }

    @Test
    public void theAiPrefersTheMoveIntoItsHomeColumn() throws Exception {
        // Seat 1 (the computer) moves first.
        Game saved = saved(0, 1, 1, 0, 2, 2);
        saved.positions[1][0] = 52;
        saved.positions[1][1] = 56;
        saved.positions[1][2] = 10;
        restore(saved);
        // A five: 52 into the home column at 57 scores best, 56 past the goal and back worst,
        // 10 to 15 between them.
        rolls.add(4);
        // Stops as soon as either candidate has moved; had piece 2 moved instead, the assertions
        // below would fail.
        until(() -> piece(1, 0).getPathIndex() == 57 || piece(1, 2).getPathIndex() != 10);
        assertEquals(57, piece(1, 0).getPathIndex());
        assertEquals(10, piece(1, 2).getPathIndex());
    }

    @Test
    public void aTurnedBoardSeatsOnlyThePlayingSeatsAndTwoHumansGetTheirPlates() throws Exception {
        Settings2 settings = new Settings2();
        settings.playerTypes = new int[] {1, 1, 2, 0};   // two humans, seat 2 out
        settings.selectedTile = 1;                       // the board turned: round 3
        GameStore.putLookup(app, "settings_0", AesCipher.encrypt(Settings2.toJson(settings).toString()));
        start(0, false);
        for (int seat = 0; seat < 4; seat++) {
            // Element 0 of a piece's path is its base ring; the ring's last piece is that seat's
            // piece 0 for playing seats and null for seat 2, which is left out.
            PieceRing base = (PieceRing) piece(seat, 0).getPath().elementAt(0);
            assertEquals(seat == 2 ? null : piece(seat, 0), base.getLastPiece());
        }
    }

    @Test
    public void theDieSpinsAtItsCurrentAngle() throws Exception {
        restore(saved(0, 0, 1, 0, 2, 2));
        until(this::humanMayRoll);
        rolls.add(0);
        tap(board.getDice());
        int angle = 0;
        // Draws up to 200 frames until the die has turned at least 40 degrees.
        for (int i = 0; i < 200 && angle < 40; i++) {
            frames(1);
            angle = get(board.getDice(), "angle");
        }
        float[] m = new float[9];
        ((Matrix) get(board.getDice(), "matrix")).getValues(m);
        // For a rotation matrix, atan2(skewY, scaleX) gives the drawn angle in the range
        // -180..180; adding 360 and taking the remainder maps it to 0..359, so -30 compares as
        // 330.
        long drawn = Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
        assertEquals(angle % 360, (drawn + 360) % 360);
    }
}
