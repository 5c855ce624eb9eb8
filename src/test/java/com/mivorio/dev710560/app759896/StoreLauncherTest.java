/*
 * Checks the launcher's last entry, the store link. With an app that takes market: links, tapping
 * it starts a VIEW intent for this package's market URI. With only an http handler, it starts the
 * web page address instead. Each test registers its handler after the activity is built and before
 * the tap, so the handler is known when the tap resolves.
 */
package com.mivorio.dev710560.app759896;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StoreLauncherTest {

	private Activity startActivity() {
		// Starting an intent nothing handles throws, as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the launcher's store entry, its last. */
	private void tapStoreEntry(Activity launcher) {
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		// Checking that the last row's text is the store title makes a reordered list fail here
		// rather than tap some other screen.
		assertEquals(launcher.getString(R.string.Market234100_title), list.getItemAtPosition(list.getCount() - 1));
		shadowOf(list).performItemClick(list.getCount() - 1);
	}

	private void addHandler(String scheme) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The component is invented, e.g. store.handler.Viewmarket for "market"; only its filter
		// decides what it handles.
		ComponentName handler = new ComponentName("store.handler", "store.handler.View" + scheme);
		pm.addActivityIfNotPresent(handler);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit intents given to startActivity carry CATEGORY_DEFAULT, so a filter without it
		// would never match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(handler, filter);
	}

	@Test
	public void storeEntryOpensTheMarketLinkWhenAnAppTakesIt() throws Exception {
		Activity activity = startActivity();
		addHandler("market");
		tapStoreEntry(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("market://details?id=com.mivorio.dev710560.app759896"), started.getData());
	}

	@Test
	public void storeEntryOpensTheWebPageWhenNothingTakesTheMarketLink() throws Exception {
		Activity activity = startActivity();
		// With only http registered, a market link finds no activity. Since checkActivities is on,
		// the test passes only if the launcher ends up starting the http address.
		addHandler("http");
		tapStoreEntry(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev710560.app759896"), started.getData());
	}
}
