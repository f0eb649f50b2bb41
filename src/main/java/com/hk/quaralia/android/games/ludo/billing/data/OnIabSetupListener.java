/*
 * Callback receiving the GameEvent that reports whether billing setup succeeded.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

public interface OnIabSetupListener 
{
	void onSetupFinished(GameEvent result);
}
