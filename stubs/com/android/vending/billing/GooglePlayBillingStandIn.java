// Stand-in for Google Play's in-app billing service, which is not to be had here. It answers
// unpaid: nothing is owned and a purchase comes back cancelled, unless its caller has called own()
// or letNextPurchaseThrough(). It serves details only for the products that it was given (the
// store's product list), and signs each purchase with the private key that it was given, as
// Google Play signs with the key whose public half the app holds.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GooglePlayBillingStandIn extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices;
	private final PrivateKey signingKey;
	/** The purchases that are owned and not consumed, by sku, as their JSON. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private boolean letThrough;
	private String pendingSku, pendingPayload;
	private int orders;

	/** prices: the store's products, sku to price. */
	public GooglePlayBillingStandIn(Context context, Map<String, String> prices, PrivateKey signingKey) {
		this.context = context;
		this.prices = prices;
		this.signingKey = signingKey;
	}

	/** Makes the item owned, as if it had been bought before. */
	public void own(String sku) {
		purchase(sku, "");
	}

	/** The next purchase request is paid instead of cancelled. */
	public void letNextPurchaseThrough() {
		letThrough = true;
	}

	/**
	 * Answers the last purchase request, as Google Play's purchase screen does: fills the result's
	 * data and returns its result code.
	 */
	public int answerPurchase(Intent data) {
		String sku = pendingSku;
		pendingSku = null;
		if (sku == null || !letThrough) {
			data.putExtra("RESPONSE_CODE", USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		letThrough = false;
		String json = purchase(sku, pendingPayload);
		data.putExtra("RESPONSE_CODE", OK);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", sign(json));
		return Activity.RESULT_OK;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API 3 and "inapp" are accepted here, while Google Play also supports "subs".
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add(json("productId", sku, "type", type, "price", prices.get(sku)).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!prices.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else {
			pendingSku = sku;
			pendingPayload = developerPayload;
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
			answer.putInt("RESPONSE_CODE", OK);
			// Unlike Google Play, this intent opens no purchase screen. A result exists only once
			// the caller runs answerPurchase().
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Returns every owned item in one answer and ignores continuationToken, while Google Play
		// may page its answer.
		ArrayList<String> data = new ArrayList<String>(owned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (String json : data) {
			signatures.add(sign(json));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> item : owned.entrySet()) {
			if (purchaseToken.equals(json(item.getValue()).optString("purchaseToken"))) {
				owned.remove(item.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private String purchase(String sku, String developerPayload) {
		int order = ++orders;
		String json = json("orderId", "GPA.0000-" + order, "packageName", context.getPackageName(), "productId", sku,
				"purchaseTime", String.valueOf(System.currentTimeMillis()), "purchaseState", "0",
				"developerPayload", developerPayload, "purchaseToken", "token." + sku + "." + order).toString();
		owned.put(sku, json);
		return json;
	}

	private String sign(String json) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(signingKey);
			signature.update(json.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject json(String... namesAndValues) {
		try {
			JSONObject object = new JSONObject();
			for (int i = 0; i < namesAndValues.length; i += 2) {
				object.put(namesAndValues[i], namesAndValues[i + 1]);
			}
			return object;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
