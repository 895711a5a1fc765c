/*
 * Parses the purchase JSON once in the constructor and keeps the raw JSON and the signature
 * alongside the fields it reads. Missing fields become empty strings through optString, while
 * invalid JSON makes the constructor throw JSONException.
 */
package com.king.store.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/* One in-app purchase, as the billing service gives it: its JSON and signature. */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		// Reads "token" first and falls back to "purchaseToken"; if both are absent the token is
		// empty, and consumeAsync rejects it.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
