/*
 * Robolectric tests that drive the title screen the way a player would, starting each from a reset
 * of process-wide statics. Each obtains a LudoTitleActivity through Host.startTitle and then
 * advances it by calling gameView.onDraw into an off-screen bitmap. Nothing else moves the
 * animation, so every check on sliding buttons, fades or the UFO depends on how many frames were
 * drawn between taps. Touches are a down/up pair sent straight to gameView.onTouchEvent. Results
 * are read back from shared statics (Settings2, AppResources.SoundPlayer,
 * LudoTitleActivity.bitmapCache) and from GameStore lookups, which survive the simulated restart
 * in togglesAreKeptForTheNextStart.
 */
package com.hk.quaralia.android.games.ludo;

import static com.hk.quaralia.android.games.ludo.Host.get;
import static com.hk.quaralia.android.games.ludo.Host.startTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.hk.quaralia.android.games.ludo.board2.BoardView;
import com.hk.quaralia.android.games.ludo.board2.LudoBoardView;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.ui.panel.AboutPanel;
import com.hk.quaralia.android.games.ludo.ui.panel.RulesPanel;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.time.Duration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The title screen's jobs, each from the program's start (SplashActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")   // a 720 x 1280 phone, where the title's buttons lie apart
public class TitleTest {

    @Before
    public void newProcess() {
        // Runs before every test, so the caches and sound player that the assertions read start
        // empty rather than holding what an earlier test left.
        Host.newProcess();
    }

    static Intent returnFromGame() {
        // With this extra the title opens the single-player setup screen at once instead of the
        // title scene, as returnFromGameReopensSinglePlayerSetup checks.
        return new Intent().putExtra("is_return_from_game", true);
    }

    /** Draws n frames of the title surface, as its draw thread does. */
    static Bitmap frames(LudoTitleActivity title, int n) {
        // One bitmap the size of the view is reused for all n frames, so the result holds the last
        // frame painted over whatever earlier frames left.
        Bitmap bitmap = Bitmap.createBitmap(title.gameView.getWidth(), title.gameView.getHeight(),
                Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            // Each call advances the title's animation by one step, so n counts animation ticks,
            // not elapsed time.
            title.gameView.onDraw(new Canvas(bitmap));
        }
        return bitmap;
    }

    static void tap(LudoTitleActivity title, int x, int y) {
        // Both events share the down time t and the up comes 50 ms later at the same point, so the
        // view sees one short tap at the sprite's reported x and y.
        long t = SystemClock.uptimeMillis();
        title.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        title.gameView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the gear button and waits until the side buttons have slid. */
    static void tapGear(LudoTitleActivity title) {
        tap(title, title.configButton.getX(), title.configButton.getY());
        // Forty frames let the slide finish before the caller checks visibility or positions.
        frames(title, 40);
    }

    @Test
    public void splashStartsTitleWithArtAndMusic() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No activity is started after 1900 ms but one is after 2100 ms, so the splash hands over
        // to the title between those two times and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LudoTitleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash started is used as is, so the title gets exactly the extras the
        // splash gave it.
        Robolectric.buildActivity(LudoTitleActivity.class, next).setup();
        assertNotNull(LudoTitleActivity.bitmapCache.get("title"));
        assertNotNull(LudoTitleActivity.bitmapCache.get("city"));
        assertEquals(R.raw.gonzo_surf, AppResources.SoundPlayer.musicResId);
    }

    @Test
    public void titleSceneRollsTokensAndTapSendsUfo() {
        LudoTitleActivity title = startTitle(null);
        // Starting x of the two trail tokens, compared after 30 frames to find each trail's
        // direction.
        int x0 = title.tokens[0].getX(), x1 = title.tokens[1].getX();
        Bitmap frame = frames(title, 30);
        assertTrue(title.tokens[0].getX() > x0);   // the top trail runs left to right
        assertTrue(title.tokens[1].getX() < x1);   // the bottom trail right to left
        // Both corner pixels must be painted (not fully transparent), showing the sky at the top
        // and the city at the bottom were drawn.
        assertTrue(frame.getPixel(1, 1) != 0);     // sky
        assertTrue(frame.getPixel(1, frame.getHeight() - 2) != 0);   // city

        // The big token rolls around the title; when it parks, the UFO waits for a tap.
        for (int i = 0; i < 3000 && title.ufo.getState() != 3; i++) {
            frames(title, 1);
        }
        assertEquals(3, title.ufo.getState());
        tap(title, title.ufo.getX(), title.ufo.getY());
        // The tap stops the token roll and sets the UFO animating; state 0 is reached again only
        // once the shot and the restart are done.
        assertFalse(title.canRollTokens);
        assertTrue(title.ufo.isAnimating());
        // The UFO's shot takes the token, and the roll around the title starts again.
        for (int i = 0; i < 3000 && title.ufo.getState() != 0; i++) {
            frames(title, 1);
        }
        assertEquals(0, title.ufo.getState());
    }

    @Test
    public void gearSlidesTogglesOutAndBack() throws Exception {
        LudoTitleActivity title = startTitle(null);
        frames(title, 2);
        assertFalse(title.soundButton.isVisible());
        tapGear(title);
        assertTrue(title.soundButton.isVisible() && title.musicButton.isVisible()
                && title.fullScreenButton.isVisible() && title.infoButton.isVisible());
        // Smaller y means higher on screen: sound sits above music, and info lies right of full
        // screen, so the side buttons spread out in two directions.
        assertTrue(title.soundButton.getY() < title.musicButton.getY());
        assertTrue(title.infoButton.getX() > title.fullScreenButton.getX());

        tap(title, title.soundButton.getX(), title.soundButton.getY());
        // One tap flips both the stored setting and the player's soundEnabled field, which
        // Host.get reads by name.
        assertTrue(Settings2.soundOff);   // the flag behind the sound button: sound off
        assertFalse((Boolean) get(AppResources.SoundPlayer, "soundEnabled"));

        // A second gear tap slides the buttons back, and tapGear's 40 frames let them hide again.
        tapGear(title);
        assertFalse(title.soundButton.isVisible() || title.musicButton.isVisible()
                || title.fullScreenButton.isVisible() || title.infoButton.isVisible());
    }

    @Test
    public void togglesAreKeptForTheNextStart() {
        LudoTitleActivity title = startTitle(null);
        frames(title, 2);
        tapGear(title);
        final MediaPlayer[] created = new MediaPlayer[1];
        // The listener keeps only the latest MediaPlayer created, so after the music tap
        // created[0] is the player of the title track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        tap(title, title.soundButton.getX(), title.soundButton.getY());
        tap(title, title.musicButton.getX(), title.musicButton.getY());
        tap(title, title.fullScreenButton.getX(), title.fullScreenButton.getY());
        assertTrue(created[0].isPlaying());   // music was off by default; the title track plays
        // The lookups are read only after the title has finished; each one stores a toggle as the
        // string "Y" or "N".
        title.finish();
        assertEquals("Y", GameStore.getLookup(title, "is_sound_off", null));
        assertEquals("N", GameStore.getLookup(title, "is_music_off", null));
        assertEquals("N", GameStore.getLookup(title, "is_full_screen", null));

        // Resets the statics as a new process would, while the GameStore lookups remain, so the
        // new title has to read the toggles back from them.
        newProcess();
        LudoTitleActivity again = startTitle(null);
        assertTrue(again.soundButton.isChecked());
        assertFalse(again.musicButton.isChecked());
        assertFalse(again.fullScreenButton.isChecked());
        // Full screen stays off, so FLAG_FULLSCREEN must be clear in the window's flags.
        assertEquals(0, again.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void infoOpensInfoScreenWithAboutAndRules() throws Exception {
        LudoTitleActivity title = startTitle(null);
        frames(title, 2);
        tapGear(title);
        tap(title, title.infoButton.getX(), title.infoButton.getY());
        // The info screen is a BoardView set as currentScreen, and opening it switches the track
        // from gonzo_surf to gossiping.
        assertTrue(title.currentScreen instanceof BoardView);
        assertEquals(R.raw.gossiping, AppResources.SoundPlayer.musicResId);
        frames(title, 30);
        assertEquals(0, title.fadeAlpha);   // the title has faded out; the info screen shows
        // The screen's panels sit in its "pieces" Vector, the About panel first and the Rules
        // panel second.
        Vector<?> panels = (Vector<?>) get(title.currentScreen, "pieces");
        assertTrue(panels.get(0) instanceof AboutPanel);
        assertTrue(panels.get(1) instanceof RulesPanel);
    }

    @Test
    public void rulesButtonOpensInfoScreen() {
        LudoTitleActivity title = startTitle(null);
        frames(title, 2);
        // Unlike the side buttons, the rules button is visible without opening the gear menu.
        assertTrue(title.rulesButton.isVisible());
        tap(title, title.rulesButton.getX(), title.rulesButton.getY());
        assertTrue(title.currentScreen instanceof BoardView);
    }

    @Test
    public void unlockHelpPageShowsOnceAndOkCloses() {
        LudoTitleActivity title = startTitle(returnFromGame());
        frames(title, 2);   // the setup screen opens the unlock help on its first frame
        // The unlock help is a ManualActivity started by the title, not a screen drawn on its
        // surface.
        Intent help = shadowOf(title).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), help.getComponent().getClassName());
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, help).setup().get();
        WebView web = manual.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getWebViewClient() instanceof ManualWebViewClient);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Unlock token") && html.contains("unlock token caption"));
        // The manual stores is_help_displayed as "Y" once shown, which is why the second start
        // further down opens nothing.
        assertEquals("Y", GameStore.getLookup(manual, "is_help_displayed", null));

        manual.findViewById(R.id.btn_ok).performClick();
        assertTrue(manual.isFinishing());
        // No newProcess() here, so the stored "Y" is still in place and the help must not open
        // again.
        LudoTitleActivity next = startTitle(returnFromGame());
        frames(next, 2);
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void backClosesSectionThenScreenThenSideMenuThenAsks() {
        LudoTitleActivity title = startTitle(returnFromGame());
        frames(title, 2);
        // Opens section 3 of the setup screen; after ten frames getCurrent reports it.
        title.currentScreen.setTurn(3);   // a section of the setup screen is open
        frames(title, 10);
        assertEquals(3, title.currentScreen.getCurrent());
        // The first back closes only the section: current returns to 0 while the setup screen
        // stays shown (fadeAlpha still 0).
        title.onBackPressed();
        frames(title, 10);
        assertEquals(0, title.currentScreen.getCurrent());
        assertEquals(0, title.fadeAlpha);

        // The second back restores full alpha (255) and the title track at once, without waiting
        // for a frame.
        title.onBackPressed();   // the screen slides out, the title shows again
        assertEquals(255, title.fadeAlpha);
        assertEquals(R.raw.gonzo_surf, AppResources.SoundPlayer.musicResId);
        frames(title, 5);
        tapGear(title);
        // The third back closes the side menu and still shows no dialog; only the fourth asks to
        // quit.
        title.onBackPressed();   // the side menu closes
        frames(title, 40);
        assertFalse(title.soundButton.isVisible());
        assertNull(title.quitDialog);

        title.onBackPressed();   // now it asks to quit
        assertTrue(title.quitDialog.isShowing());
        assertFalse(title.isFinishing());
    }

    @Test
    public void quitDialogOkEndsCancelAndDismissReturn() {
        LudoTitleActivity title = startTitle(null);
        frames(title, 2);
        title.onBackPressed();
        // Both Cancel and cancel() hide the dialog and leave the title running; the dialog object
        // is kept for the next back press.
        title.quitDialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(title.quitDialog.isShowing());
        title.onBackPressed();
        title.quitDialog.cancel();   // back or a tap outside the dialog
        assertFalse(title.quitDialog.isShowing());
        assertFalse(title.isFinishing());

        title.onBackPressed();
        // OK finishes the title and stops the music, leaving musicResId at -1.
        title.quitDialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(title.quitDialog.isShowing());
        assertTrue(title.isFinishing());
        assertEquals(-1, AppResources.SoundPlayer.musicResId);
        // The art is freed by a task posted to the main looper, so the cache is checked only after
        // the looper has run it.
        shadowOf(Looper.getMainLooper()).idle();   // the posted clean-up frees the title's art
        assertNull(LudoTitleActivity.bitmapCache.get("title"));
    }

    @Test
    public void returnFromGameReopensSinglePlayerSetup() {
        LudoTitleActivity title = startTitle(returnFromGame());
        // Returning from a game skips the fade: the setup screen shows at once with fadeAlpha
        // already 0 and the setup track playing.
        assertTrue(title.currentScreen instanceof LudoBoardView);
        assertEquals(0, title.fadeAlpha);
        assertEquals(R.raw.gossiping, AppResources.SoundPlayer.musicResId);
        // No assertion follows; these frames must simply draw the setup screen without an
        // exception.
        frames(title, 10);
    }

    @Test
    public void settingsActivityShowsParticles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SettingsActivity.class);
        // A non-null result means the manifest declares SettingsActivity.
        assertNotNull(intent.resolveActivityInfo(app.getPackageManager(), 0));   // declared
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        GameView view = (GameView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's fake holder gives the view no real surface, so each registered callback is
        // told of a 320 x 200 surface by hand to size the scene.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceChanged(view.getHolder(), 0, 320, 200);
        }
        // The draw thread's scene, drawn frame by frame into a bitmap (the host's surface gives none).
        ParticleSystem scene = ((GameThread) get(view, "gameThread")).scene;
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        int[] px = new int[320 * 200];
        boolean lit = false;
        // Draws up to 3000 frames until any pixel has a non-zero colour; the 0xffffff mask ignores
        // alpha, so an opaque black frame still counts as dark.
        for (int i = 0; i < 3000 && !lit; i++) {
            scene.draw(new Canvas(bitmap));
            bitmap.getPixels(px, 0, 320, 0, 0, 320, 200);
            for (int p : px) {
                lit |= (p & 0xffffff) != 0;
            }
        }
        assertTrue(lit);
    }
}
