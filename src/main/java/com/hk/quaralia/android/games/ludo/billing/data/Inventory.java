/*
 * Keeps two hashtables keyed by SKU. The package-private add methods fill them while a query
 * result is built, and callers read them through the public getters. A lookup of an unknown SKU
 * returns null, and adding a second entry for the same SKU replaces the first.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

import java.util.Hashtable;

/**
 * What an inventory query returned: the owned purchases and the details of the SKUs asked for,
 * both by SKU.
 */
public final class Inventory 
{
	Hashtable skuMap = new Hashtable();
	Hashtable purchaseMap = new Hashtable();

	public final SkuDetails getSkuDetails(String sku) 
	{
		return (SkuDetails)skuMap.get(sku);
	}

	public final GameAction getPurchase(String sku) 
	{
		return (GameAction)purchaseMap.get(sku);
	}

	public final boolean hasPurchase(String sku) 
	{
		return purchaseMap.containsKey(sku);
	}

	/** A consumed purchase is no longer owned. */
	public final void erasePurchase(String sku) 
	{
		purchaseMap.remove(sku);
	}

	final void addSkuDetails(SkuDetails d) 
	{
		skuMap.put(d.sku, d);
	}

	final void addPurchase(GameAction p) 
	{
		purchaseMap.put(p.getSku(), p);
	}
}
