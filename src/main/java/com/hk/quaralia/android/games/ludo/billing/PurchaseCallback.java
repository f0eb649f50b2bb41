/*
 * Receives BillingManager's results: the end of setup or of an inventory scan, each raw purchase
 * result, and each consume result.
 */
package com.hk.quaralia.android.games.ludo.billing;

import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;

public interface PurchaseCallback
{

    void onRequestFinished();

    void onInventoryQueried(GameEvent response, GameAction purchase);

    void onPurchaseConsumed(GameAction purchase, GameEvent response);
}
