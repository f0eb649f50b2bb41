/*
 * Callback with the consumed purchase and the GameEvent reporting the outcome.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

public interface OnConsumeListener 
{
	void onConsumeFinished(GameAction purchase, GameEvent result);
}
