/*
 * Checks, through Robolectric's log capture, what AnalyticsHelper sends: a page_view carries
 * activity_type only for a non-empty type, and nothing is recorded outside a session.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

	/**
	 * Shared with AppTest: the messages logged under the Analytics tag, minus any "session ended"
	 * entries, so that ending sessions between tests does not count as an event.
	 */
	static List<String> analyticsEvents() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			if (!item.msg.equals("session ended"))
				events.add(item.msg);
		}
		return events;
	}

	@Before
	@After
	public void endSession() {
		com.flurry.android.FlurryAgent.onEndSession();
	}

	@Test
	public void pageViewCarriesTheActivityTypeOnlyWhenItIsNotEmpty() {
		com.flurry.android.FlurryAgent.onStartSession((com.flurry.android.FlurryAgentListener) null);
		AnalyticsHelper.trackPageView("Audio");
		AnalyticsHelper.trackPageView("");
		List<String> events = analyticsEvents();
		assertEquals(2, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("page_view {")
				&& events.get(0).contains("activity_type=Audio"));
		// With an empty type, package_name is the only parameter.
		assertEquals("page_view {package_name=com.mivorio.dev710560.app759896}", events.get(1));
	}

	@Test
	public void nothingIsSentWithoutAnActiveSession() {
		AnalyticsHelper.trackPageView("Audio");
		AnalyticsHelper.trackBannerAd();
		// This test never calls onStartSession, and endSession ran before it.
		assertEquals(0, analyticsEvents().size());
	}
}
