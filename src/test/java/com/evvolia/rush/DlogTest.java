/*
 * Checks that Dlog writes each level under its tag only while Dlog.DEBUG is true, and that
 * isDebuggable follows the application's FLAG_DEBUGGABLE. DEBUG is a static field, so each test
 * sets it itself and the tests do not depend on their order.
 */
package com.evvolia.rush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlogTest {
	static void logEach() {
		Dlog.d("one");
		Dlog.e("two");
		Dlog.i("three");
		Dlog.v("four");
		Dlog.w("five");
		// The two-argument form logs under the tag it is given, so only five entries land under
		// Dlog.TAG.
		Dlog.d("Race", "six");
	}

	@Test
	public void logsUnderItsTagWhileDebugIsOn() {
		Dlog.DEBUG = true;
		logEach();

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Dlog.TAG);
		assertEquals(5, logs.size());
		int[] types = { Log.DEBUG, Log.ERROR, Log.INFO, Log.VERBOSE, Log.WARN };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], logs.get(i).type);
		}
		// Each message gets a bracketed prefix, starting with the calling class's name, before its
		// text.
		assertTrue(logs.get(0).msg.startsWith("[DlogTest::") && logs.get(0).msg.endsWith("]one"));
		assertTrue(ShadowLog.getLogsForTag("Race").get(0).msg.endsWith("]six"));
	}

	@Test
	public void logsNothingWhileDebugIsOff() {
		Dlog.DEBUG = false;
		logEach();

		assertTrue(ShadowLog.getLogsForTag(Dlog.TAG).isEmpty());
		assertTrue(ShadowLog.getLogsForTag("Race").isEmpty());
	}

	@Test
	public void isDebuggableReadsTheApplicationsFlag() {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(Dlog.isDebuggable(app));

		// Sets the debuggable flag on the package's application info directly, which turns the
		// answer from false to true.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(Dlog.isDebuggable(app));
	}
}
