/*
 * Round-trips each kind of record GameStore keeps, through a Robolectric application context:
 * lookup flags written with putLookup and read back both directly and through AppResources.init
 * into the Settings2 statics, per-type settings as encrypted JSON, the profile through savePanel
 * and loadPanel, and saved games through saveGame, loadGame and hasMatchingGame. The saved game
 * and the profile are linked: saving or clearing a game changes the checksum the profile holds, so
 * hasMatchingGame depends on both rows, and the last test edits the database directly to break
 * that link.
 */
package com.hk.quaralia.android.games.ludo.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lookup table, settings_<type>, panel_data and saved games in ludo.db, as the program stores them. */
@RunWith(RobolectricTestRunner.class)
public class GameStoreTest {
    private Context ctx;

    @Before
    public void setUp() {
        // Robolectric builds a fresh application for each test, so each test gets its own ludo.db,
        // which the assertions that expect unset keys rely on.
        ctx = RuntimeEnvironment.getApplication();
        AppResources.DENSITY_SCALE = 0; // init reads the lookup flags and the profile again
        AppResources.init(ctx);
    }

    @Test
    public void lookupFlagsAreReadBackByInit() {
        // putLookup reports success with true; the later calls leave the result unchecked.
        assertTrue(GameStore.putLookup(ctx, "is_sound_off", "Y"));
        assertTrue(GameStore.putLookup(ctx, "is_music_off", "N"));
        GameStore.putLookup(ctx, "is_full_screen", "Y");
        GameStore.putLookup(ctx, "is_full_screen", "N"); // an update keeps one row per key
        // The reset is repeated so init reads the rows written above instead of keeping the values
        // it read in setUp.
        AppResources.DENSITY_SCALE = 0;
        AppResources.init(ctx);
        assertTrue(Settings2.soundOff);    // effects off
        assertFalse(Settings2.musicOff);   // music on
        assertFalse(Settings2.fullScreen); // not full screen
        assertTrue(Settings2.rated); // is_full_screen stored without is_rated

        GameStore.putLookup(ctx, "is_sound_off", null); // null deletes the key
        assertFalse(GameStore.hasLookup(ctx, "is_sound_off"));
        // With the row gone, getLookup falls back to the default passed in.
        assertEquals("N", GameStore.getLookup(ctx, "is_sound_off", "N"));
    }

    @Test
    public void settingsRoundTripAsEncryptedJsonPerType() throws Exception {
        // Fields of each kind (int, string array, int array, nested array, string) are set off
        // their defaults so the round trip checks every JSON shape.
        Settings2 s = new Settings2();
        s.ruleLevel = 0;
        s.playerNames[2] = "Ann";
        s.playerTypes = new int[] {1, 2, 0, 1};
        s.tokens[3][1] = 44;
        s.takeOffNumbers = "6";
        s.playerIndex[0] = 7;
        // Settings go under the key settings_ followed by the game type, as encrypted JSON text in
        // the lookup table.
        GameStore.putLookup(ctx, "settings_2", AesCipher.encrypt(Settings2.toJson(s).toString()));

        String stored = GameStore.getLookup(ctx, "settings_2", "");
        assertFalse(stored.contains("Ann")); // encrypted
        Settings2 back = new Settings2();
        // fromJson fills the object it is given rather than returning a new one.
        Settings2.fromJson(new JSONObject(AesCipher.decrypt(stored)), back);
        assertEquals(0, back.ruleLevel);
        assertEquals("Ann", back.playerNames[2]);
        assertArrayEquals(new int[] {1, 2, 0, 1}, back.playerTypes);
        assertEquals(44, back.tokens[3][1]);
        assertEquals("6", back.takeOffNumbers);
        assertEquals(7, back.playerIndex[0]);
        assertEquals("", GameStore.getLookup(ctx, "settings_1", "")); // another type stays unset
    }

    @Test
    public void profileRoundTrip() {
        Profile p = new Profile();
        p.wins = 5;
        p.score = 35;
        p.targetScore = 9;
        p.unlockedLevels[0] = 3;
        p.unlockedLevels[15] = 7;
        p.moveLog.add(4);
        p.pendingMoves.add("x");
        // savePanel stores the whole profile under the lookup key panel_data.
        GameStore.savePanel(ctx, p);
        assertFalse(GameStore.getLookup(ctx, "panel_data", "").startsWith("panel_data"));

        Profile back = new Profile();
        GameStore.loadPanel(ctx, back, true);
        assertEquals(5, back.wins);
        assertEquals(35, back.score);
        assertEquals(9, back.targetScore);
        assertArrayEquals(p.unlockedLevels, back.unlockedLevels);
        assertEquals(p.moveLog, back.moveLog);
        assertEquals(p.pendingMoves, back.pendingMoves);
        // No game is saved in this test; "." is the checksum with no saved game, as the cleared
        // slot in a later test also shows.
        assertEquals(".", back.gameChecksum);
    }

    @Test
    public void missingOrCorruptProfileTakesDefaults() {
        // The row is deleted first so the load below meets a missing profile, whatever setUp's
        // init may have stored.
        GameStore.putLookup(ctx, "panel_data", null);
        Profile p = new Profile();
        GameStore.loadPanel(ctx, p, false); // missing: defaults, written at once
        assertEquals(AchievementTracker.firstAvailable(), p.score);
        assertTrue(GameStore.hasLookup(ctx, "panel_data"));

        // A value that is not valid base64, so the stored profile cannot be decoded.
        GameStore.putLookup(ctx, "panel_data", "not*base64");
        Profile q = new Profile();
        // A non-default score, so the assertion shows the failed load replaced it with the default
        // rather than leaving the object as it was.
        q.score = 99;
        GameStore.loadPanel(ctx, q, true);
        assertEquals(AchievementTracker.firstAvailable(), q.score);
        assertEquals(21, q.targetScore);
        assertEquals(0, q.wins);
    }

    @Test
    public void oneSavedGamePerTypeWithChecksumInProfile() {
        Game g = new Game(3, 1);
        g.turn = 12;
        g.history.add("2");
        assertTrue(GameStore.saveGame(ctx, 1, g));
        assertTrue(GameStore.saveGame(ctx, 1, g)); // replaces the row of type 1
        assertTrue(GameStore.hasMatchingGame(ctx, 1));
        assertFalse(GameStore.hasMatchingGame(ctx, 0));
        Game back = (Game) GameStore.loadGame(ctx, 1);
        assertEquals(12, back.turn);
        assertEquals(3, back.playerCount);
        assertEquals(g.history, back.history);
        assertNull(GameStore.loadGame(ctx, 0));

        GameStore.saveGame(ctx, 1, null); // clears the slot, checksum back to "."
        assertNull(GameStore.loadGame(ctx, 1));
        assertFalse(GameStore.hasMatchingGame(ctx, 1));
        Profile p = new Profile();
        GameStore.loadPanel(ctx, p, true);
        assertEquals(".", p.gameChecksum);
    }

    @Test
    public void corruptSavedGameIsNotOffered() {
        GameStore.saveGame(ctx, 2, new Game(4, 2));
        // LudoDatabase is opened directly so the data column can be changed without GameStore,
        // leaving the profile's checksum as it was.
        android.database.sqlite.SQLiteDatabase db = new LudoDatabase(ctx).getWritableDatabase();
        db.execSQL("UPDATE saved_game SET data=? WHERE type=2", new Object[] {"AAAA"});
        db.close();
        assertFalse(GameStore.hasMatchingGame(ctx, 2)); // checksum no longer matches
        assertNull(GameStore.loadGame(ctx, 2));         // cannot be decrypted
    }
}
