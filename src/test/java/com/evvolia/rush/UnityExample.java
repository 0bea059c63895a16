/*
 * Runs the app's Java side in Robolectric the way the game's scripts would. It starts
 * MainActivity, gives the device a phone ID, an Android ID and a GooglePlayBillingStandIn bound as
 * the billing service, then calls each job in turn. Later steps rely on earlier setup: for
 * example, the store is bound before InitIAB. The test asserts nothing; its printed log is the
 * result.
 */
package com.evvolia.rush;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;

import com.android.vending.billing.GooglePlayBillingStandIn;
import com.dorvetra.firebase.Analytics;
import com.dorvetra.permission.PermissionCheck;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: plays Unity's part. It launches MainActivity, plays the device's part, calls each job
 * the way the game's scripts do, and prints what each call returns and every message sent back.
 * Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	MainActivity activity;

	/**
	 * Idles the main looper first so that runnables posted by the call run before their messages
	 * are read. Clearing the static UnityPlayer.messages afterwards keeps those messages from
	 * being printed again under the next call. A null result prints only the call.
	 */
	void print(String call, Object result) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(call + (result == null ? "" : " -> " + result));
		for (String[] m : UnityPlayer.messages) {
			System.out.println("    UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
		}
		UnityPlayer.messages.clear();
	}

	@Test
	public void run() throws Exception {
		// setup() drives the activity through create, start and resume; the printed boolean shows
		// whether it ended up as UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print("MainActivity started; UnityPlayer.currentActivity is it", UnityPlayer.currentActivity == activity);

		// The device: an IMEI, an ANDROID_ID, and Google Play's billing service with two products.
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// The store signs each purchase's JSON with the private half using SHA1withRSA, and
		// InitIAB below is handed the public half, Base64-encoded.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		// getSkuDetails returns details only for these skus, and getBuyIntent answers
		// ITEM_UNAVAILABLE for any other.
		Map<String, String> prices = new LinkedHashMap<String, String>();
		prices.put("gem_10", "$0.99");
		prices.put("gem_50", "$3.99");
		GooglePlayBillingStandIn store = new GooglePlayBillingStandIn(activity, prices, keys.getPrivate());
		// A bindService for this action and package now connects to the store, and
		// Stub.asInterface gets the same object back through queryLocalInterface.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), store);

		activity.SetUnityObjectName("GameManager");
		print("SetUnityObjectName(GameManager)", null);
		activity.ToastMessage("Welcome back!");
		print("ToastMessage(Welcome back!)", null);
		print("the toast shows", ShadowToast.getTextOfLatestToast());
		print("GetAppVersion()", activity.GetAppVersion());
		print("GetIMEI()", activity.GetIMEI());
		print("GetAndroidAssignedID()", activity.GetAndroidAssignedID());

		activity.CustomKeyboardOpen("NameInput", "Player", 0, 0, 0, "Your name", 12);
		// The cast throws if the latest dialog is not a CustomDialogKeyboard. onEditorAction with
		// IME_ACTION_DONE runs the field's editor action listener as pressing Done would.
		CustomDialogKeyboard keyboard = (CustomDialogKeyboard) ShadowDialog.getLatestDialog();
		keyboard.mEditText.setText("Rusher");
		keyboard.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		print("CustomKeyboardOpen(NameInput, Player, ...), typed Rusher, Done", null);

		String skus = "[\"gem_10\",\"gem_50\"]";
		activity.InitIAB("Shop", "rush", skus, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), false);
		print("InitIAB(Shop, rush, " + skus + ", <key>, false)", null);
		activity.requestProduct(skus);
		print("requestProduct(" + skus + ")", null);
		activity.requestProductAsync(skus);
		print("requestProductAsync(" + skus + ")", null);
		activity.onInAppBuy("gem_50", "order-1");
		Intent data = new Intent();
		// letNextPurchaseThrough was never called, so answerPurchase clears any pending sku, puts
		// USER_CANCELED in RESPONSE_CODE and returns RESULT_CANCELED; 10001 is passed on as the
		// request code.
		int resultCode = store.answerPurchase(data);
		activity.onActivityResult(10001, resultCode, data);
		print("onInAppBuy(gem_50, order-1), unpaid", null);
		// The store owns nothing here: own() was not called and the only purchase was cancelled,
		// so a consumePurchase would get ITEM_NOT_OWNED.
		activity.consumeAsync("gem_10");
		print("consumeAsync(gem_10), nothing owned", null);

		PermissionCheck permissions = PermissionCheck.GetInstance();
		permissions.PermissionListInit("Permissions");
		print("PermissionListInit(Permissions)", null);
		print("CheckPermissionCount()", permissions.CheckPermissionCount() + " of " + permissions.PermissionMaxCount());
		print("CheckPermission(WRITE_EXTERNAL_STORAGE)", permissions.CheckPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
		permissions.RequestPermissions();
		print("RequestPermissions()", "asked: " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		activity.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		print("the user allows", null);
		permissions.OpenAppInfo();
		// getNextStartedActivity is null if nothing was started, and getAction would then throw.
		Intent appInfo = shadowOf(activity.getApplication()).getNextStartedActivity();
		print("OpenAppInfo()", "started " + appInfo.getAction() + " " + appInfo.getData());

		Analytics.GetInstance().LogEvent_SelectContent("stage_3", "Lava Cave", "stage");
		Analytics.GetInstance().SetUserProperty("favorite_car", "red");
		GoogleFireBaseAnalytics firebase = new GoogleFireBaseAnalytics();
		firebase.Init(activity);
		firebase.LogEvent_SelectContent("shop", "Gem Shop", "menu");
		firebase.SetUserProperty("level", "12");
		// FirebaseAnalytics logs under this tag as "event <name> <params sorted by key>" or "user
		// property <name>=<value>", and ShadowLog keeps every line logged so far in the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			print("analytics stand-in received", item.msg);
		}

		Dlog.DEBUG = true;
		Dlog.d("race started");
		// If Dlog.d wrote nothing under Dlog.TAG, this loop prints nothing.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Dlog.TAG)) {
			print("Dlog.d(race started)", item.msg);
		}
	}
}
