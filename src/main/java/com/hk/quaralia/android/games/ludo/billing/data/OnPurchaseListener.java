/*
 * Callback receiving the purchase flow's GameEvent and the resulting GameAction.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

/**
 * The purchase is null when the flow failed.
 */
public interface OnPurchaseListener 
{
	void onPurchaseFinished(GameEvent result, GameAction purchase);
}
