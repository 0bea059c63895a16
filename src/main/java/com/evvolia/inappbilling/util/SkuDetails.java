/*
 * Reads productId and price from a product's details JSON and keeps the whole JSON for toString.
 * Malformed JSON throws from the constructor, and missing fields read as empty strings.
 */
package com.evvolia.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play reports them.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
