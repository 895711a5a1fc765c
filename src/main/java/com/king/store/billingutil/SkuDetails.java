/*
 * Keeps the raw JSON for toString and reads productId, price and title once. Absent fields become
 * empty strings, and invalid JSON makes the constructor throw, which fails the whole SKU query.
 */
package com.king.store.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/* One product as the billing service describes it. */
public class SkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mPrice;
	private final String mTitle;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }

	public String toString() { return "SkuDetails:" + mJson; }
}
