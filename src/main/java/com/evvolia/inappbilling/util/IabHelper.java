/*
 * Wraps Google Play's billing service behind listener callbacks. startSetup binds the service and
 * stores its interface in mService. Every later query, buy and consume call uses mService, so
 * those calls belong only after setup reports success. launchPurchaseFlow stores a request code
 * and a listener, and handleActivityResult matches on both to finish the purchase. Owned items and
 * bought items pass through verifyPurchase before a caller sees them as successful. dispose sets
 * mDisposed, which makes a late connection and already posted runnables return without calling
 * back.
 */
package com.evvolia.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's in-app billing service (version 3 of its interface) for the game: binds the
 * service, queries what is owned and what the products cost, runs the purchase flow and consumes
 * purchases. Every purchase that Google Play reports is checked against the app's base64 public key
 * (SHA1withRSA over its JSON) and refused when the check fails. The async calls return at once and
 * call their listener later on the main thread.
 */
public class IabHelper {
	/**
	 * Google Play's response codes that the helper tests for; any other code the service returns
	 * is wrapped in IabResult as it is.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own failure codes, kept negative so they stay apart from Google Play's response
	 * codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Sent with every service call; setup asks isBillingSupported whether the service supports
	 * this version for in-app items.
	 */
	static final int API_VERSION = 3;
	static final String TAG = "IabHelper";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	/**
	 * Bound to the main looper, so posted query and consume runnables run on the main thread in
	 * the order they were posted.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog = false;
	/**
	 * Set by dispose; onServiceConnected and each posted runnable check it, so nothing calls back
	 * after disposal.
	 */
	boolean mDisposed = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose; the query,
	 * buy and consume paths need it connected.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * These describe the purchase screen that is open now; handleActivityResult claims a result
	 * only when the code matches and a listener is set.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding both go through the application context, so they use the same
		// Context whatever ctx was.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Google Play's billing service; the listener hears whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in a field because dispose must pass this same instance to unbindService.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored; mService stays null and the
				// listener is never called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any nonzero answer fails setup, including IABHELPER_REMOTE_EXCEPTION from a
					// failed call; e.g. 3 gives the message "Error checking for billing v3
					// support. (response: 3)".
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing service connected, in-app support: " + response);
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// False means the bind did not happen; the listener hears code 3 at once, and
		// onServiceConnected does not run.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Queries the owned items and, when asked, the details of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Posted rather than run inline, so the listener is called from a later main-thread
		// message and never during this call.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDisposed) return;
				// The listener gets the inventory even on failure, holding whatever was added
				// before the error.
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
					// Details are asked only after owned items have loaded, because
					// querySkuDetails includes the owned skus in its request.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inventory, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				logDebug("Inventory query finished: " + result);
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Pages through owned in-app items: each getPurchases call returns one batch and a
	 * continuation token. The first failing response code or signature aborts the whole query, and
	 * purchases added before that stay in the inventory. Malformed purchase JSON throws
	 * JSONException up to queryInventoryAsync.
	 */
	IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index, and each entry is verified before
			// it is parsed or added.
			for (int i = 0; i < data.size(); i++) {
				if (!verifyPurchase(data.get(i), signatures.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
				}
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
			}
			// E.g. a page with token "t" makes the next call pass "t"; a page without the key
			// gives null and ends the loop.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && !continueToken.isEmpty());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	IabResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned skus come first, then each sku in moreSkus not already listed; owned [gem_10] plus
		// moreSkus [gem_10, gem_50] queries [gem_10, gem_50].
		ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus(ITEM_TYPE_INAPP));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) skus.add(sku);
			}
		}
		// With nothing to ask about, no service call is made and the result is still a success.
		if (skus.isEmpty()) {
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "No skus to query.");
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		// Each details object is stored under its productId; malformed JSON throws and becomes
		// IABHELPER_BAD_RESPONSE in queryInventoryAsync.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Opens Google Play's purchase screen for sku; its answer comes back through the activity's
	 * onActivityResult, which hands it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			// A refused buy request reports at once with a null purchase and leaves any stored
			// request state as it was.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
			// Stored before the screen starts, because handleActivityResult can only match the
			// answer against these.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// Nothing is reported here when the screen opens; the outcome arrives later through
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The screen never opened, so the stored listener is cleared and no later result is
			// claimed for it.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			// getBuyIntent is the only call that can throw this, and it runs before the listener
			// is stored, so there is nothing to clear.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/** Returns whether the result was the purchase screen's, which the listener then hears. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or with no purchase pending, returns false so the
		// activity handles it itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a repeated result with the same code returns false.
		mPurchaseListener = null;

		// Missing data counts as a bad response; a missing RESPONSE_CODE extra defaults to OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A non-OK result code with an OK response is reported as a cancel: e.g.
			// RESULT_CANCELED without a RESPONSE_CODE extra gives code 1.
			if (response == BILLING_RESPONSE_RESULT_OK) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase did not complete."), null);
			return true;
		}

		String json = data.getStringExtra(INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
		Purchase purchase;
		try {
			// Parsed before the signature check so that a failed check can name the sku and still
			// hand over the parsed purchase.
			purchase = new Purchase(ITEM_TYPE_INAPP, json);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		// A purchase that fails the check still reaches the listener, under
		// IABHELPER_VERIFICATION_FAILED, so callers must test the result before granting anything.
		if (!verifyPurchase(json, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for sku " + purchase.getSku() + "."), purchase);
			return true;
		}
		logDebug("Purchase successful: " + purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/** Consumes the purchase, so that its item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDisposed) return;
				IabResult result;
				try {
					// Consumes by purchase token; the service's code becomes the result as it is,
					// so any nonzero code reaches the listener unchanged.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
				}
				logDebug("Consume finished: " + result);
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Unbinds the billing service; listeners that are still to come are dropped. */
	public void dispose() {
		// Set first, so a connection still arriving and runnables already posted return without
		// calling back.
		mDisposed = true;
		if (mServiceConn != null) {
			// Unbinds only when startSetup created a connection.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Whether signature is Google Play's SHA1withRSA signature of signedData, by the app's public key. */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is rebuilt on each call; a malformed key or signature, or null signedData,
			// throws, and the catch turns that into false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON as received, so the string
			// must be verified before any re-serialising.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Only exceptions are logged; a signature that simply does not match returns false
			// from verify without a log entry.
			Log.e(TAG, "Purchase refused, its signature does not verify: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
