/*
 * Tests PermissionCheck, a singleton that counts, requests and reports the app's permissions
 * through MainActivity after PermissionListInit with an object name. Request results are fed in
 * through activity.onRequestPermissionsResult and reach the game as a message to the object
 * "Permissions". OpenAppInfo must open the app's details settings page by default and also when an
 * activity is declared for that page with activity checking on.
 */
package com.evvolia.rush;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dorvetra.permission.PermissionCheck;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {
	/**
	 * The whole requested set, matching PermissionMaxCount returning 1.
	 */
	static final String[] ASKED = { WRITE_EXTERNAL_STORAGE };

	MainActivity activity;
	PermissionCheck permissions;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cleared so lastSent and the isEmpty check see only this test's messages.
		UnityPlayer.messages.clear();
		permissions = PermissionCheck.GetInstance();
		permissions.PermissionListInit("Permissions");
	}

	static String lastSent() {
		String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		// Compares object and method only; the text is not checked.
		return m[0] + " " + m[1];
	}

	@Test
	public void permissionsAreCountedRequestedAndGranted() {
		assertEquals(1, permissions.PermissionMaxCount());
		// Nothing is granted yet; granting WRITE_EXTERNAL_STORAGE raises the count to 1.
		assertEquals(0, permissions.CheckPermissionCount());
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		assertEquals(1, permissions.CheckPermissionCount());

		permissions.RequestPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request must ask for exactly that one permission.
		assertArrayEquals(ASKED, request.requestedPermissions);

		// Answering with the request's own code and a grant sends PermissionGrantedComplete.
		activity.onRequestPermissionsResult(request.requestCode, ASKED, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("Permissions PermissionGrantedComplete", lastSent());
	}

	@Test
	public void aDeniedPermissionSendsCancelPopup() {
		// A denial under request code 2 sends nothing, while the same denial under code 1 sends
		// PermissionCancelPopup.
		activity.onRequestPermissionsResult(2, ASKED, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(UnityPlayer.messages.isEmpty());

		activity.onRequestPermissionsResult(1, ASKED, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Permissions PermissionCancelPopup", lastSent());
	}

	@Test
	public void openAppInfoStartsTheAppDetailsPage() {
		permissions.OpenAppInfo();

		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:com.evvolia.rush", started.getDataString());
		// Flags must equal FLAG_ACTIVITY_NEW_TASK exactly, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void openAppInfoFindsTheDetailsPageWhenSettingsLacksThatClass() {
		ComponentName details = new ComponentName("com.android.settings", "com.android.settings.Settings$AppInfoActivity");
		IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(details);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(details, filter);
		// With activity checking on, starting an intent that nothing resolves fails. The added
		// filter must therefore match what OpenAppInfo sends: the action, the default category and
		// a package: URI.
		shadowOf(activity.getApplication()).checkActivities(true);

		permissions.OpenAppInfo();

		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:com.evvolia.rush", started.getDataString());
	}
}
