/*
 * Robolectric binds store, a GooglePlayBillingStandIn holding two prices and a private signing
 * key, to the billing BIND intent, so IabHelper's service calls reach it. InitIAB gets the
 * matching public key in base64. Tests call InitIAB, requestProduct, onInAppBuy and consumeAsync
 * and compare the messages sent to the game. The main looper is idled wherever work is posted.
 */
package com.evvolia.rush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.GooglePlayBillingStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	/**
	 * Must match the action and package that IabHelper binds with, or the bind would not reach
	 * store.
	 */
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final String SKUS = "[\"gem_10\",\"gem_50\"]";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	KeyPair keys;
	GooglePlayBillingStandIn store;

	@Before
	public void setUp() throws Exception {
		keys = newKeyPair();
		// setup() runs the activity's start-up callbacks; messages from those are cleared before
		// the store is bound.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		UnityPlayer.messages.clear();
		bindStore(keys);
	}

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh 2048-bit RSA pair for each test: the private half signs purchases and the public
		// half goes to InitIAB.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	void bindStore(KeyPair signer) {
		Map<String, String> prices = new LinkedHashMap<String, String>();
		prices.put("gem_10", "$0.99");
		prices.put("gem_50", "$3.99");
		store = new GooglePlayBillingStandIn(activity, prices, signer.getPrivate());
		// Any bindService for this intent now connects to store; calling this again replaces the
		// store the next bind reaches.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), store);
	}

	void initIab() {
		activity.InitIAB("Shop", "rush", SKUS, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), true);
		// The service connection and the inventory query arrive through posted work, so the looper
		// is idled before messages are checked.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages sent to the game, as "method text", without the native log. */
	static List<String> sent() {
		List<String> calls = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) {
			// Leaves out NativeLog messages and the object name, keeping "method text".
			if (!m[1].equals("NativeLog")) calls.add(m[1] + " " + m[2]);
		}
		return calls;
	}

	static String step(String sku, String step, int error) {
		// E.g. step("gem_10", "A0", 0) gives SendBillingStepLog
		// {"ProductID":"gem_10","BillingStep":"A0","ErrorCode":0}.
		return "SendBillingStepLog {\"ProductID\":\"" + sku + "\",\"BillingStep\":\"" + step + "\",\"ErrorCode\":" + error + "}";
	}

	void buy(String sku) {
		activity.onInAppBuy(sku, "payload-1");
		// The purchase screen must have been launched through startIntentSenderForResult.
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		Intent data = new Intent();
		// store fills data with the purchase screen's answer and returns the result code to
		// deliver with it.
		int resultCode = store.answerPurchase(data);
		// Must equal the request code onInAppBuy used, or handleActivityResult ignores the result.
		shadowOf(activity).callOnActivityResult(10001, resultCode, data);
	}

	@Test
	public void initIabReportsOwnedItemsThenInitComplete() {
		store.own("gem_10");
		initIab();

		List<String> sent = sent();
		// An owned item yields a step log, then its purchase JSON, then InitComplete, in that
		// order.
		assertEquals(3, sent.size());
		assertEquals(step("gem_10", "A0", 0), sent.get(0));
		assertTrue(sent.get(1).startsWith("InAppComplete {") && sent.get(1).contains("\"productId\":\"gem_10\""));
		assertEquals("InitComplete true", sent.get(2));
		// Messages go to the object name passed to InitIAB.
		assertEquals("Shop", UnityPlayer.messages.get(0)[0]);
	}

	@Test
	public void requestProductSendsThePricesAndAsyncQueriesAgain() throws Exception {
		initIab();
		UnityPlayer.messages.clear();

		activity.requestProduct(SKUS);
		// requestProduct answers at once with the prices; requestProductAsync answers only after
		// the looper runs, here with InitComplete true.
		activity.requestProductAsync(SKUS);
		idle();

		assertEquals(List.of("InAppRequest {\"gem_10\":\"$0.99\",\"gem_50\":\"$3.99\"}", "InitComplete true"), sent());
	}

	@Test
	public void paidPurchaseComesBackThroughOnActivityResult() {
		initIab();
		UnityPlayer.messages.clear();

		// Without this call the store's answer fails, as unpaidPurchaseFailsWithA12 shows with
		// code 1.
		store.letNextPurchaseThrough();
		buy("gem_50");

		List<String> sent = sent();
		assertEquals(step("gem_50", "A11", 0), sent.get(0));
		// The payload passed to onInAppBuy comes back in the purchase JSON as developerPayload.
		assertTrue(sent.get(1).contains("\"productId\":\"gem_50\"") && sent.get(1).contains("\"developerPayload\":\"payload-1\""));
		assertEquals(2, sent.size());
	}

	@Test
	public void consumeAsyncConsumesTheOwnedItem() {
		store.own("gem_10");
		initIab();
		UnityPlayer.messages.clear();

		activity.consumeAsync("gem_10");
		idle();

		assertEquals(List.of(step("gem_10", "A0", 0), step("gem_10", "A2", 0), step("gem_10", "A31", 0)), sent());
		// After the consume, store lists no owned purchases.
		assertTrue(store.getPurchases(3, "com.evvolia.rush", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void withoutBillingServiceInitCompleteIsFalse() {
		// With the BIND action unbindable, bindService fails and only InitComplete false is sent.
		shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
		initIab();

		assertEquals(List.of("InitComplete false"), sent());
	}

	@Test
	public void unpaidPurchaseFailsWithA12() {
		initIab();
		UnityPlayer.messages.clear();

		buy("gem_50");

		// The failed purchase carries an empty ProductID and Google Play's code 1.
		assertEquals(List.of(step("", "A12", 1)), sent());
	}

	@Test
	public void purchasesWhoseSignatureDoesNotVerifyAreRefused() throws Exception {
		// Rebinding with a new pair makes store sign with a key that does not match the one given
		// to InitIAB, so the owned item is refused during init and nothing is sent.
		bindStore(newKeyPair());
		store.own("gem_10");
		initIab();
		assertTrue(sent().isEmpty());

		// The refused item was never loaded, so consuming it sends nothing, as in
		// consumingAnItemNotHeldConsumesNothing.
		activity.consumeAsync("gem_10");
		idle();
		store.letNextPurchaseThrough();
		buy("gem_50");

		// -1003 is IabHelper.IABHELPER_VERIFICATION_FAILED.
		assertEquals(List.of(step("gem_50", "A12", -1003)), sent());
	}

	@Test
	public void consumingAnItemNotHeldConsumesNothing() {
		initIab();
		UnityPlayer.messages.clear();

		activity.consumeAsync("gem_10");
		idle();

		assertTrue(sent().isEmpty());
	}

	@Test
	public void destroyUnbindsTheBillingService() {
		initIab();
		controller.destroy();

		// Destroying the activity must leave exactly one unbound service connection.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
