/*
 * Persists the player's panel record and saved games in the SQLite database defined by
 * LudoDatabase, and each database access opens and closes its own connection. The panel is one
 * comma-separated, encrypted string under the lookup key panel_data; savePanel writes it and
 * loadPanel parses it back into a Profile. saveGame stores one serialized, encrypted object per
 * type in saved_game and records a checksum of that stored text in the panel. hasMatchingGame
 * compares that checksum before accepting the row. Every public method is static and synchronized
 * on the class, so nested calls such as saveGame into loadPanel re-enter the same lock.
 */
package com.hk.quaralia.android.games.ludo.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.selection.SettingsPanel;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.util.Base64;

import java.util.Date;
import java.util.UUID;
import java.util.Vector;

public final class GameStore 
{
    public static synchronized void savePanel(Context ctx, Profile profile)
    {
        AppResources.logDebug();

        // Joins the level numbers with '-', so levels {1, 4, 7} become "1-4-7", which keeps commas
        // free for the record fields that loadPanel splits on.
        String fnStr = "";
        for (int i=0; i<profile.unlockedLevels.length; i++)
        {
            if (i > 0)
                fnStr += "-";
            fnStr += profile.unlockedLevels[i];
        }

        // One comma-separated record, encrypted as a whole
        String value = "panel_data,"+AppResources.gameTag+","+profile.score+","+profile.targetScore+","+profile.wins+",";
        // Field order matters: loadPanel reads index 5 as the game checksum, 6 and 7 as the
        // serialized move vectors and 8 as the level list.
        value += profile.gameChecksum+","+
            Base64.encode(AppResources.serialize(profile.moveLog))+","+
            Base64.encode(AppResources.serialize(profile.pendingMoves))+","+
            fnStr;

        // If encryption throws, nothing is written and the previously stored panel record stays as
        // it was.
        try
        {
            value = AesCipher.encrypt(value);
            putLookup(ctx, "panel_data", value);
        }
        catch (Exception e)
        {
            return;
        }

        AppResources.logDebug();
    }
    
    /**
     * With no stored record, the profile gets a fresh score from
     * AchievementTracker.firstAvailable(). Unless keepChecksum is true, that fresh profile is
     * written at once; passing true leaves storage untouched.
     */
    public static synchronized void loadPanel(Context ctx, Profile profile, boolean keepChecksum)
    {
        AppResources.logDebug();

        if (!hasLookup(ctx, "panel_data"))
        {
            profile.score = AchievementTracker.firstAvailable();

            if (!keepChecksum)
                savePanel(ctx, profile);
        }
        else
        {
            try
            {
                String value = AesCipher.decrypt(getLookup(ctx, "panel_data", ""));
                String[] values = value.split(",");
                // A record with fewer than three fields or a wrong header is ignored, and the
                // profile keeps the values it came in with.
                if (values.length > 2)
                {
                    AppResources.logDebug();
                    
                    // The header must carry the literal panel_data and the current
                    // AppResources.gameTag, so a record written under another tag is not applied.
                    if (values[0].equals("panel_data") &&
                        values[1].equals(AppResources.gameTag))
                    {
                        // Fields are read by position and only as far as the record reaches, so a
                        // six-field record fills score through gameChecksum and leaves the move
                        // vectors and levels unchanged.
                        if (values.length>=3)
                            profile.score = Integer.valueOf(values[2]);
                        if (values.length>=4)
                            profile.targetScore = Integer.valueOf(values[3]);
                        if (values.length>=5)
                            profile.wins = Integer.valueOf(values[4]);
                        if (values.length>=6)
                            profile.gameChecksum = values[5];
                        if (values.length>=7)
                            profile.moveLog = (Vector)AppResources.deserialize(Base64.decode(values[6]));
                        if (values.length>=8)
                            profile.pendingMoves = (Vector)AppResources.deserialize(Base64.decode(values[7]));
                        if (values.length>=9)
                        {
                            // Each number fills the same index of unlockedLevels, in the order
                            // savePanel wrote them.
                            String[] els = values[8].split("-");
                            for (int i=0; i<els.length; i++)
                                profile.unlockedLevels[i] = Integer.valueOf(els[i]);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure in decryption, number parsing or deserialization resets only the
                // score; fields assigned before the failure keep their new values.
                profile.score = AchievementTracker.firstAvailable();
            }
        }

        // Keeps the target non-zero for a non-negative score: a loaded score of 5 with target 0
        // ends with target 1.
        if (profile.score >= 0 && profile.targetScore == 0)
            profile.targetScore = 1;
        
        AppResources.logDebug();        
    }
    
    /**
     * Adds bonus to the stored wins, capped at SettingsPanel.tokenTarget, and saves. With
     * tokenTarget 10, wins 8 and bonus 5, wins becomes 10. Returns false without saving when bonus
     * is zero or wins already reached the target.
     */
    public static synchronized boolean addBonus(Context ctx, int bonus)
    {
        if (bonus == 0)
            return false;
        
        Profile profile = new Profile();
        // Passing true stops loadPanel from writing a default panel by itself; only the save below
        // persists a change.
        loadPanel(ctx, profile, true);
        
        if (profile.wins < SettingsPanel.tokenTarget)
        {
            if (profile.wins+bonus >= SettingsPanel.tokenTarget)
                profile.wins = SettingsPanel.tokenTarget;
            else
                profile.wins += bonus;
            
            savePanel(ctx, profile);
            
            return true;
        }
        
        return false;
    }

    public static synchronized boolean saveGame(Context ctx, int type, Object object) 
    {
    	boolean result = true;
    	SQLiteDatabase db = null;
    	SQLiteStatement ins = null;
    	
    	// Checksum of the stored game data, "." when no game is stored
    	String savedChecksum = ".";
    	try 
    	{
    		db = openDatabase(ctx);
    		
    		// Deleting every row of this type first means this method leaves at most one row per
    		// type. With a null object the slot is simply cleared and the checksum stays ".".
    		db.execSQL("DELETE FROM saved_game WHERE type="+type);

    		if (object != null)
    		{
	    		ins = db.compileStatement("INSERT INTO saved_game (guid, type, data, timestamp) VALUES (?,?,?,?)");
	    		ins.bindString(1, UUID.randomUUID().toString());
	    		ins.bindLong(2,type);
	    	    
	    		try
	    		{
	    		    // The checksum is taken over the encrypted text, the exact string stored in
	    		    // the data column, so hasMatchingGame can check the raw column value before
	    		    // decrypting.
	    		    String enc = AesCipher.encrypt(Base64.encode(AppResources.serialize(object)));
	    		    savedChecksum = AppResources.checksum(enc);
	    		    ins.bindString(3, enc);
	    		}
	    		catch (Exception e)
	    		{
	    		    e.printStackTrace();
	    		    // Returning here skips the panel update below, although the DELETE above has
	    		    // already removed the previous row; the finally block still closes the
	    		    // statement and database.
	    		    return false;
	    		}
	    		
	    		ins.bindLong(4, new Date().getTime());
	    		ins.execute();
    		}
    	}
    	finally 
    	{    	    	    	
    	    if (ins != null) 
    		{
    	        try
    	        {
    	            ins.close();
    	        } 
    	        catch (Exception e) 
    	        {
    	        }
    		}
    	    
    	    if (db != null) 
    	    {
    	    	try
    	    	{
    	    		db.close();
    	    	} 
    	    	catch (Exception e) 
    	    	{
    	    	}
    	    }
    	}
    	  	    
    	// The panel is reloaded and rewritten only after the database is closed. It records the
    	// new checksum, or "." when object was null, which makes hasMatchingGame report no game.
    	Profile profile = new Profile();
    	loadPanel(ctx, profile, true);
        profile.gameChecksum = savedChecksum;
        savePanel(ctx, profile);
    	
    	// result is never reassigned, so reaching this line returns true.
    	return result;
    }

    public static synchronized Object loadGame(Context ctx, int type)
    {
    	Object result = null;
    	
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	
    	try 
    	{    		
    		db = openDatabase(ctx);
 
    		// Only the first row of this type is read.
    		cursor = db.rawQuery("SELECT data FROM saved_game WHERE type="+type+" LIMIT 1", null);
    		
    		if (cursor.moveToNext()) 
    		{
    		    try
    		    {
    		        // Reverses saveGame's encoding by decrypting, Base64-decoding and then
    		        // deserializing. On failure it prints the trace and returns null, the same as
    		        // an empty slot. Unlike hasMatchingGame, it does not consult the panel
    		        // checksum.
    		        result = AppResources.deserialize(
    		            Base64.decode(AesCipher.decrypt(
    		                cursor.getString(0))));
    		    }
    		    catch (Exception e)
    		    {
    		        e.printStackTrace();    		        
    		    }
    		    
    		    return result;
    		}
    	}
    	finally 
    	{
    		if (cursor != null) 
    		{
    	        try
    	        {
    	            cursor.close();
    	        } 
    	        catch (Exception e) 
    	        {
    	        }
    	    }
    	    
    	    if (db != null) 
    		{
    	    	try
    	    	{
    	    		db.close();
    	    	} 
    	    	catch (Exception e) 
    	    	{
    	    	}
    	    }
    	}
    	
        return null;    	
    }
    
    public static synchronized boolean hasLookup(Context ctx, String key)
    {	    	
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	
    	try 
    	{    		
    		db = openDatabase(ctx);
 
    		// Reports only whether a row exists for the key, whatever its value; loadPanel uses it
    		// to tell a missing panel from a present one.
    		cursor = db.rawQuery("SELECT value FROM lookup WHERE key=?", new String[] {key});
    		if (cursor.moveToNext()) 
    		{
    			return true;
    		}
    	}
    	finally 
    	{
    		if (cursor != null) 
    		{
    	        try
    	        {
    	            cursor.close();
    	        } 
    	        catch (Exception e) 
    	        {
    	        }
    	    }
    	    
    	    if (db != null) 
    		{
    	    	try
    	    	{
    	    		db.close();
    	    	} 
    	    	catch (Exception e) 
    	    	{
    	    	}
    	    }
    	}
    	
        return false;    	
    }
    
    public static synchronized String getLookup(Context ctx, String key, String defaultValue)
    {	    	
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	
    	try 
    	{    		
    		db = openDatabase(ctx);
    		cursor = db.rawQuery("SELECT value FROM lookup WHERE key=?", new String[] {key});
    		// Returns the stored text for the key, or defaultValue when no row exists.
    		if (cursor.moveToNext()) 
    		{
    			return cursor.getString(0);
    		}
    	}
    	finally 
    	{
    		if (cursor != null) 
    		{
    	        try
    	        {
    	            cursor.close();
    	        } 
    	        catch (Exception e) 
    	        {
    	        }
    	    }
    	    
    	    if (db != null) 
    		{
    	    	try
    	    	{
    	    		db.close();
    	    	} 
    	    	catch (Exception e) 
    	    	{
    	    	}
    	    }
    	}
    	
        return defaultValue;    	
    }

    public static synchronized boolean hasMatchingGame(Context ctx, int type)
    {
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	
    	try 
    	{    	
    	    Profile profile = new Profile();
            loadPanel(ctx, profile, true);
            // A recorded checksum of "." returns false before the database is opened; saveGame
            // records "." when it stores no object.
            if (profile.gameChecksum.equals("."))
                return false;
            
    		db = openDatabase(ctx);
 
    		cursor = db.rawQuery("SELECT data FROM saved_game WHERE type="+type+" LIMIT 1", null);
    		
    		if (cursor.moveToNext()) 
    		{
    		    try
    		    {
    		        String data = cursor.getString(0);
    		        // The stored data must match the checksum recorded in the panel
    		        if (!profile.gameChecksum.equals(AppResources.checksum(data)))
    		            return false;
    		        // Decryption happens only after the checksum matches. Any decoding failure
    		        // yields false, and so does a deserialized object that is not a Game.
    		        Object obj = AppResources.deserialize(Base64.decode(AesCipher.decrypt(data)));
    		        return (obj instanceof Game);
    		    }
    		    catch (Exception e)
    		    {
    		        return false;
    		    }
    		}
    	}
    	finally 
    	{
    		if (cursor != null) 
    		{
    	        try
    	        {
    	            cursor.close();
    	        } 
    	        catch (Exception e) 
    	        {
    	        }
    	    }
    	    
    	    if (db != null) 
    		{
    	    	try
    	    	{
    	    		db.close();
    	    	} 
    	    	catch (Exception e) 
    	    	{
    	    	}
    	    }
    	}
    	
        return false;    	
    }
    
    public static synchronized boolean putLookup(Context ctx, String key, String value)
    {
    	boolean result = true;
    	
    	SQLiteDatabase db = null;
    	SQLiteStatement ins = null;
    	
    	try 
    	{    		
    		db = openDatabase(ctx);
    		
    		// A null value deletes the key, and the method still returns true.
    		if (value == null)
    		{
    			db.execSQL("DELETE FROM lookup WHERE key=?", new Object[] { key });
    		}
    		else
    		{    			
	    		ContentValues row = new ContentValues();
	    		row.put("value",value);
	    		// Updates first and inserts only when no row changed, so the primary key on key
	    		// keeps one row per key; executeInsert returning -1 is the only path to false.
	    		if (db.update("lookup",row,"key=?",new String[] { key }) == 0) 
	    		{
		    		ins = db.compileStatement("INSERT INTO lookup (key, value) VALUES (?,?)");
		    		ins.bindString(1, key);
		    		ins.bindString(2, value);
		    		
		    		long l = ins.executeInsert();
		    		if (l == -1) 
		    			result = false;
				}
    		}
    	}
    	finally 
    	{
    		if (ins != null) 
    		{
    	        try 
    	        {
    	            ins.close();
    	        } 
    	        catch (Exception e) 
    	        {
    	        }
    	    }
    	    
    	    if (db != null) 
    		{
    	    	try 
    	    	{
    	    		db.close();
    	    	} 
    	    	catch (Exception e) 
    	    	{
    	    	}
    	    }
    	}
    	
    	return result;    	
    }
    
    /**
     * Each call builds a new helper and opens a writable connection, which the calling method
     * closes in its finally block.
     */
    private static SQLiteDatabase openDatabase(Context ctx)
    {
    	return new LudoDatabase(ctx).getWritableDatabase();
    }

}
