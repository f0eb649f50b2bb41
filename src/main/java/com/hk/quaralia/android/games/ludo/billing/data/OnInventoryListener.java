/*
 * Callback receiving a query's GameEvent and the Inventory it produced.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

public interface OnInventoryListener 
{
	void onInventoryReceived(GameEvent result, Inventory inv);
}
