package com.hk.quaralia.android.games.ludo.board2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hk.quaralia.android.games.ludo.LudoActivity;
import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.SplashActivity;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The setup screens, reached from the program's start: splash, title, then Play (single player)
 * or Multiplay. Taps go through the title view's touch handling as a finger's would; the title
 * view's fields are package-private, so they are read by reflection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupTest {
    private LudoTitleActivity title;
    private View view;
    private Bitmap screen;

    /** The host's part: splash, its delay, the title activity from the intent the splash starts. */
    private void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        title = Robolectric.buildActivity(LudoTitleActivity.class, next).setup().get();
        idle(500);
        view = ((ViewGroup) title.findViewById(android.R.id.content)).getChildAt(0);
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        frames(2);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws n frames of the title surface, as its draw thread does, running posted work between. */
    private void frames(int n) throws Exception {
        Method onDraw = view.getClass().getMethod("onDraw", Canvas.class);
        onDraw.setAccessible(true);
        for (int i = 0; i < n; i++) {
            onDraw.invoke(view, new Canvas(screen));
            idle(20);
        }
    }

    private void tap(float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    private void tap(BaseWidget w) throws Exception {
        tap(w.getX() + 8, w.getY() + 8);
    }

    private void tap(RectF r) throws Exception {
        tap(r.centerX(), r.centerY());
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /** Play on the title: the single-player setup slides in. */
    private LudoBoardView play() throws Exception {
        Object play = get(title, "playButton");
        tap((Integer) play.getClass().getMethod("getX").invoke(play),
                (Integer) play.getClass().getMethod("getY").invoke(play));
        frames(20);
        return get(title, "currentScreen");
    }

    @Test
    public void singlePlayerStart() throws Exception {
        start();
        LudoBoardView board = play();
        Object[] startButtons = get(board, "startButtons");
        tap((BaseWidget) startButtons[0]);
        idle(100);
        Intent game = shadowOf(title).getNextStartedActivity();
        while (game != null && !game.getComponent().getClassName().equals(LudoActivity.class.getName())) {
            game = shadowOf(title).getNextStartedActivity();
        }
        assertNotNull(game);
        assertEquals(0, game.getIntExtra("game_type", -1));
        assertFalse(game.getBooleanExtra("is_restore", true));
    }
}
