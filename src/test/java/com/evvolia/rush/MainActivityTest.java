/*
 * Checks MainActivity's start-up effects and a few of its plain calls under Robolectric.
 * Notifications must be cleared on start, and UnityPlayer.currentActivity and Analytics must be
 * set up. The other tests cover a toast, the version code and two device ids read from the system.
 */
package com.evvolia.rush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorvetra.firebase.Analytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startBindsUnityAndAnalyticsAndClearsNotifications() {
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel("race", "Race", NotificationManager.IMPORTANCE_DEFAULT));
		// Posted before a second activity starts; that start must cancel it.
		notifications.notify(1, new Notification.Builder(activity, "race").setSmallIcon(android.R.drawable.ic_dialog_info).build());

		// A new activity is built after the notification, because the one from setUp started
		// before the notification existed.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.SetUnityObjectName("GameManager");

		assertEquals(0, shadowOf(notifications).size());

		assertSame(activity, UnityPlayer.currentActivity);
		assertNotNull(Analytics.GetInstance().mFirebaseAnalytics);
		assertEquals("GameManager", activity.mUnityObjectName);
	}

	@Test
	public void toastMessageShowsTheText() {
		activity.ToastMessage("Saved!");
		// Idled first so that a toast shown through posted work is counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getAppVersionReturnsTheManifestsVersionCode() {
		// Expects versionCode 1 from the manifest that Robolectric loads.
		assertEquals(1, activity.GetAppVersion());
	}

	@Test
	public void deviceIdsComeFromTheDevice() {
		// Reading the device id through TelephonyManager needs READ_PHONE_STATE, so the permission
		// is granted first.
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// Both ids are set on the device, so the getters must return exactly what was set.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		assertEquals("356938035643809", activity.GetIMEI());
		assertEquals("9774d56d682e549c", activity.GetAndroidAssignedID());
	}
}
