/*
 * Static helpers that stand in for the Android host under Robolectric. startTitle runs the real
 * start path through the paused main looper, so its timing rests on idle. newProcess resets
 * AppResources statics so a test sees the state of a fresh launch. get walks the class chain by
 * reflection so tests can read private fields without accessors.
 */
package com.hk.quaralia.android.games.ludo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android host's part for the tests: the media info MediaPlayer gets, a new process's
 * statics, the program's start from SplashActivity, the main looper's time, and the program's
 * non-public fields, read by reflection.
 */
public final class Host {
    private Host() {
    }

    /** Media info for MediaPlayer: every sound lasts 2 s. */
    public static void mediaInfo() {
        // MediaInfo(2000, 0) is a 2000 ms duration and no preparation delay, for every data
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** A new process: media info, and the stored switches and density read anew. */
    public static void newProcess() {
        mediaInfo();
        // Both are static, so without these resets a value from an earlier test in the same class
        // loader would carry over.
        AppResources.DENSITY_SCALE = 0;
        AppResources.SoundPlayer = null;
    }

    /**
     * Splash, its 2 s delay, then the title from the intent that the splash starts, with the
     * extras added if not null; the work the title posts has run.
     */
    public static LudoTitleActivity startTitle(Intent extras) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2100 ms covers the splash's 2 s delay with 100 ms to spare, so its start intent has been
        // sent.
        idle(2100);
        // Null if the splash started nothing, which would fail at putExtras or at building the
        // title.
        Intent started = shadowOf(splash).getNextStartedActivity();
        if (extras != null) {
            started.putExtras(extras);
        }
        LudoTitleActivity title = Robolectric.buildActivity(LudoTitleActivity.class, started).setup().get();
        // idle runs only tasks already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    /** Runs the main looper's work for the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The field of that name, declared by the object's class or a superclass. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) throws Exception {
        // Starting at the runtime class means a subclass field hides a same-named one further up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed because the fields tests read are usually private.
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // Reached only once the search has gone past Object, so no class in the chain declares the
        // name.
        throw new NoSuchFieldException(name);
    }
}
