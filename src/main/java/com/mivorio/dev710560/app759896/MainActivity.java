/*
 * Fills a list with each screen's title plus one final store row, and on a tap either runs the
 * store intent or starts the matching screen from SCREENS once the interstitial helper runs its
 * callback. onCreate registers the helper's state receiver on the application context and loads an
 * ad, and onDestroy unregisters it. The remaining overrides fix the base screen's settings.
 */
package com.mivorio.dev710560.app759896;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's audio screens by title and opens the one tapped, through an
 * interstitial; its last entry opens the app's store page.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

	/** The screens in the build, with their titles. */
	private static final Class<?>[] SCREENS = {
			Audio275766.class, Audio275767.class, Audio275768.class, Audio275769.class,
			Audio275771.class, Audio275773.class, Audio275774.class, Audio275776.class,
			Audio275777.class, Audio275778.class, Audio275781.class, Audio275782.class,
			Audio275783.class };
	/**
	 * Must match SCREENS index for index, since a row's position picks both its title here and its
	 * class there.
	 */
	private static final int[] SCREEN_TITLES = {
			R.string.Audio275766_activity_title, R.string.Audio275767_activity_title,
			R.string.Audio275768_activity_title, R.string.Audio275769_activity_title,
			R.string.Audio275771_activity_title, R.string.Audio275773_activity_title,
			R.string.Audio275774_activity_title, R.string.Audio275776_activity_title,
			R.string.Audio275777_activity_title, R.string.Audio275778_activity_title,
			R.string.Audio275781_activity_title, R.string.Audio275782_activity_title,
			R.string.Audio275783_activity_title };

	private final InterstitialHelperBase interstitial = new NoAdInterstitialHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.launcher_title);
		// One slot more than the screens: with 13 titles, indices 0 to 12 hold screen titles and
		// index 13 the store row.
		String[] titles = new String[SCREEN_TITLES.length + 1];
		for (int i = 0; i < SCREEN_TITLES.length; i++)
			titles[i] = getString(SCREEN_TITLES[i]);
		titles[SCREEN_TITLES.length] = getString(R.string.Market234100_title);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		InterstitialHelperBase.registerStateReceiver(getApplicationContext());
		interstitial.loadAd();
	}

	@Override
	protected void onDestroy() {
		// Unregisters with the same application context used for the registration in onCreate.
		InterstitialHelperBase.unregisterStateReceiver(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The store row's position equals SCREENS.length, so SCREENS is never indexed out of
		// range.
		if (position == SCREENS.length) {
			new Market234100().runIntent(this);
			return;
		}
		// The screen starts only when the helper runs the callback.
		final Intent intent = new Intent(this, SCREENS[position]);
		interstitial.show(this, new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.main_list);
	}

	@Override
	protected boolean isParentReachable() {
		// Keeps up navigation hidden, and the base screen's onOptionsItemSelected then ignores
		// home.
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.launcher_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
