/*
 * Parses a product description from a JSON string into fields, keeping the raw text for toString
 * and exposing only the price; the first constructor argument is stored unparsed as the sku.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails 
{
	String sku;
	String type;
	String price;
	String title;
	String description;
	String json;
	String productId;

	public SkuDetails(String src, String jsonStr) throws JSONException 
	{
		sku = src;
		json = jsonStr;
		JSONObject o = new JSONObject(json);
		// optString returns an empty string for a missing key instead of throwing, so only
		// malformed JSON raises JSONException.
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	@Override
	public final String toString() 
	{
		return "SkuDetails:" + json;
	}

	public final String getPrice()  
	{
		return price;
	}
}
