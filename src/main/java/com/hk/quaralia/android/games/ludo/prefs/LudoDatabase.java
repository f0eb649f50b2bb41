/*
 * Defines the SQLite file ludo.db at schema version 1, creating the lookup and saved_game tables
 * that GameStore reads and writes, plus a score table.
 */
package com.hk.quaralia.android.games.ludo.prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LudoDatabase extends SQLiteOpenHelper
{
	private Context ctx;
	
	public LudoDatabase(Context ctx)
	{
		super(ctx,"ludo.db",null,1);
		this.ctx = ctx;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("CREATE TABLE lookup (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE saved_game (guid TEXT PRIMARY KEY, type NUMERIC, data TEXT, timestamp NUMERIC)");
		db.execSQL("CREATE TABLE score (guid TEXT PRIMARY KEY, score NUMERIC, ranking NUMERIC, contract_count NUMERIC, scoring_type NUMERIC, timestamp NUMERIC)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
}
