// Small working replacement for the support library's ActivityCompat (not on Maven Central):
// hands the request on to the platform.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	/**
	 * No pre-API-23 fallback here, unlike the support library.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
