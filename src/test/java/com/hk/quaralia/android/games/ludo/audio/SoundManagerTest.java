/*
 * Tests SoundManager's two switches without any activity: effects go through its private
 * SoundPool, whose shadow records what was played, and music goes through MediaPlayers that
 * Robolectric reports as they are created.
 */
package com.hk.quaralia.android.games.ludo.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.hk.quaralia.android.games.ludo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** The sound (effects) and music switches. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    @Test
    public void effectsPlayOnlyWhileSoundIsOn() throws Exception {
        // With both flags false, playSound plays nothing until setSoundEnabled(true) is called.
        SoundManager sm = new SoundManager(RuntimeEnvironment.getApplication(), false, false);
        // soundPool is private, so it is read by reflection to reach its shadow and
        // wasResourcePlayed.
        Field f = SoundManager.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(sm));

        sm.playSound(sm.clickSound);
        assertFalse(pool.wasResourcePlayed(R.raw.tap));
        sm.setSoundEnabled(true);
        sm.playSound(sm.clickSound);
        assertTrue(pool.wasResourcePlayed(R.raw.tap));
    }

    @Test
    public void oneLoopingTrackPlaysOnlyWhileMusicIsOn() {
        // Every data source reports a 2000 ms length and no preparation delay, so a player can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource s) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        SoundManager sm = new SoundManager(RuntimeEnvironment.getApplication(), true, false);

        // While music is off the requested track is only remembered; enabling music then creates
        // exactly one looping player for it.
        sm.playMusic(R.raw.gonzo_surf); // kept while music is off
        assertEquals(0, created.size());
        sm.setMusicEnabled(true);
        assertEquals(1, created.size());
        MediaPlayer title = created.get(0);
        assertTrue(title.isPlaying());
        assertTrue(title.isLooping());

        // Changing track moves the old player to END (released) before the new one plays, and
        // switching music off releases the current one too.
        sm.playMusic(R.raw.lake); // the previous track is released first
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(title).getState());
        assertTrue(created.get(1).isPlaying());
        sm.setMusicEnabled(false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(1)).getState());
    }
}
