package com.hk.quaralia.android.games.ludo.billing.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.Vector;

/**
 * Stand-in for the billing helper that talks to the store's billing service. It answers unpaid,
 * on the main thread as the service does: setup succeeds, the inventory holds no purchase, and a
 * purchase flow ends unpaid without starting an activity. Only a test's own call to setOwned
 * marks a purchase owned.
 */
public final class IabHelper 
{
	/** SKUs a test has marked owned; kept beyond any one helper, as the store keeps them. */
	static Vector owned = new Vector();
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Activity and key are ignored; the billing sample helper keeps the key to verify purchase
	 * signatures.
	 */
	public IabHelper(Activity activity, String key) 
	{
	}

	/** For tests only: marks a SKU owned, or no longer owned, as if the store had sold it. */
	public static void setOwned(String sku, boolean isOwned) 
	{
		owned.remove(sku);
		if (isOwned)
			owned.add(sku);
	}

	/**
	 * Nothing requires this call first; the billing sample helper throws IllegalStateException
	 * when a purchase or query comes before setup.
	 */
	public final void startSetup(final OnIabSetupListener listener) 
	{
		handler.post(new Runnable() {
			public void run() 
			{
				listener.onSetupFinished(new GameEvent(0, "Setup successful."));
			}
		});
	}

	/** Ends unpaid: no activity is started, and there is no purchase. */
	public final void launchPurchaseFlow(Activity act, String sku, String itemType, final OnPurchaseListener listener, String payload) 
	{
		handler.post(new Runnable() {
			public void run() 
			{
				listener.onPurchaseFinished(new GameEvent(1, "Not paid."), null);
			}
		});
	}

	/** No purchase activity is started, so there is no result to take. */
	public final void handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}

	/** Holds the SKUs a test marked owned, and details without a price for each SKU asked for. */
	public final void queryInventoryAsync(Vector moreSkus, final OnInventoryListener listener) 
	{
		final Inventory inv = new Inventory();
		try 
		{
			for (int i = 0; i < moreSkus.size(); i++)
				inv.addSkuDetails(new SkuDetails((String)moreSkus.elementAt(i), "{}"));
		}
		catch (JSONException e) 
		{
		}
		for (int i = 0; i < owned.size(); i++)
			inv.addPurchase(new GameAction((String)owned.elementAt(i)));
		handler.post(new Runnable() {
			public void run() 
			{
				listener.onInventoryReceived(new GameEvent(0, "Inventory refresh successful."), inv);
			}
		});
	}

	/** The consumed SKU is no longer owned. */
	public final void consumeAsync(final GameAction purchase, final OnConsumeListener listener) 
	{
		owned.remove(purchase.getSku());
		handler.post(new Runnable() {
			public void run() 
			{
				listener.onConsumeFinished(purchase, new GameEvent(0, "Consumed."));
			}
		});
	}

	/** Nothing is bound, so nothing is released. */
	public final void release() 
	{
	}
}
