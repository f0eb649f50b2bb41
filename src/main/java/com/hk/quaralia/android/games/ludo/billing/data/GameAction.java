/*
 * Holds the SKU of one purchase, which Inventory uses as the key for that purchase.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

/**
 * One purchase: the SKU bought.
 */
public final class GameAction 
{
	String sku;

	public GameAction(String sku) 
	{
		this.sku = sku;
	}

	public final String getSku() 
	{
		return sku;
	}
}
