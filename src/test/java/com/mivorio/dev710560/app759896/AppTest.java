/*
 * Drives MainActivity through Robolectric to check the analytics session: one app_launch per
 * foreground session, kept across recreation and opened again after a stop. It also checks that
 * choosing the first screen on the launcher list passes through the interstitial, starts
 * Audio275766 and logs that screen's page view.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static final String APP_LAUNCH = "app_launch {package_name=com.mivorio.dev710560.app759896}";

	// The analytics session is static state of the process; earlier tests may have left one open.
	@Before
	@After
	public void endSession() {
		com.flurry.android.FlurryAgent.onEndSession();
	}

	@Test
	public void startingTheAppOpensASessionAndLogsAppLaunch() {
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(AnalyticsHelper.isEnabled());
		List<String> events = AnalyticsHelperTest.analyticsEvents();
		// Startup logs app_launch and then the launcher's page_view, so these are the last two
		// events.
		assertEquals(APP_LAUNCH, events.get(events.size() - 2));
		assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("page_view {")
				&& events.get(events.size() - 1).contains("activity_type=Launcher"));

		// A screen recreated for a configuration change keeps the session.
		launcher.recreate();
		assertTrue(AnalyticsHelper.isEnabled());
		// Still one app_launch, because recreation did not open a second session.
		assertEquals(1, Collections.frequency(AnalyticsHelperTest.analyticsEvents(), APP_LAUNCH));

		// Leaving the foreground ends the session; coming back opens a new one.
		launcher.pause().stop();
		assertFalse(AnalyticsHelper.isEnabled());
		launcher.restart().resume();
		assertTrue(AnalyticsHelper.isEnabled());
		// The resume opened a new session, which added the second app_launch.
		assertEquals(2, Collections.frequency(AnalyticsHelperTest.analyticsEvents(), APP_LAUNCH));
	}

	@Test
	public void aScreenOpensFromTheLauncherThroughTheInterstitialAndLogsItsPageView() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Zeroed so that the check below shows the click went through the interstitial path, which
		// sets a new time.
		AdHelper.lastInterstitialTime = 0;
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		shadowOf(list).performItemClick(0);
		assertTrue(AdHelper.lastInterstitialTime != 0);
		// The click's started intent is taken from the shadow rather than launched, and is used to
		// build the audio screen below.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio275766.class.getName(), intent.getComponent().getClassName());

		new Services();
		Robolectric.buildActivity(Audio275766.class, intent).setup();
		boolean pageView = false;
		for (String event : AnalyticsHelperTest.analyticsEvents())
			pageView |= event.startsWith("page_view {") && event.contains("activity_type=Audio");
		// The failure message lists the logged events when no page view matched.
		assertTrue(AnalyticsHelperTest.analyticsEvents().toString(), pageView);
	}
}
