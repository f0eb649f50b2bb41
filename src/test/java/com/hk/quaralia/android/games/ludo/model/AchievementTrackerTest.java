/*
 * Round-trips achievement unlocks and scores through Packer and Unpacker, and merges two trackers
 * into one bitmap. isUnlocked is static, while freshTrackers replaces both tracker instances after
 * resetAll. Each test therefore starts with nothing unlocked beyond what the trackers grant by
 * default, such as the first group. Unlocks are checked through the shared state, not through a
 * particular tracker.
 */
package com.hk.quaralia.android.games.ludo.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hk.quaralia.android.games.ludo.util.AppResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The achievement bitmaps as the title screen saves and loads them: Packer out, Unpacker in. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTrackerTest {
    /**
     * An achievement id has the form trophy id times 16 plus an index, here index 2 of ITEM_21.
     */
    private static final int ID = GameConstants.ITEM_21.trophyId * 16 + 2;

    @Before
    public void freshTrackers() {
        // as LudoTitleActivity.onCreate builds them
        AchievementTracker.resetAll();
        AppResources.localTracker = new AchievementTracker();
        AppResources.remoteTracker = new AchievementTracker();
    }

    @Test
    public void unlockedBitmapPacksAndUnpacks() {
        AppResources.remoteTracker.unlockToken(ID);
        int[] scores = new int[AppResources.maxScores.length];
        scores[1] = 4;
        byte[] packed = new Packer(AppResources.remoteTracker.getData(), scores).toBytes();

        // Resetting mid-test discards the unlock, so the assertions that follow can pass only from
        // the packed bytes.
        freshTrackers();
        assertFalse(AchievementTracker.isUnlocked(ID));
        Unpacker u = new Unpacker(packed);
        assertArrayEquals(scores, u.readScores());
        assertTrue(AppResources.remoteTracker.load(u.readData()));
        assertTrue(AchievementTracker.isUnlocked(ID));
        // Loading the single unlock of ITEM_21 sets its progress to 1.
        assertEquals(1, GameConstants.ITEM_21.progress);
        assertTrue(AchievementTracker.isUnlocked(GameConstants.ITEM_0.trophyId * 16 + 3)); // first group is free
    }

    @Test
    public void mergeKeepsBothTrackersUnlocks() {
        int other = GameConstants.ITEM_22.trophyId * 16;
        AppResources.localTracker.unlockToken(ID);
        AppResources.remoteTracker.unlockToken(other);
        byte[] merged = AchievementTracker.mergeBitmaps(AppResources.localTracker, AppResources.remoteTracker);
        assertTrue(AppResources.localTracker.load(merged));
        // The remote tracker is cleared after the merge, so both unlocks must now come from the
        // local tracker's merged data.
        AppResources.remoteTracker.clear();
        assertTrue(AchievementTracker.isUnlocked(ID));
        assertTrue(AchievementTracker.isUnlocked(other));
    }

    @Test
    public void corruptOrShortDataIsRejectedOrZeroFilled() {
        AppResources.remoteTracker.unlockToken(ID);
        // Three arbitrary bytes fail decryption: load returns false and the earlier unlock
        // survives.
        assertFalse(AppResources.remoteTracker.load(new byte[] {1, 2, 3})); // cannot be decrypted
        assertTrue(AchievementTracker.isUnlocked(ID));                      // tracker unchanged

        // Packed with one score, the unpacked scores still reach maxScores.length entries, and the
        // ones never written read as 0.
        Unpacker u = new Unpacker(new Packer(new byte[] {9}, new int[] {5}).toBytes()); // fewer scores
        assertArrayEquals(new byte[] {9}, u.readData());
        assertEquals(5, u.readScores()[0]);
        assertEquals(0, u.readScores()[AppResources.maxScores.length - 1]);
    }
}
