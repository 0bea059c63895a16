/*
 * Checks that analytics calls reach the log under the FirebaseAnalytics tag in a fixed text form.
 * The calls go through the Analytics singleton in one test and through GoogleFireBaseAnalytics
 * after Init with the activity in the other. received reads Robolectric's captured log, so the
 * expected lists check order as well as content.
 */
package com.evvolia.rush;

import static org.junit.Assert.assertEquals;

import com.dorvetra.firebase.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** What the analytics stand-in received. */
	static List<String> received() {
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			logs.add(item.msg);
		}
		return logs;
	}

	@Test
	public void analyticsSendsSelectContentAndUserProperty() {
		// The arguments map to item_id, item_name and content_type, in that order, as the expected
		// line shows.
		Analytics.GetInstance().LogEvent_SelectContent("stage_3", "Lava Cave", "stage");
		Analytics.GetInstance().SetUserProperty("favorite_car", "red");

		assertEquals(List.of("event select_content {content_type=stage, item_id=stage_3, item_name=Lava Cave}",
				"user property favorite_car=red"), received());
	}

	@Test
	public void googleFireBaseAnalyticsSendsTheSame() {
		GoogleFireBaseAnalytics firebase = new GoogleFireBaseAnalytics();
		firebase.Init(activity);
		firebase.LogEvent_SelectContent("shop", "Gem Shop", "menu");
		firebase.SetUserProperty("level", "12");

		assertEquals(List.of("event select_content {content_type=menu, item_id=shop, item_name=Gem Shop}",
				"user property level=12"), received());
	}
}
