package com.hk.quaralia.android.games.ludo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.hk.quaralia.android.games.ludo.LudoActivity;
import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.Move;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A game as the program runs it: the settings stored as the setup screens store them, LudoActivity
 * started with StartGameRunnable's extras, its surface drawn frame by frame (the host's surface
 * gives no canvas) and tapped through its touch handling. The die lands where the roll move that
 * the game queues says: a test writes the value into that move, as a restored game does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Deque<Integer> rolls = new ArrayDeque<>();
    private LudoActivity game;
    private View surface;
    private Method onDraw;
    private Bitmap screen;
    private GameBoardView board;

    @Before
    public void host() {
        // The host's part: media info, enough free memory, a new process's statics.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        AppResources.DENSITY_SCALE = 0;
        AppResources.SoundPlayer = null;
        AppResources.showAds = false;
        AppResources.PlayerSlot = new Settings2();
        GameStore.putLookup(app, "is_rules_displayed", "Y");
    }

    /** START on a setup screen: the settings stored as StartGameRunnable stores them. */
    private void storeSettings(int type, int... seats) throws Exception {
        Settings2 settings = new Settings2();
        settings.playerTypes = seats;
        GameStore.putLookup(app, "settings_" + type, AesCipher.encrypt(Settings2.toJson(settings).toString()));
    }

    /** LudoActivity from StartGameRunnable's intent, drawn until its loader has shown the board. */
    private void start(int type, boolean restore) throws Exception {
        Intent intent = new Intent(app, LudoActivity.class)
                .putExtra("is_restore", restore).putExtra("game_type", type);
        game = Robolectric.buildActivity(LudoActivity.class, intent).setup().get();
        surface = ((ViewGroup) game.findViewById(R.id.view_block)).getChildAt(0);
        onDraw = surface.getClass().getMethod("onDraw", Canvas.class);
        onDraw.setAccessible(true);
        screen = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 400 && !(Boolean) get(game, "quitRequested"); i++) {
            frames(1);
            Thread.sleep(20);
        }
        assertTrue((Boolean) get(game, "quitRequested"));
        board = get(game, "gameView");
        frames(2);
    }

    /** Draws n frames, as the draw thread does; the next scripted roll goes into a queued roll. */
    private void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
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
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Seat 0 may roll: the die shows no value, nothing moves and nothing is queued. */
    private boolean humanMayRoll() {
        return board.gameState.playerCount == 0 && board.getDice().getFrame() == -1
                && !board.getDice().isAnimating() && board.gameState.moveQueue.isEmpty();
    }

    private void tap(Object sprite) throws Exception {
        Rect r = get(sprite, "hitRect");
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        SystemClock.sleep(500);   // no double tap
    }

    /** Seat 0 taps the die, which lands on the given face (0..5, 5 being a six). */
    private void roll(int face) throws Exception {
        until(this::humanMayRoll);
        rolls.add(face);
        tap(board.getDice());
        until(() -> board.getDice().getState() == 3 && !board.getDice().isAnimating());
    }

    private PlayerPiece piece(int seat, int n) {
        return board.getPieces()[seat][n];
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    @Test
    public void loadsAndShowsTheBoardForBothGameTypes() throws Exception {
        for (int type = 0; type < 2; type++) {
            board = null;
            storeSettings(type, 1, 0, 0, 0);
            start(type, false);
            assertNotNull(LudoActivity.bitmapCache.get("bg"));
            assertNull(get(game, "background"));   // the loading screen's art is freed
            assertEquals(1834, board.renderBackground().getWidth());
            assertEquals(type, board.gameState.mode);
            for (int n = 0; n < 4; n++) {
                assertEquals(n, piece(0, n).getPathIndex());   // in the base
            }
            // The board is drawn: not the plain fill of the empty screen.
            assertTrue(screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) != 0xff4b83b4);
            game.finish();
        }
    }

    @Test
    public void adBannerSitsInItsRowAndTheBoardKeepsItsHeight() throws Exception {
        storeSettings(0, 1, 0, 0, 0);
        AppResources.showAds = true;
        start(0, false);
        ViewGroup banner = game.findViewById(R.id.banner_layout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(banner.getHeight() > 0);
        assertEquals(((View) banner.getParent()).getHeight() - banner.getHeight(), surface.getHeight());
        game.finish();

        AppResources.showAds = false;
        start(0, false);
        banner = game.findViewById(R.id.banner_layout);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(((View) banner.getParent()).getHeight(), surface.getHeight());
    }

    @Test
    public void playRollMoveSixAgainThenTheAiMoves() throws Exception {
        storeSettings(0, 1, 0, 2, 2);
        start(0, false);
        roll(5);
        for (int n = 0; n < 4; n++) {
            assertTrue(piece(0, n).isSelected());   // a six frees every piece
        }
        tap(piece(0, 2));
        until(() -> piece(0, 2).getPathIndex() == 4 && humanMayRoll());   // a six rolls again

        roll(2);   // a three frees no piece: only the one out is offered
        assertTrue(piece(0, 2).isSelected());
        assertFalse(piece(0, 0).isSelected());
        tap(piece(0, 2));
        until(() -> board.gameState.playerCount == 1);
        rolls.add(5);   // the AI's roll
        until(() -> piece(1, 0).getPathIndex() == 4 || piece(1, 1).getPathIndex() == 4
                || piece(1, 2).getPathIndex() == 4 || piece(1, 3).getPathIndex() == 4);
        assertEquals(7, piece(0, 2).getPathIndex());
    }
}
