package com.hk.quaralia.android.games.ludo.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.SplashActivity;
import com.hk.quaralia.android.games.ludo.board2.LudoBoardView;
import com.hk.quaralia.android.games.ludo.piece.PulsePiece;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.theme.picker.BoardWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopSignInTest {

    LudoTitleActivity title;
    android.view.View view;
    Bitmap screen;

    @Before
    public void newProcess() {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppResources.DENSITY_SCALE = 0;
        AppResources.SoundPlayer = null;
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** From SplashActivity to the board screen behind the title's Play button. */
    LudoBoardView openBoard() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent started = shadowOf(splash).getNextStartedActivity();
        title = Robolectric.buildActivity(LudoTitleActivity.class, started).setup().get();
        view = ((android.view.ViewGroup) title.findViewById(android.R.id.content)).getChildAt(0);
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        frames(2);
        PulsePiece play = (PulsePiece) get(title, "playButton");
        tap(play.getX(), play.getY());
        frames(20);
        return (LudoBoardView) get(title, "currentScreen");
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            view.draw(new Canvas(screen));
        }
    }

    void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tap(BoardWidget w) {
        tap(w.getX() + 10, w.getY() + w.getHeight3() / 2);
    }

    @Test
    public void explore() throws Exception {
        LudoBoardView board = openBoard();
        System.out.println("fade " + get(title, "fadeAlpha") + " status " + AppResources.GameSession.status
                + " inv " + AppResources.GameSession.inventory + " cur " + board.getCurrent());
        tap((BoardWidget) get(board, "shopButton"));
        frames(10);
        System.out.println("cur " + board.getCurrent());
        tap((BoardWidget) get(board, "achievementsButton"));
        frames(10);
        System.out.println("cur " + board.getCurrent());
        title.onBackPressed();
        frames(10);
        tap((BoardWidget) get(board, "achievementsButton"));
        frames(10);
        System.out.println("cur " + board.getCurrent());
        title.onBackPressed();
        frames(10);
        tap((BoardWidget) get(board, "moreButton"));
        frames(10);
        System.out.println("cur " + board.getCurrent());
        title.onBackPressed();
        frames(10);
        SignInPanel s = (SignInPanel) get(board, "googlePlusButton");
        System.out.println("signin " + s.getState() + " " + s.getX() + "," + s.getY());
    }
}
